/*
 * Helpers shared by the Robolectric tests. They write solid-colour images and save packs both as
 * files under filesDir/<id> and in the list Hawk keeps under HAWK_KEY_STICKERPACKS. They also open
 * StickerMakerActivity on a pack id, run the main looper until background work posts back, and
 * read or press the latest AlertDialog.
 */
package com.solmerel.your.whatsappsticker

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.orhanobut.hawk.Hawk
import com.solmerel.your.whatsappsticker.whatsapp.Sticker
import com.solmerel.your.whatsappsticker.whatsapp.StickerPack
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

val app: Context get() = RuntimeEnvironment.getApplication()

/**
 * Creates missing folders first, fills every pixel with one colour, compresses at quality 80 and
 * returns the file for reuse.
 */
fun writeImage(file: File, w: Int, h: Int, format: Bitmap.CompressFormat, color: Int = Color.BLUE): File {
    file.parentFile!!.mkdirs()
    val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    file.outputStream().use { bitmap.compress(format, 80, it) }
    return file
}

/** Stores a pack with a red 96x96 PNG tray and blue 512x512 WebP stickers in filesDir/<id>/. */
fun storePack(id: String, name: String = "Pack $id", stickers: Int = 3): StickerPack {
    val dir = File(app.filesDir, id)
    writeImage(File(dir, "tray.png"), 96, 96, Bitmap.CompressFormat.PNG, Color.RED)
    val pack = StickerPack(id, name, "Author", "tray.png", "", "", "", "")
    pack.stickers = (1..stickers).mapTo(ArrayList()) {
        val file = writeImage(File(dir, "s$it.webp"), 512, 512, Bitmap.CompressFormat.WEBP_LOSSY)
        Sticker(file.name, arrayListOf("😀")).apply { size = file.length() }
    }
    // Appends to what is already stored, so storing the same id twice leaves two entries.
    Hawk.put(HAWK_KEY_STICKERPACKS, storedPacks() + pack)
    return pack
}

/**
 * setup runs the activity through create, start and resume, and then the looper is run once.
 */
fun openMaker(id: String) = Robolectric.buildActivity(StickerMakerActivity::class.java,
    Intent(app, StickerMakerActivity::class.java).putExtra(StickerMakerActivity.EXTRA_STICKERPACK_IDENTIFIER, id)).setup().also { idle() }

fun storedPacks(): List<StickerPack> = Hawk.get(HAWK_KEY_STICKERPACKS, ArrayList<StickerPack>())

/** Runs the main looper until the condition holds, giving background work time to post back. */
fun idle(until: () -> Boolean = { true }) {
    // Up to 1000 rounds with 10 ms sleeps, about ten seconds of waiting, before giving up; the
    // default condition returns after the first round.
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (until()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not met")
}

/** Whether the centre pixel of the ImageView's bitmap is this colour, give or take lossy compression. */
fun ImageView.showsColor(color: Int): Boolean = (drawable as? BitmapDrawable)?.bitmap?.getPixel(drawable.intrinsicWidth / 2, drawable.intrinsicHeight / 2)
    ?.let { c -> listOf(16, 8, 0).all { Math.abs((c shr it and 255) - (color shr it and 255)) < 16 } } ?: false

/**
 * Empties FileProvider's private static cache of path strategies, so the next URI is built from
 * the current application's folders instead of ones cached by an earlier test.
 */
fun resetFileProvider() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

/**
 * Fails with a cast error when no dialog has been shown or the latest one is not an androidx
 * AlertDialog.
 */
fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

/** Fills the name and author of the open create or rename dialog and confirms it. */
fun submitPackDialog(name: String, author: String) {
    val dialog = latestDialog()
    dialog.findViewById<EditText>(R.id.packName)!!.setText(name)
    dialog.findViewById<EditText>(R.id.stickerpackAuthor)!!.setText(author)
    dialog.click(DialogInterface.BUTTON_POSITIVE)
}

fun AlertDialog.click(which: Int) {
    // Idles after the click, so work posted by the button's handler has run before the test
    // checks.
    getButton(which).performClick()
    idle()
}
