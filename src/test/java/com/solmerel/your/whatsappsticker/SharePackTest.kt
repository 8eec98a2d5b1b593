/*
 * Robolectric tests for exporting a pack as a .wastickers archive and importing one. The export
 * test shares from the maker and checks the chooser, the FileProvider URI and the zip entries
 * written to cacheDir. It then feeds that same URI to StickerPackImporterActivity and imports the
 * pack, so export and import are tested against each other. The other tests cover refusals: too
 * few stickers to share, and files that are not archives, cannot be opened, or lack a title,
 * author or tray entry.
 */
package com.solmerel.your.whatsappsticker

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.widget.ImageView
import androidx.core.content.FileProvider
import kotlinx.android.synthetic.main.activity_sticker_importer.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class SharePackTest {

    @Before
    fun setUp() = resetFileProvider()

    private fun import(uri: Uri) = Robolectric.buildActivity(StickerPackImporterActivity::class.java,
        Intent(Intent.ACTION_VIEW, uri)).setup().get().also { idle() }

    @Test
    fun sharesPackAsWastickersAndImportsItBack() {
        storePack("p", "Cats & Dogs")
        val maker = openMaker("p")
        shadowOf(maker.get()).clickMenuItem(R.id.share)
        val chooser = shadowOf(maker.get()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser must grant read permission so the receiving app can open the content URI.
        assertTrue(chooser.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/wastickers", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(app.packageName, uri.authority)
        // Entry names are compared without a leading slash, so either path form passes. The
        // archive file is named after the pack, with the & kept as is.
        val entries = ZipFile(File(app.cacheDir, "Cats & Dogs.wastickers")).use { zip -> zip.entries().toList().map { it.name.trimStart('/') } }
        // Sorting makes the check independent of the order in which entries were written.
        assertEquals(listOf("author.txt", "s1.webp", "s2.webp", "s3.webp", "title.txt", "tray.png"), entries.sorted())
        // Pausing and resuming the maker, as happens when coming back from the share target, must
        // bring up the share-app dialog.
        maker.pause().resume()
        idle()
        assertEquals(app.getString(R.string.share_app_after_share_sticker_message), latestDialog().message())

        val importer = import(uri)
        assertEquals("Cats & Dogs", importer.supportActionBar!!.title)
        assertEquals("Author", importer.supportActionBar!!.subtitle)
        val slots = (0 until importer.stickerContainer.childCount).map { importer.stickerContainer.getChildAt(it).findViewById<ImageView>(R.id.placeholder) }
        // The importer shows four slots; the first must show red and the other three blue.
        assertEquals(4, slots.size)
        idle { slots[0].showsColor(Color.RED) && slots.drop(1).all { it.showsColor(Color.BLUE) } }
        importer.importButton.performClick()
        val pack = storedPacks().last()
        assertEquals("Cats & Dogs" to "Author", pack.name to pack.publisher)
        // Imported stickers are renamed to sticker_1.webp and onward in a folder named after the
        // new identifier, while the tray keeps the name tray.png.
        assertEquals(listOf("sticker_1.webp", "sticker_2.webp", "sticker_3.webp", "tray.png"), File(app.filesDir, pack.identifier).list()!!.sorted())
        // After the import, the maker opens on the new pack.
        assertEquals(pack.identifier, shadowOf(importer).nextStartedActivity.getStringExtra(StickerMakerActivity.EXTRA_STICKERPACK_IDENTIFIER))
    }

    @Test
    fun refusesToShareTooFewStickers() {
        storePack("p", "Cats", stickers = 2)
        val maker = openMaker("p").get()
        shadowOf(maker).clickMenuItem(R.id.share)
        assertEquals(app.getString(R.string.error_minimum_sticker_count), latestDialog().message())
        // A refused share starts no chooser and leaves no archive behind in cacheDir.
        assertNull(shadowOf(maker).nextStartedActivity)
        assertTrue(app.cacheDir.list()!!.none { it.endsWith(".wastickers") })
    }

    /** A .wastickers archive in cacheDir holding the named entries. */
    private fun archive(name: String, vararg entries: String): Uri {
        val file = File(app.cacheDir, "$name.wastickers")
        // Each entry holds only its own name as bytes; the tests that use these archives depend
        // only on which entries exist.
        ZipOutputStream(file.outputStream()).use { zip -> entries.forEach { zip.putNextEntry(ZipEntry(it)); zip.write(it.toByteArray()) } }
        return FileProvider.getUriForFile(app, app.packageName, file)
    }

    @Test
    fun refusesToImportOtherMissingOrIncompleteFiles() {
        // A PNG saved under a .zip name is not an archive at all.
        val zip = writeImage(File(app.cacheDir, "photos.zip"), 8, 8, Bitmap.CompressFormat.PNG)
        // The second URI uses an authority that no provider serves, so it cannot be opened.
        for (uri in listOf(FileProvider.getUriForFile(app, app.packageName, zip), Uri.parse("content://gone.provider/a.wastickers"),
                archive("noTray", "title.txt", "author.txt", "s1.webp"), archive("noTitle", "author.txt", "tray.png", "s1.webp"),
                archive("noAuthor", "title.txt", "tray.png", "s1.webp"))) {
            val importer = import(uri)
            assertEquals(app.getString(R.string.invalid_file), latestDialog().message())
            // Every refused file leaves the importer with no slots, and after all five nothing has
            // been stored.
            assertEquals(0, importer.stickerContainer.childCount)
        }
        assertTrue(storedPacks().isEmpty())
    }
}
