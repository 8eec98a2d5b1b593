/*
 * Robolectric tests of the main screen: the pack list, the first-start dialog, pack creation with
 * its input checks, the pack limit, opening a pack, and sharing the app. Tests that need packs
 * store them in Hawk before starting MainActivity. Rows are reached through row, which scrolls
 * first so that the RecyclerView has a laid-out holder for the position. New packs are created by
 * tapping the last row, the add entry, and then submitting the dialog.
 */
package com.solmerel.your.whatsappsticker

import android.content.Intent
import android.graphics.Color
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.orhanobut.hawk.Hawk
import com.solmerel.your.whatsappsticker.whatsapp.StickerPack
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Robolectric's setup takes the activity through create, start and resume, so the list is
     * populated before the test reads it.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    private fun row(a: MainActivity, position: Int) = a.stickerpacksContainer.run {
        scrollToPosition(position)
        idle()
        // findViewHolderForAdapterPosition returns null for a position that has not been laid out,
        // which is why the list scrolls first.
        findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun createPack(a: MainActivity, name: String, author: String) {
        // The add entry is the last item, so its index is size - 1.
        row(a, a.items.size - 1).performClick()
        submitPackDialog(name, author)
    }

    @Test
    fun listsStoredPacksAndShowsWhatsNewOnFirstStartOnly() {
        storePack("1", "Cats")
        storePack("2", "Dogs")
        val a = start()
        assertEquals(app.getString(R.string.whats_new_message), latestDialog().message())
        assertTrue(a.adView.isShown)
        // Two stored packs plus the add row give three items.
        assertEquals(3, a.stickerpacksContainer.adapter!!.itemCount)
        val first = row(a, 0)
        assertEquals("Cats", first.findViewById<TextView>(R.id.packName).text)
        assertEquals("Author", first.findViewById<TextView>(R.id.status).text)
        // The icon may appear later than the text, so the check waits until the image shows red.
        idle { first.findViewById<android.widget.ImageView>(R.id.packIcon).showsColor(Color.RED) }
        assertEquals("Dogs", row(a, 1).findViewById<TextView>(R.id.packName).text)
        assertEquals(app.getString(R.string.stickerpacks_add), (row(a, 2) as TextView).text)

        // The dialog record is cleared so that only a dialog from the second start could count.
        // That start reads the same stored state and must show nothing, which proves what's new
        // appears once only.
        ShadowDialog.reset()
        start()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun createsPackWithValidNameAndShowsItAtOnce() {
        val a = start()
        // The name "ab" is refused with the validation message, and nothing is stored.
        createPack(a, "ab", "Someone")
        assertEquals(app.getString(R.string.stickerpack_author_name_validation), latestDialog().message())
        assertTrue(storedPacks().isEmpty())

        var inserted = -1
        a.stickerpacksContainer.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { inserted = positionStart }
        })
        // Surrounding spaces are trimmed before the pack is stored, and the new pack is inserted
        // at position 0, above the existing rows and the add entry.
        createPack(a, "  Cats ", " Tom ")
        assertEquals(0, inserted)
        assertEquals(listOf("Cats" to "Tom"), storedPacks().map { it.name to it.publisher })
        assertEquals("Cats", row(a, 0).findViewById<TextView>(R.id.packName).text)
        assertEquals(app.getString(R.string.stickerpacks_add), (row(a, 1) as TextView).text)
    }

    @Test
    fun refusesSixteenthPack() {
        // Fifteen packs fill rows 0 to 14, so row 15 is the add entry. Tapping it shows the limit
        // dialog, and the count stays at 15.
        Hawk.put(HAWK_KEY_STICKERPACKS, (1..15).map { StickerPack("$it", "Pack $it", "Me", "", "", "", "", "") })
        val a = start()
        row(a, 15).performClick()
        idle()
        assertEquals(app.getString(R.string.limit_reached), latestDialog().message())
        assertEquals(15, storedPacks().size)
    }

    @Test
    fun tappingPackOpensMaker() {
        storePack("7")
        val a = start()
        row(a, 0).performClick()
        val started = shadowOf(a).nextStartedActivity
        assertEquals(StickerMakerActivity::class.java.name, started.component!!.className)
        // The tapped pack's identifier reaches the maker as an intent extra.
        assertEquals("7", started.getStringExtra(StickerMakerActivity.EXTRA_STICKERPACK_IDENTIFIER))
    }

    @Test
    fun tellAFriendStartsShareChooser() {
        val a = start()
        shadowOf(a).clickMenuItem(R.id.action_tell_a_friend)
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // Only the presence of id= followed by the package name is checked, not the rest of the
        // message.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("id=" + app.packageName))
    }
}
