/*
 * Shows the stored sticker packs in a list, with an "add" entry after them, and lets the user
 * create a new pack or open an existing one. The shared items list is rebuilt from Hawk storage on
 * every onResume, with the placeholder string appended last. setupRecyclerView then hands that
 * same list to a new adapter. Creating a pack inserts it just before the placeholder, writes every
 * pack back to Hawk and notifies the adapter of the one insertion. A Hawk flag makes the
 * what's-new dialog appear only once.
 */
package com.solmerel.your.whatsappsticker

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.solmerel.your.whatsappsticker.whatsapp.StickerPack
import com.google.android.gms.ads.MobileAds
import com.orhanobut.hawk.Hawk
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.dialog_create_pack.view.*

class MainActivity : AppCompatActivity() {

    // Holds StickerPack entries followed by one trailing String placeholder; the adapter gets this
    // same instance, so any change here needs an adapter notification.
    val items = arrayListOf<Any>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        MobileAds.initialize(this, getString(R.string.admob_app_id))

        setContentView(R.layout.activity_main)

        setSupportActionBar(toolbar)

        // Uppercases the toolbar title and makes all of it bold; if the action bar or its title is
        // null, the !! throws and the title stays as it was.
        try {
            val title = supportActionBar!!.title!!.toString().toUpperCase()
            supportActionBar!!.setDisplayShowTitleEnabled(true)
            val text = SpannableStringBuilder(title)
            text.setSpan(StyleSpan(Typeface.BOLD), 0, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            supportActionBar!!.title = text
        } catch (ignored: Exception) {
        }

        adView.loadAd(Utils.getAdRequest())

        showWhatsNewDialog()
    }

    private fun showWhatsNewDialog() {
        // The flag is stored right after show(), so the dialog appears only until that write;
        // later launches skip it however the dialog was closed.
        if (!Hawk.get("60_whatsnew", false)) {
            AlertDialog.Builder(this)
                    .setTitle(R.string.whats_new_title)
                    .setMessage(R.string.whats_new_message)
                    .setPositiveButton(android.R.string.ok) { _, _ -> }
                    .setNeutralButton(R.string.tell_your_friends) { _, _ -> shareApp(this) }
                    .show()
            Hawk.put("60_whatsnew", true)
        }
    }

    fun showErrorMessage(err: String?) {
        AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(err)
                .setPositiveButton(android.R.string.ok) { _, _ -> }
                .show()
    }


    override fun onResume() {
        super.onResume()
        // Clearing first keeps packs from being added twice when the activity resumes again.
        items.clear()
        restoreStickerPacks()
        // Trailing placeholder item that shows the "add sticker pack" entry
        items.add("add_stickerpack")
        setupRecyclerView()
    }

    fun setupRecyclerView() {
        val adapterStickerpacks = StickerpackAdapter(items)

        // Only StickerPack items count toward the limit of 15, so the placeholder is not counted.
        adapterStickerpacks.setOnAddStickerPackClickListener { _ ->
            val numStickerPacks = items.filterIsInstance<StickerPack>().size
            if (numStickerPacks >= 15) {
                showErrorMessage(getString(R.string.limit_reached))
                return@setOnAddStickerPackClickListener
            }
            createNewStickerPack()
        }

        adapterStickerpacks.setOnStickerPackClickListener { view, stickerpack ->
            StickerMakerActivity.start(this, stickerpack.identifier)
        }

        stickerpacksContainer.layoutManager = LinearLayoutManager(this)
        stickerpacksContainer.adapter = adapterStickerpacks
    }


    private fun createNewStickerPack() {
        val dialogContentLayout = layoutInflater.inflate(R.layout.dialog_create_pack, null, false)

        AlertDialog.Builder(this)
                .setView(dialogContentLayout)
                .setTitle(R.string.stickerpacks_add)
                .setPositiveButton(R.string.stickerpacks_create) { _, _ ->

                    if (dialogContentLayout.packName.text.toString().trim().isEmpty() || dialogContentLayout.stickerpackAuthor.text.toString().trim().isEmpty()
                            || dialogContentLayout.packName.text.toString().trim().length < 3 || dialogContentLayout.stickerpackAuthor.text.toString().trim().length < 3) {
                        showErrorMessage(getString(R.string.stickerpack_author_name_validation))
                        return@setPositiveButton
                    }

                    // The identifier is the current Unix time in whole seconds, truncated to Int
                    // and turned into a decimal string.
                    val pack = StickerPack(
                            (System.currentTimeMillis() / 1000).toInt().toString(),
                            dialogContentLayout.packName.text.toString().trim(),
                            dialogContentLayout.stickerpackAuthor.text.toString().trim(), "", "", "", "", ""
                    )

                    // Inserting at size - 1 keeps the placeholder last: [A, B, placeholder]
                    // becomes [A, B, new, placeholder], with the new pack at index 2.
                    items.add(items.size - 1, pack)
                    storeStickerpacks()

                    // The list has grown by one, so size - 2 is the new pack's index; in the
                    // example, 4 - 2 = 2.
                    stickerpacksContainer.adapter?.notifyItemInserted(items.size - 2)
                }
                .setNegativeButton(R.string.stickerpacks_cancel) { _, _ -> }
                .create()
                .show()
    }

    private fun storeStickerpacks() {
        // Only StickerPack entries are saved; the placeholder string is left out.
        Hawk.put(HAWK_KEY_STICKERPACKS, items.filterIsInstance<StickerPack>())
    }

    private fun restoreStickerPacks() {
        if (Hawk.contains(HAWK_KEY_STICKERPACKS))
            // The stored value is cast unchecked to a collection of StickerPack and appended to
            // the list that onResume has just cleared.
            items.addAll(Hawk.get(HAWK_KEY_STICKERPACKS) as Collection<StickerPack>)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.action_tell_a_friend) {
            shareApp(this)
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
