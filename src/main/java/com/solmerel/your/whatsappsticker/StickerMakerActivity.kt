/*
 * Edits one sticker pack loaded from Hawk, laid out as 31 slots where slot 0 is the tray icon and
 * slots 1 to 30 map to stickers[0..29]. Tapping a slot opens the editor, and onActivityResult
 * writes the returned file name into the pack, persists it with storeStickerPackInHawk and redraws
 * with updateViews. Adding to WhatsApp and sharing as a zipped .wastickers file both pass through
 * verifyStickerPack first. The triggerInstall and userSharedStickerPack flags survive recreation
 * through the saved state and are consumed in onResume, so an install can wait until an
 * interstitial closes and a share prompt until the chooser returns. createViews must run before
 * updateViews and tryToLoadSticker, because both index into stickerContainer's children.
 */
package com.solmerel.your.whatsappsticker

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.solmerel.your.whatsappsticker.whatsapp.Sticker
import com.solmerel.your.whatsappsticker.whatsapp.StickerPack
import com.solmerel.your.whatsappsticker.whatsapp.StickerPackValidator
import com.solmerel.your.whatsappsticker.whatsapp.WhitelistCheck
import com.google.android.flexbox.FlexboxLayout
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.analytics.FirebaseAnalytics
import com.orhanobut.hawk.Hawk
import java.io.File
import java.util.Date
import kotlinx.android.synthetic.main.activity_sticker_maker.*
import org.zeroturnaround.zip.FileSource
import org.zeroturnaround.zip.ZipEntrySource
import org.zeroturnaround.zip.ZipUtil

class StickerMakerActivity : AppCompatActivity() {

    private var mInterstitialAd: InterstitialAd? = null
    /**
     * Set only when an interstitial is actually shown before an install; onResume then runs the
     * install once the ad is dismissed.
     */
    private var triggerInstall = false
    /**
     * Set after the share chooser is launched, so the next onResume asks the user to share the
     * app.
     */
    private var userSharedStickerPack = false

    private var stickerpackidentifier : String = ""

    /**
     * Assigned in onCreate only when the identifier is non-empty; it is the in-memory copy that
     * storeStickerPackInHawk writes back.
     */
    private lateinit var stickerPack: StickerPack

    companion object {
        val EXTRA_STICKERPACK_IDENTIFIER = "EXTRA_STICKERPACK_IDENTIFIER"
        /**
         * Launches the editor for the pack whose identifier is passed as the only extra.
         */
        fun start(context: Context, stickerpackidentifier: String) {
            val intent = Intent(context, StickerMakerActivity::class.java)
            intent.putExtra(EXTRA_STICKERPACK_IDENTIFIER, stickerpackidentifier)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sticker_maker)
        stickerpackidentifier = intent?.extras?.getString(EXTRA_STICKERPACK_IDENTIFIER, "") ?: ""
        // With no identifier the layout is inflated but stickerPack stays uninitialized, and no
        // slots, handlers or ad are set up.
        if (stickerpackidentifier == "") return

        // Restores the pending install and share-prompt flags so a recreated activity still
        // finishes what was started before rotation or process death.
        if (savedInstanceState != null) {
            triggerInstall = savedInstanceState.getBoolean("triggerInstall", false)
            userSharedStickerPack = savedInstanceState.getBoolean("userSharedStickerPack", false)
        }
        stickerPack = getStickerPackFromHawk()
        supportActionBar?.title = stickerPack.name
        supportActionBar?.subtitle = stickerPack.publisher
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The action bar logo is read straight from the pack folder's 0.png.
        supportActionBar?.setLogo(BitmapDrawable.createFromPath(filesDir.path + "/" + stickerpackidentifier + "/0.png"))

        createViews()
        updateViews()
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd?.adUnitId = getString(R.string.admob_interstitial_id)
        mInterstitialAd?.loadAd(Utils.getAdRequest())
    }

    override fun onResume() {
        super.onResume()
        mInterstitialAd?.loadAd(Utils.getAdRequest())


        // Each flag is cleared before acting so that a later resume does not repeat the install or
        // the dialog.
        if (triggerInstall) {
            triggerInstall = false
             addStickerPackToWhatsApp(stickerPack)
        }

        if (userSharedStickerPack) {
            userSharedStickerPack = false
            showShareAppDialog()
        }
    }

    /**
     * The positive button passes this activity to shareAppAfterStickerPackShare; dismissing the
     * dialog does nothing.
     */
    private fun showShareAppDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.share_app_after_share_sticker_title)
            .setMessage(R.string.share_app_after_share_sticker_message)
            .setPositiveButton(R.string.tell_them, {dialogInterface, i -> shareAppAfterStickerPackShare(this)})
            .show()
    }

    /**
     * Saves the two pending-action flags read back in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)

        outState?.putBoolean("triggerInstall", triggerInstall)

        outState?.putBoolean("userSharedStickerPack", userSharedStickerPack)
    }

    /**
     * Builds all 31 slot views once; each click listener captures its own slot index, so 0 opens
     * the tray editor and 1 to 30 open the sticker editors.
     */
    private fun createViews() {

        stickerContainer.removeAllViews()

        repeat(31){ stickerIndex ->
            val stickerSpaceItem =
                layoutInflater.inflate(
                    R.layout.sticker_space_item,
                    stickerContainer,
                    false
                )
            stickerContainer.addView(stickerSpaceItem)
            stickerSpaceItem.findViewById<FrameLayout>(R.id.stickerSpace).setOnClickListener {
                makeStickerForPosition(stickerIndex)
            }
        }

        // Forces slot 1 to start a new flex line, which leaves the tray slot alone on the first
        // row; this only applies when the parent's params are FlexboxLayout params.
        val firstStickerSlot = stickerContainer.getChildAt(1)
        firstStickerSlot?.let {
            val layoutParams = it.layoutParams
            if (layoutParams is FlexboxLayout.LayoutParams) {
                layoutParams.isWrapBefore = true
                it.layoutParams = layoutParams
            }
        }
    }

    /**
     * Rebinds the add button and every slot's delete button and image from the current
     * stickerPack; it is called again after every edit, delete or result.
     */
    private fun updateViews() {
        // Both branches verify, show an ad and install; a pack that is already whitelisted only
        // gets different button text and a toast.
        if (WhitelistCheck.isWhitelisted(this, stickerPack.identifier)) {
            addToWhatsAppButton.visibility = View.VISIBLE
            addToWhatsAppButton.text = getString(R.string.add_changes_to_whatsapp)
            addToWhatsAppButton.setOnClickListener {
                verifyStickerPack {
                    showInterstitialAd()
                    // If showInterstitialAd displayed an ad, triggerInstall is now true and the
                    // install is left to onResume; otherwise it runs at once.
                    if (!triggerInstall) addStickerPackToWhatsApp(stickerPack)
                    Toast.makeText(this, R.string.stickerpack_updated, Toast.LENGTH_LONG).show()
                }
            }
        } else {
            addToWhatsAppButton.visibility = View.VISIBLE
            addToWhatsAppButton.setOnClickListener {
                verifyStickerPack {
                    showInterstitialAd()
                    if (!triggerInstall) addStickerPackToWhatsApp(stickerPack)
                }
            }
        }


        repeat(31) {
            val stickerIndex = it
            var stickerExists = false
            // Slot 0 counts as filled when the tray file name is non-empty; slot n needs at least
            // n entries and a non-empty name at index n-1, so slot 3 with 3 stickers reads index
            // 2.
            if (it == 0) {
                stickerExists = stickerPack.trayImageFile != ""
            } else {
                stickerExists = stickerPack.stickers != null && stickerPack.stickers.size >= it && stickerPack.stickers.get(it - 1).imageFileName != ""
            }

            val stickerContainerItem = stickerContainer.getChildAt(it)
            if (stickerExists) {
                stickerContainerItem.findViewById<ImageView>(R.id.deleteButton).visibility = View.VISIBLE
                stickerContainerItem.findViewById<ImageView>(R.id.deleteButton).setOnClickListener {
                    confirmStickerDelete(stickerIndex)
                }
            } else {
                stickerContainerItem.findViewById<ImageView>(R.id.deleteButton).visibility = View.GONE
                stickerContainerItem.findViewById<ImageView>(R.id.deleteButton).setOnClickListener(null)
                stickerContainerItem.setOnClickListener(null)
            }

            tryToLoadSticker(it)
        }
        // Repeats the flex-line break from createViews after the slots are rebound.
        val firstStickerSlot = stickerContainer.getChildAt(1)
        firstStickerSlot?.let {
            val layoutParams = it.layoutParams
            if (layoutParams is FlexboxLayout.LayoutParams) {
                layoutParams.isWrapBefore = true
                it.layoutParams = layoutParams
            }
        }
    }

    /**
     * Asks before deleting; Cancel leaves the pack untouched.
     */
    internal fun confirmStickerDelete(stickerIndex: Int) {


        AlertDialog.Builder(this)
            .setTitle(R.string.confirm_sticker_delete_title)
            .setMessage(R.string.confirm_sticker_delete_message)
            .setPositiveButton(android.R.string.yes) { dialog, whichButton ->
                deleteStickerFromPack(stickerIndex)
            }
            .setNegativeButton(android.R.string.cancel) { dialog, whichButton -> }
            .show()
    }

    /**
     * Deletes the image file and blanks its name but keeps the slot entry, so the other stickers
     * keep their positions and slot numbers.
     */
    private fun deleteStickerFromPack(stickerIndex: Int) {
        if (stickerIndex == 0) {
            var stickerFile = File(filesDir.path + "/" + stickerpackidentifier + "/" + stickerPack.trayImageFile)
            stickerFile.delete()
            stickerPack.trayImageFile = ""

        } else {
            val sticker = stickerPack.stickers.get(stickerIndex - 1)
            var stickerFile = File(filesDir.path + "/" + stickerpackidentifier + "/" + sticker.imageFileName)
            stickerFile.delete()
            sticker.imageFileName = ""
        }

        // Persisting before redrawing keeps the stored size and file names in step with what the
        // slots show.
        storeStickerPackInHawk()
        updateViews()
    }

    /**
     * A new load is requested on every call, but the ad is shown only if one is already loaded;
     * the deferred-install flag is set in that case only.
     */
    internal fun showInterstitialAd() {
        if(mInterstitialAd != null) {
            mInterstitialAd?.loadAd(Utils.getAdRequest())
            if (mInterstitialAd?.isLoaded ?: false) {
                triggerInstall = true
                mInterstitialAd?.show()
            }
        }
    }

    fun showErrorMessage(err : String?) {
        AlertDialog.Builder(this)
            .setTitle(R.string.error)
            .setMessage(err)
            .setPositiveButton(android.R.string.ok) { dialog, whichButton -> }
            .show()
    }

    /**
     * Runs action only if every check passes; any exception thrown here, including from
     * StickerPackValidator, appears as an error dialog and the action is skipped.
     */
    internal fun verifyStickerPack(action : () -> Unit) {
        try {
            // Counts only slots with a non-empty file name, so 30 entries with 2 filled still fail
            // the minimum of 3.
            if (stickerPack.stickers == null || stickerPack.stickers.filter { it.imageFileName != "" }.size < 3) {
                throw Exception(getString(R.string.error_minimum_sticker_count))
            }
            if (stickerPack.trayImageFile == null) {
                throw Exception(getString(R.string.error_tray_missing))
            }
            StickerPackValidator.verifyStickerPackValidity(this, stickerPack)
            action()
        } catch (e: Exception) {
            showErrorMessage(e.message)
        }
    }

    /**
     * last() throws NoSuchElementException when no stored pack matches; with duplicate identifiers
     * the last match wins.
     */
    private fun getStickerPackFromHawk(): StickerPack {
        var stickerPackList =
            Hawk.get(HAWK_KEY_STICKERPACKS, ArrayList<StickerPack>())
        return stickerPackList.filter { it.identifier == stickerpackidentifier }.last()
    }

    /**
     * Recomputes totalSize as the tray file's length plus getSize of every named sticker, e.g. 20
     * KB tray plus stickers of 50 KB and 60 KB gives 130 KB; File.length is 0 for a missing file.
     */
    private fun storeStickerPackInHawk() {

        var stickerPackSize : Long = 0
        val trayIconSize = File(applicationContext.filesDir.path + "/" + stickerPack.identifier + "/" + stickerPack.trayImageFile).length()
        stickerPackSize += trayIconSize
        if(stickerPack.stickers != null) {
            stickerPack.stickers.forEach {
                if (it.imageFileName != "") {
                    stickerPackSize += it.getSize()
                }
            }
        }
        stickerPack.totalSize = stickerPackSize
        var stickerPackList: List<StickerPack> =
            Hawk.get(HAWK_KEY_STICKERPACKS, ArrayList<StickerPack>())
        // Replaces the matching entry by identifier; if none matches, the list is written back
        // unchanged and this pack is not added.
        stickerPackList = stickerPackList.map {
            if (it.identifier == stickerpackidentifier) stickerPack else it
        }
        Hawk.put(HAWK_KEY_STICKERPACKS, stickerPackList)
    }

    /**
     * Opens the editor for this pack with the slot index, where 0 means the tray icon.
     */
    internal fun makeStickerForPosition(stickerIndex: Int) {
        StickerEditorActivity.startForResult(this, stickerpackidentifier, stickerIndex)
    }


    /**
     * Handles editor results; the pack is persisted on every result, even for other request codes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == STICKER_CREATE_REQUEST) {
            if (resultCode == RESULT_OK) {
                // A missing position falls back to -1, which goes to the sticker branch and fails
                // at index -2 inside the try, so nothing is stored.
                val stickerPos = data?.getIntExtra(STICKER_POSITION, -1) ?: -1
                val stickerFileUri = data?.getStringExtra(STICKER_FILE_PATH)
                if (stickerPos == 0) {
                    // Only the last path segment is kept, since files are resolved against the
                    // pack folder, e.g. ".../dir/name.png" gives "name.png".
                    stickerPack.trayImageFile = stickerFileUri?.split("/")?.last()
                } else {
                    // A pack with no list gets 30 empty placeholder stickers, so any position 1 to
                    // 30 can be set by index.
                    if(stickerPack.stickers == null) {
                        stickerPack.stickers = ArrayList(30)
                        repeat(30) {
                            stickerPack.stickers.add(Sticker("", ArrayList()))
                        }
                    }
                    try {
                        // Pads a short list up to 30 entries, e.g. from 12 by adding 18, and trims
                        // a list of exactly 31 back to 30, so position n always writes index n-1.
                        if (stickerPack.stickers.size < 30) {
                            repeat(30) {
                                if (it > stickerPack.stickers.size - 1) {
                                    stickerPack.stickers.add(Sticker("", ArrayList()))
                                }
                            }
                        } else if (stickerPack.stickers.size == 31) {
                            stickerPack.stickers.removeAt(30)
                        }
                        val sticker = Sticker(stickerFileUri?.split("/")?.last(), ArrayList())
                        // A null path throws here; like any other failure in this block, it is
                        // only printed and the slot stays unchanged.
                        sticker.setSize(File(stickerFileUri!!).length())
                        stickerPack.stickers[stickerPos - 1] = sticker
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Only valid positions redraw the slots; the pack is still stored below.
                if (stickerPos >= 0) {
                    updateViews()
                }
            }
        }
        storeStickerPackInHawk()
    }

    /**
     * Sets the slot label ("icon" text for slot 0, the number otherwise) and loads its file into
     * the placeholder image.
     */
    private fun tryToLoadSticker(stickerIndex: Int) {
        var stickerImage: File? = null
        val stickerContainerItem = stickerContainer.getChildAt(stickerIndex)
        if (stickerIndex == 0) {
            stickerContainerItem.findViewById<TextView>(R.id.stickerName).text = getString(R.string.sticker_name_icon)
            stickerImage = File(filesDir.path + "/" + stickerpackidentifier + "/" + stickerPack.trayImageFile)
        } else {
            stickerContainerItem.findViewById<TextView>(R.id.stickerName).text = stickerIndex.toString()
            // If the list is shorter than the slot number, stickerImage stays null and Glide is
            // given a null model.
            if(stickerPack.stickers != null  && stickerPack.stickers.size>= stickerIndex) {
                stickerImage = File(filesDir.path + "/" + stickerpackidentifier + "/" + stickerPack.stickers.get(stickerIndex - 1).imageFileName)
            }
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // A new Date in the signature gives each load a fresh cache key, so an overwritten
            // file with the same name is read again rather than served from cache.
            Glide.with(this)
                .load(stickerImage)
                .apply(
                RequestOptions().placeholder(R.drawable.twotone_add_photo_alternate_black_24).signature(ObjectKey(Date()))
                )
                .into(stickerContainerItem.findViewById<ImageView>(R.id.placeholder))
        } else {
            // On API 18 and lower the .png file with the same base name is loaded instead of the
            // .webp.
            Glide.with(this)
                .load(stickerImage?.path?.replace(".webp", ".png"))
                .apply(
                    RequestOptions().placeholder(R.drawable.twotone_add_photo_alternate_black_24).signature(
                        ObjectKey(Date()))
                )
                .into(stickerContainerItem.findViewById<ImageView>(R.id.placeholder))
        }
    }

    /**
     * Chooses the intent action and content provider authority by which messenger package is
     * installed, checking the two alternate packages first and falling back to the standard one.
     */
    internal fun addStickerPackToWhatsApp(stickerPack: StickerPack) {
        val intent = Intent()
        intent.putExtra(EXTRA_STICKER_PACK_ID, stickerPack.identifier)

        if (Utils.isPackageInstalled("com.gbwhatsapp", packageManager)) {
            intent.action = "com.gbwhatsapp.intent.action.ENABLE_STICKER_PACK"
            intent.putExtra(EXTRA_STICKER_PACK_AUTHORITY, "com.solmerel.your.whatsappsticker.gbstickercontentprovider")
        } else if (Utils.isPackageInstalled("com.gbwhatsapp3", packageManager)) {
            intent.action = "com.gbwhatsapp3.intent.action.ENABLE_STICKER_PACK"
            intent.putExtra(EXTRA_STICKER_PACK_AUTHORITY, "com.solmerel.your.whatsappsticker.gb3stickercontentprovider")
        } else {
            intent.action = "com.whatsapp.intent.action.ENABLE_STICKER_PACK"
            intent.putExtra(EXTRA_STICKER_PACK_AUTHORITY, "com.solmerel.your.whatsappsticker.stickercontentprovider")
        }

        intent.putExtra(EXTRA_STICKER_PACK_NAME, stickerPack.name)
        try {
            // If no app handles the action, the exception is printed and nothing is shown to the
            // user.
            startActivityForResult(intent, ADD_PACK)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }

    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_maker, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Handle action bar item clicks here.

        when(item?.itemId) {
            R.id.edit -> {
                editNameAndPublisher()
                return true
            }
            R.id.delete -> {
                confirmDelete()
                return true
            }
            R.id.share -> {
                shareStickerPack()
                return true
            }
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Removes every stored pack with this identifier and closes the screen; only the Hawk list is
     * changed here.
     */
    private fun delete() {
        var stickerPackList: List<StickerPack> =
            Hawk.get(HAWK_KEY_STICKERPACKS, ArrayList<StickerPack>())
        stickerPackList = stickerPackList.filter { it.identifier != stickerPack.identifier }
        Hawk.put(HAWK_KEY_STICKERPACKS, stickerPackList)
        finish()
    }

    /**
     * Runs only for a pack that passes verification; it writes the name and publisher into two
     * cache files for use as zip entries.
     */
    private fun shareStickerPack() {
        verifyStickerPack {
            val titleFile = File(cacheDir.toString() + "/title.txt")
            val authorFile = File(cacheDir.toString() + "/author.txt")
            titleFile.printWriter().use { out ->
                out.print(stickerPack.name)
            }
            authorFile.printWriter().use { out ->
                out.print(stickerPack.publisher)
            }
            val entries = arrayOf<ZipEntrySource>(
                FileSource("/title.txt", titleFile),
                FileSource("/author.txt", authorFile)
            )
            val file = File(filesDir.path + "/" + stickerpackidentifier)
            val dest = File(cacheDir.path + "/" + stickerPack.name + ".wastickers")
            // Zips the whole pack folder into cacheDir/<name>.wastickers, then adds or replaces
            // title.txt and author.txt at the archive root.
            ZipUtil.pack(file, dest)
            ZipUtil.addOrReplaceEntries(dest, entries)

            // The URI comes from the FileProvider authority, and the read grant lets the receiving
            // app open the cached archive.
            val uri = FileProvider.getUriForFile(this, "com.solmerel.your.whatsappsticker", dest)
            val chooserIntent = ShareCompat.IntentBuilder.from(this)
                .setType("application/wastickers")
                .setStream(uri)
                .setChooserTitle(R.string.share_sticker_pack)
                .createChooserIntent()
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(chooserIntent)

            // Set right after the chooser starts, so the share-app prompt appears when the user
            // comes back.
            userSharedStickerPack = true
            // Analytics failures are swallowed so they cannot block the share.
            try {
                var mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                val bundle = Bundle()
                bundle.putString("name", stickerPack.name)
                bundle.putString("author", stickerPack.publisher)
                mFirebaseAnalytics.logEvent("shareStickerpack", bundle)
            } catch (e: Exception) {

            }
        }
    }

    private fun confirmDelete() {
        AlertDialog.Builder(this)
            .setTitle(R.string.delete_stickerpack)
            .setMessage(R.string.delete_stickerpack_message)
            .setPositiveButton(R.string.delete_yes) { dialog, whichButton ->
                delete()
            }
            .setNegativeButton(R.string.delete_no) { dialog, whichButton -> }
            .show()
    }

    /**
     * Saves only when both trimmed values have at least 3 characters, e.g. " ab " trims to "ab"
     * and is rejected with an error dialog.
     */
    private fun editNameAndPublisher() {
        val dialogContentLayout =
            layoutInflater.inflate(R.layout.dialog_create_pack, null, false)
        AlertDialog.Builder(this)
            .setView(dialogContentLayout)
            .setTitle(R.string.stickerpacks_rename)
            .setPositiveButton(R.string.stickerpacks_rename_save) { dialog, which ->
                val name  = dialogContentLayout.findViewById<TextInputEditText>(R.id.packName).text.toString().trim()
                val author  = dialogContentLayout.findViewById<TextInputEditText>(R.id.stickerpackAuthor).text.toString().trim()
                if (name.length < 3 || author.length < 3) {
                    showErrorMessage(getString(R.string.stickerpack_author_name_validation))
                } else {
                    // Updates the action bar at once and persists, so the new name and publisher
                    // are used for later shares and installs.
                    stickerPack.name = name
                    stickerPack.publisher = author
                    supportActionBar?.title = stickerPack.name
                    supportActionBar?.subtitle = stickerPack.publisher
                    storeStickerPackInHawk()
                }
            }
            .setNegativeButton(R.string.stickerpacks_cancel) { dialog, which -> }
            .create()
            .show()
    }
}
