/*
 * Robolectric tests that open StickerMakerActivity on a pack id saved by storePack. Each test
 * works the sticker slots, menu items, dialogs or add button, then checks the stored pack list,
 * the files under filesDir, the intent the activity started, or what the pack's content provider
 * serves. The private helpers only read views and Robolectric's record of started activities, so
 * each step reaches the next through storage, files and shadows.
 */
package com.solmerel.your.whatsappsticker

import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageInfo
import android.database.MatrixCursor
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.google.android.gms.ads.InterstitialAd
import kotlinx.android.synthetic.main.activity_sticker_maker.*
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StickerMakerActivityTest {

    private fun open(id: String) = openMaker(id).get()

    /**
     * Slot 0 holds the tray and the later slots hold the stickers in order, as the colour checks
     * below show.
     */
    private fun StickerMakerActivity.slot(i: Int) = stickerContainer.getChildAt(i)

    private fun StickerMakerActivity.hasDelete(i: Int) = slot(i).findViewById<View>(R.id.deleteButton).visibility == View.VISIBLE

    /**
     * Robolectric removes each started activity from its queue when it is read, so the next call
     * gives the next intent or null.
     */
    private fun startedIntent(a: StickerMakerActivity) = shadowOf(a).nextStartedActivityForResult?.intent

    @Test
    fun showsTrayAndStickersWithDeleteButtons() {
        storePack("p")
        val a = open("p")
        // With three stickers stored, the container still has 31 children: the tray slot and 30
        // sticker slots, filled or empty.
        assertEquals(31, a.stickerContainer.childCount)
        // Only filled slots offer delete: the tray and the three stickers do, and the first empty
        // slot, 4, does not.
        assertEquals(listOf(true, true, true, true, false), (0..4).map { a.hasDelete(it) })
        // Images load off the main thread, so the check is retried until the red tray and blue
        // stickers written by storePack appear.
        idle { a.slot(0).findViewById<ImageView>(R.id.placeholder).showsColor(Color.RED) }
        idle { (1..3).all { a.slot(it).findViewById<ImageView>(R.id.placeholder).showsColor(Color.BLUE) } }
    }

    @Test
    fun deletesStickerAfterConfirm() {
        storePack("p")
        val a = open("p")
        a.slot(2).findViewById<View>(R.id.deleteButton).performClick()
        latestDialog().click(BUTTON_POSITIVE)
        assertFalse(File(app.filesDir, "p/s2.webp").exists())
        // Deleting keeps the slot: the stored list keeps its length, with an empty file name where
        // s2.webp was.
        assertEquals(listOf("s1.webp", "", "s3.webp"), storedPacks()[0].stickers.map { it.imageFileName })
        assertFalse(a.hasDelete(2))
    }

    @Test
    fun renamesPackWithValidNames() {
        storePack("p")
        val a = open("p")
        fun rename(name: String, author: String) {
            shadowOf(a).clickMenuItem(R.id.edit)
            submitPackDialog(name, author)
        }
        // This pair is refused: a validation message is shown and the stored name keeps
        // storePack's default.
        rename("ab", "Someone")
        assertEquals(app.getString(R.string.stickerpack_author_name_validation), latestDialog().message())
        assertEquals("Pack p", storedPacks()[0].name)
        rename("Birds", "Ann")
        assertEquals("Birds" to "Ann", storedPacks()[0].let { it.name to it.publisher })
    }

    @Test
    fun deletesPackAfterConfirm() {
        storePack("p")
        storePack("q")
        val a = open("p")
        shadowOf(a).clickMenuItem(R.id.delete)
        latestDialog().click(BUTTON_POSITIVE)
        assertEquals(listOf("q"), storedPacks().map { it.identifier })
        assertTrue(a.isFinishing)
    }

    @Test
    fun addsPackToWhatsAppWhichReadsItThroughTheProvider() {
        storePack("p", "Cats")
        val a = open("p")
        a.addToWhatsAppButton.performClick()
        val intent = startedIntent(a)!!
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", intent.action)
        assertEquals("p", intent.getStringExtra(EXTRA_STICKER_PACK_ID))
        assertEquals("Cats", intent.getStringExtra(EXTRA_STICKER_PACK_NAME))
        // The authority extra names the provider that serves the pack, so every check below goes
        // through the resolver rather than through Hawk.
        val base = "content://" + intent.getStringExtra(EXTRA_STICKER_PACK_AUTHORITY)
        val resolver = app.contentResolver

        resolver.query(Uri.parse("$base/metadata"), null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("Cats", it.getString(it.getColumnIndexOrThrow("sticker_pack_name")))
            assertEquals("tray.png", it.getString(it.getColumnIndexOrThrow("sticker_pack_icon")))
        }
        val files = resolver.query(Uri.parse("$base/stickers/p"), null, null, null, null)!!.use {
            // Collects one file name per row until moveToNext fails; an empty cursor gives an
            // empty list.
            generateSequence { if (it.moveToNext()) it.getString(it.getColumnIndexOrThrow("sticker_file_name")) else null }.toList()
        }
        assertEquals(listOf("s1.webp", "s2.webp", "s3.webp"), files)
        // The tray is served from the same asset path as the stickers, and each stream must match
        // its file on disk byte for byte.
        for (name in files + "tray.png") {
            val bytes = resolver.openInputStream(Uri.parse("$base/stickers_asset/p/$name"))!!.use { it.readBytes() }
            assertArrayEquals(File(app.filesDir, "p/$name").readBytes(), bytes)
        }
    }

    @Test
    fun refusesPackWithTwoStickers() {
        storePack("p", stickers = 2)
        val a = open("p")
        a.addToWhatsAppButton.performClick()
        assertEquals(app.getString(R.string.error_minimum_sticker_count), latestDialog().message())
        assertNull(startedIntent(a))
    }

    @Test
    fun installsOnceAfterTheAdClosesAndNeverAnInvalidPack() {
        fun clickAddWithAdShownThenResume(id: String): StickerMakerActivity {
            val maker = openMaker(id)
            // Marks the stub interstitial as loaded through its private field, so the click takes
            // the ad path even though the stub's show() displays nothing.
            ReflectionHelpers.getField<InterstitialAd>(maker.get(), "mInterstitialAd").isLoaded = true
            maker.get().addToWhatsAppButton.performClick()
            maker.pause().resume()
            return maker.get()
        }
        // Drains the started-activity queue, so the count covers every intent not yet read.
        fun installs(a: StickerMakerActivity) = generateSequence { startedIntent(a) }.count()
        storePack("p")
        assertEquals(1, installs(clickAddWithAdShownThenResume("p")))

        storePack("q", stickers = 2)
        // Together with an installed com.whatsapp package, this makes the pack count as already
        // added, yet the two-sticker pack must still be refused rather than sent.
        Robolectric.setupContentProvider(WhitelistProvider::class.java, "com.whatsapp.provider.sticker_whitelist_check")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        val a = clickAddWithAdShownThenResume("q")
        assertEquals(app.getString(R.string.error_minimum_sticker_count), latestDialog().message())
        assertEquals(0, installs(a))
    }

    /** Plays WhatsApp's whitelist provider: every pack of this app is already added. */
    class WhitelistProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores the uri, projection and selection, so every query gets the single row result=1.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("result")).apply { addRow(arrayOf(1)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun showsAddChangesOnlyForPackWhatsAppHas() {
        storePack("p")
        Robolectric.setupContentProvider(WhitelistProvider::class.java, "com.whatsapp.provider.sticker_whitelist_check")
        // The provider alone is not enough: until com.whatsapp is installed, the button offers a
        // plain add.
        assertEquals(app.getString(R.string.add_to_whatsapp), open("p").addToWhatsAppButton.text)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        // A fresh activity is opened, so the button text is chosen again now that the package is
        // present.
        assertEquals(app.getString(R.string.add_changes_to_whatsapp), open("p").addToWhatsAppButton.text)
    }
}
