/*
 * Data holder for one sticker: its file name inside the pack's folder, its emojis and a size
 * value. After construction only the file name and the size can change; emojis stays the list that
 * was passed in.
 */
package com.solmerel.your.whatsappsticker.whatsapp;

import java.util.List;

/**
 * One sticker of a pack. An empty imageFileName marks an unfilled slot. Plain fields so Gson (Hawk)
 * can store and restore it.
 */
public class Sticker {
    private String imageFileName;
    private List<String> emojis;
    private long size;

    public Sticker(String imageFileName, List<String> emojis) {
        this.imageFileName = imageFileName;
        this.emojis = emojis;
    }

    public String getImageFileName() { return imageFileName; }
    public void setImageFileName(String imageFileName) { this.imageFileName = imageFileName; }
    public List<String> getEmojis() { return emojis; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
}
