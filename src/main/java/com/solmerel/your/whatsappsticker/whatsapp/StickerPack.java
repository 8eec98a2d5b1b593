/*
 * Plain data record for one stored sticker pack, read and written as a whole through Hawk. The
 * constructor sets the eight text fields. identifier and the four contact and policy fields have
 * no setters and never change afterwards; name, publisher, tray file, sticker list and total size
 * can. identifier names the folder that holds the pack's files and appears in the provider's URIs.
 * trayImageFile and each sticker's imageFileName are names inside that folder. The provider sends
 * totalSize to WhatsApp as the image data version.
 */
package com.solmerel.your.whatsappsticker.whatsapp;

import java.util.List;

/**
 * A sticker pack as stored in Hawk. Its files live in filesDir/{identifier}/. stickers stays null
 * until the first sticker is added.
 */
public class StickerPack {
    private String identifier;
    private String name;
    private String publisher;
    private String trayImageFile;
    private String publisherEmail;
    private String publisherWebsite;
    private String privacyPolicyWebsite;
    private String licenseAgreementWebsite;
    /**
     * getStickers returns this same list, so changing the returned list changes the pack.
     */
    private List<Sticker> stickers;
    private long totalSize;

    public StickerPack(String identifier, String name, String publisher, String trayImageFile,
                       String publisherEmail, String publisherWebsite, String privacyPolicyWebsite,
                       String licenseAgreementWebsite) {
        this.identifier = identifier;
        this.name = name;
        this.publisher = publisher;
        this.trayImageFile = trayImageFile;
        this.publisherEmail = publisherEmail;
        this.publisherWebsite = publisherWebsite;
        this.privacyPolicyWebsite = privacyPolicyWebsite;
        this.licenseAgreementWebsite = licenseAgreementWebsite;
    }

    public String getIdentifier() { return identifier; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPublisher() { return publisher; }
    public void setPublisher(String publisher) { this.publisher = publisher; }
    public String getTrayImageFile() { return trayImageFile; }
    public void setTrayImageFile(String trayImageFile) { this.trayImageFile = trayImageFile; }
    public String getPublisherEmail() { return publisherEmail; }
    public String getPublisherWebsite() { return publisherWebsite; }
    public String getPrivacyPolicyWebsite() { return privacyPolicyWebsite; }
    public String getLicenseAgreementWebsite() { return licenseAgreementWebsite; }
    public List<Sticker> getStickers() { return stickers; }
    public void setStickers(List<Sticker> stickers) { this.stickers = stickers; }
    public long getTotalSize() { return totalSize; }
    public void setTotalSize(long totalSize) { this.totalSize = totalSize; }
}
