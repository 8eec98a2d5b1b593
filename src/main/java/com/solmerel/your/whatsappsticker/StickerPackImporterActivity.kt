/*
 * Imports a sticker archive opened through the intent's data URI in two phases that share the
 * files unpacked into a cache folder. loadStickersFromPack checks the name or MIME type and unzips
 * the archive there. It reads a title, an author, a png tray icon and webp stickers from it and
 * shows them as previews. Only when the import button is pressed does addStickersToCollection copy
 * those files into a new folder under filesDir, append the pack to the Hawk-stored list, open
 * StickerMakerActivity and finish. The button therefore depends on the cache files still being in
 * place after loading.
 */
package com.solmerel.your.whatsappsticker

import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.solmerel.your.whatsappsticker.whatsapp.Sticker
import com.solmerel.your.whatsappsticker.whatsapp.StickerPack
import com.google.android.flexbox.FlexboxLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.orhanobut.hawk.Hawk
import java.io.File
import java.util.Date
import kotlinx.android.synthetic.main.activity_sticker_importer.*
import org.zeroturnaround.zip.NameMapper
import org.zeroturnaround.zip.ZipUtil

class StickerPackImporterActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sticker_importer)

        // Without a data URI there is nothing to import, so the activity closes at once.
        val data = intent.data

        if (data != null) {
            loadStickersFromPack(data)
        } else {
            finish()
        }

    }

    fun loadStickersFromPack(uri: Uri) {

        // The display name supplies both the extension check and the cache folder name; a failed
        // or empty query yields null here.
        val fileName = queryName(uri)
        val fileType = queryType(uri)

        if (fileName == null) {
            showUnableToOpenFileError()
            return
        }

        val file = File(fileName)

        // Either test is enough: "pack.zip" passes if its MIME type contains "wastickers", while
        // "pack.zip" with a null type becomes "" and is rejected.
        if (file.extension != "wastickers" && !(fileType ?: "").contains("wastickers")) {
            showExtensionMismatchError()
            return
        }

        val baseLocation = cacheDir.path + "/" + file.nameWithoutExtension

        val targetDir = File(baseLocation)
        // A display name such as "../files/x.wastickers" would resolve outside cacheDir, so it is
        // refused before anything is deleted or written.
        if (!isInsideDirectory(cacheDir, targetDir)) {
            showUnableToOpenFileError()
            return
        }

        // Files left from an earlier import under the same name would be listed with this one.
        targetDir.deleteRecursively()

        // Returning null from the NameMapper skips that zip entry, so only entries that resolve
        // inside targetDir are written.
        contentResolver.openInputStream(uri).use { inputStream ->
            ZipUtil.unpack(inputStream, targetDir, NameMapper { name ->
                if (isInsideDirectory(targetDir, File(targetDir, name))) name else null
            })
        }

        // Only the top level of targetDir is listed, and File.listFiles gives no fixed order, so
        // sticker numbering follows whatever order is returned.
        val stickersFiles = targetDir.listFiles { _, name ->
            name.endsWith(".webp")
        }

        val trayFiles = targetDir.listFiles { _, name ->
            name.endsWith(".png")
        }

        // The largest png is used as the tray icon; an archive without one can't be imported.
        if (trayFiles.isEmpty()) {
            showUnableToOpenFileError()
            return
        }
        if (trayFiles.size > 1) {
            // Sorting ascends by byte length, so last() picks the largest png.
            trayFiles.sortBy { it.length() }
        }
        val trayImage: File? = trayFiles.last()

        // Matching on the part before the last dot accepts both "title.txt" and a bare "title".
        val titleFiles = targetDir.listFiles { _, name ->
            name.substringBeforeLast(".") == "title"
        }

        // readText returns the whole file, including any trailing newline.
        val title = titleFiles.firstOrNull()?.readText()

        val authorFiles = targetDir.listFiles { _, name ->
            name.substringBeforeLast(".") == "author"
        }

        val author = authorFiles.firstOrNull()?.readText()

        if (title == null || author == null) {
            showUnableToOpenFileError()
            return
        }

        supportActionBar?.title = title
        supportActionBar?.subtitle = author

        // Add Tray Item [Icon]
        var stickerSpaceItem = layoutInflater.inflate(R.layout.sticker_space_item, stickerContainer, false)
        stickerContainer.addView(stickerSpaceItem)

        var stickerName = stickerSpaceItem.findViewById<TextView>(R.id.stickerName)
        stickerName.text = getString(R.string.sticker_name_icon)

        var deleteButton = stickerSpaceItem.findViewById<ImageView>(R.id.deleteButton)
        deleteButton.visibility = View.GONE

        // A new Date signature gives each load a fresh cache key, so Glide won't show a cached
        // image from an earlier import at the same path.
        Glide.with(this).load(trayImage).apply(
            RequestOptions()
                .placeholder(R.drawable.twotone_add_photo_alternate_black_24)
                .signature(ObjectKey(Date()))
        ).into(stickerSpaceItem.findViewById(R.id.placeholder))

        var counter = 0

        for (file in stickersFiles) {
            counter += 1

            stickerSpaceItem =
                layoutInflater.inflate(R.layout.sticker_space_item, stickerContainer, false)
            stickerContainer.addView(stickerSpaceItem)

            deleteButton = stickerSpaceItem.findViewById(R.id.deleteButton)
            deleteButton.visibility = View.GONE

            stickerName = stickerSpaceItem.findViewById(R.id.stickerName)
            stickerName.text = counter.toString()

            // The first sticker is forced onto a new row, leaving the tray icon alone on the row
            // above it.
            if (counter == 1) {
                val params = stickerSpaceItem.layoutParams
                if (params is FlexboxLayout.LayoutParams) {
                    params.isWrapBefore = true
                    stickerSpaceItem.layoutParams = params
                }
            }

            Glide.with(this).load(file).apply(
                RequestOptions()
                    .placeholder(R.drawable.twotone_add_photo_alternate_black_24)
                    .signature(ObjectKey(Date()))
            ).into(stickerSpaceItem.findViewById(R.id.placeholder))

        }

        importButton.visibility = View.VISIBLE
        // The listener captures the arrays and the File read during loading and copies from the
        // cache folder when it is clicked.
        importButton.setOnClickListener {
            addStickersToCollection(
                title, author, stickersFiles, trayImage, file.nameWithoutExtension
            )
        }

    }

    private fun addStickersToCollection(
        title: String,
        author: String,
        stickerFiles: Array<File>?,
        trayFile: File?,
        identifier: String
    ) {
        // The pack id is the current time in whole seconds, e.g. 1234567890 ms gives "1234567".
        val packID = (System.currentTimeMillis() / 1000).toInt().toString()
        val stickerPack = StickerPack(packID, title, author, "", "", "", "", "")
        var stickers = ArrayList<Sticker>()

        val targetDir = File(filesDir.path + "/" + packID)

        // copyTo refuses to overwrite by default, so the folder is emptied first to let the copies
        // below succeed.
        targetDir.deleteRecursively()
        if (!targetDir.isDirectory) {
            targetDir.mkdir()
        }

        val tray = File(targetDir.path + "/tray.png")
        if (trayFile != null) {
            trayFile.copyTo(tray)
        }

        // The tray is always stored as "tray.png", whatever the archive's png was called.
        stickerPack.trayImageFile = "tray.png"

        stickerFiles?.let {
            // Stickers are renamed by position, so the third listed file becomes sticker_3.webp,
            // each with an empty emoji list.
            stickerFiles.forEachIndexed() { index, file ->
                var targetFile = File(targetDir.path + "/sticker_${index + 1}.webp")

                val fileName = targetFile.path.split("/").last()
                var emojiList: MutableList<String> = ArrayList<String>()
                var sticker = Sticker(fileName, emojiList)
                file.copyTo(targetFile)
                stickers.add(sticker)
            }
        }
        stickerPack.stickers = stickers
        storeStickerPackInHawk(stickerPack)

        StickerMakerActivity.start(this, stickerPack.identifier)
        Toast.makeText(this, R.string.added_to_collection, Toast.LENGTH_LONG).show()
        // Analytics errors are swallowed so the activity still finishes after a successful import.
        try {
            var mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
            var bundle = Bundle().apply {
                putString("name", title)
                putString("author", author)
            }
            mFirebaseAnalytics.logEvent("importStickerpack", bundle)
        } catch (e: Exception) {
            // Do nothing
        }
        finish()
    }

    private fun showExtensionMismatchError() {
        AlertDialog.Builder(this)
            .setTitle(R.string.error)
            .setMessage(R.string.invalid_file)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                finish()
            }
            .show()
    }

    private fun showUnableToOpenFileError() {
        AlertDialog.Builder(this)
            .setTitle(R.string.error)
            .setMessage(R.string.invalid_file)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                finish()
            }
            .show()
    }

    private fun queryName(uri: Uri): String? {
        // A null cursor means the provider returned no result, so there is no name.
        val returnCursor = contentResolver.query(uri, null, null, null, null) ?: return null
        return try {
            // A missing column gives -1 and an empty cursor fails moveToFirst; either way
            // getString throws, and the catch turns that into null.
            val nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            returnCursor.moveToFirst()
            returnCursor.getString(nameIndex)
        } catch (e: Exception) {
            null
        } finally {
            returnCursor.close()
        }
    }

    private fun queryType(uri: Uri): String? {
        return contentResolver.getType(uri)
    }

    private fun isInsideDirectory(baseDir: File, target: File): Boolean {
        // The trailing separator stops a sibling like ".../pack2" from matching ".../pack"; the
        // base folder itself also doesn't count as inside.
        val basePath = baseDir.canonicalPath + File.separator
        return target.canonicalPath.startsWith(basePath)
    }

    private fun storeStickerPackInHawk(stickerPack: StickerPack) {
        val baseLocation = applicationContext.filesDir.path + "/" + stickerPack.identifier + "/"
        // The total is the tray file's length plus the size of each sticker whose file name isn't
        // empty.
        var size: Long = File(baseLocation + stickerPack.trayImageFile).length()
        stickerPack.stickers?.forEach {
            if (!it.imageFileName.equals("")) {
                size += it.size
            }
        }
        stickerPack.totalSize = size
        // The whole list is read (empty if absent), appended to and written back under the same
        // key.
        val stickerPacks = Hawk.get(HAWK_KEY_STICKERPACKS, ArrayList<StickerPack>())

        stickerPacks.add(stickerPack)
        Hawk.put(HAWK_KEY_STICKERPACKS, stickerPacks)

    }
}
