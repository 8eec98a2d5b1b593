/*
 * Exposes the stored sticker packs to WhatsApp through the content provider interface. query and
 * getType route on the URI path segments. metadata alone lists every pack, metadata plus an
 * identifier gives that one pack, and stickers plus an identifier lists that pack's sticker files
 * and emojis. openAssetFile serves a file read-only from the pack's folder, and only if the file
 * is that pack's tray icon or one of its stickers. Every request rereads the list from Hawk, so
 * edits made elsewhere show up on the next call; inserts, deletes and updates are refused.
 */
package com.solmerel.your.whatsappsticker.whatsapp

import android.content.ContentProvider
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.orhanobut.hawk.Hawk
import com.solmerel.your.whatsappsticker.HAWK_KEY_STICKERPACKS
import java.io.File
import java.io.FileNotFoundException

/**
 * Serves the packs stored in Hawk to WhatsApp, under any of the authorities it is registered with:
 * /metadata, /metadata/<identifier>, /stickers/<identifier> and /stickers_asset/<identifier>/<file>.
 */
class StickerContentProvider : ContentProvider() {

    companion object {
        private const val METADATA = "metadata"
        private const val STICKERS = "stickers"
        private const val STICKERS_ASSET = "stickers_asset"
        /**
         * metadataCursor fills each row by position, so its values must stay in this column order.
         */
        private val METADATA_COLUMNS = arrayOf(
            "sticker_pack_identifier", "sticker_pack_name", "sticker_pack_publisher", "sticker_pack_icon",
            "android_play_store_link", "ios_app_download_link", "sticker_pack_publisher_email",
            "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website",
            "sticker_pack_license_agreement_website", "image_data_version", "whatsapp_will_not_cache_stickers",
            "animated_sticker_pack"
        )
        private val STICKER_COLUMNS = arrayOf("sticker_file_name", "sticker_emoji")
    }

    /**
     * There is nothing to set up here, because all data is read on demand.
     */
    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor? {
        val segments = uri.pathSegments
        // An unknown identifier yields an empty cursor rather than an error: listOfNotNull drops
        // the null that findPack returns, and stickersCursor treats a null pack as having no
        // stickers.
        val cursor = when {
            segments.size == 1 && segments[0] == METADATA -> metadataCursor(packs())
            segments.size == 2 && segments[0] == METADATA -> metadataCursor(listOfNotNull(findPack(segments[1])))
            segments.size == 2 && segments[0] == STICKERS -> stickersCursor(findPack(segments[1]))
            else -> throw IllegalArgumentException("Unknown URI: $uri")
        }
        // Registering the URI lets ContentResolver observers of it be told when notifyChange is
        // called for it.
        cursor.setNotificationUri(context!!.contentResolver, uri)
        return cursor
    }

    override fun getType(uri: Uri): String? {
        val segments = uri.pathSegments
        // The authority is part of the MIME subtype, so each registered authority gets its own
        // types. Example: authority a.b gives vnd.android.cursor.dir/vnd.a.b.metadata.
        val base = "vnd.${uri.authority}"
        return when {
            segments.size == 1 && segments[0] == METADATA -> "vnd.android.cursor.dir/$base.$METADATA"
            segments.size == 2 && segments[0] == METADATA -> "vnd.android.cursor.item/$base.$METADATA"
            segments.size == 2 && segments[0] == STICKERS -> "vnd.android.cursor.dir/$base.$STICKERS"
            segments.size == 3 && segments[0] == STICKERS_ASSET ->
                if (segments[2].endsWith(".png")) "image/png" else "image/webp"
            else -> throw IllegalArgumentException("Unknown URI: $uri")
        }
    }

    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor? {
        val segments = uri.pathSegments
        if (segments.size != 3 || segments[0] != STICKERS_ASSET) throw IllegalArgumentException("Unknown URI: $uri")
        val identifier = segments[1]
        val fileName = segments[2]
        // Only the tray icon and the stickers of that pack are served, never other files.
        val pack = findPack(identifier)
        // names holds every sticker file name plus the tray file name; when no pack has this
        // identifier, the list is empty and every file is refused.
        val names = pack?.let { p -> p.stickers.orEmpty().map { it.imageFileName } + p.trayImageFile }.orEmpty()
        // The empty-name check is needed because unfilled slots carry an empty file name, and an
        // empty request would otherwise match one.
        if (fileName.isEmpty() || fileName !in names) {
            throw FileNotFoundException("$fileName is not part of sticker pack $identifier")
        }
        // A name that is listed but has no file on disk makes open throw FileNotFoundException.
        val file = File(File(context!!.filesDir, identifier), fileName)
        // Offset 0 together with UNKNOWN_LENGTH hands over the whole file.
        return AssetFileDescriptor(
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH
        )
    }

    /**
     * The provider is read-only: insert, delete and update always throw.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("Not supported")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("Not supported")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("Not supported")

    /**
     * When nothing is stored under the key yet, the empty default list is returned.
     */
    private fun packs(): List<StickerPack> = Hawk.get(HAWK_KEY_STICKERPACKS, ArrayList<StickerPack>())

    // With duplicate identifiers the last one wins, as in StickerMakerActivity.
    private fun findPack(identifier: String): StickerPack? = packs().lastOrNull { it.identifier == identifier }

    private fun metadataCursor(packs: List<StickerPack>): MatrixCursor {
        val cursor = MatrixCursor(METADATA_COLUMNS)
        // The store link is built from this app's package name and is the same for every pack.
        val storeLink = "https://play.google.com/store/apps/details?id=" + context!!.packageName
        // Values follow METADATA_COLUMNS by position. The iOS link is left empty, and the two
        // trailing zeros fill whatsapp_will_not_cache_stickers and animated_sticker_pack.
        packs.forEach {
            // totalSize changes with every edit, so WhatsApp sees a new image data version.
            cursor.addRow(arrayOf<Any?>(
                it.identifier, it.name, it.publisher, it.trayImageFile, storeLink, "", it.publisherEmail,
                it.publisherWebsite, it.privacyPolicyWebsite, it.licenseAgreementWebsite, it.totalSize.toString(), 0, 0
            ))
        }
        return cursor
    }

    private fun stickersCursor(pack: StickerPack?): MatrixCursor {
        val cursor = MatrixCursor(STICKER_COLUMNS)
        // Unfilled slots are skipped, and emojis are joined with commas. Example: stickers with
        // emojis [a, b] give "a,b", and a sticker with none gives an empty string.
        pack?.stickers.orEmpty().filter { !it.imageFileName.isNullOrEmpty() }.forEach {
            cursor.addRow(arrayOf<Any?>(it.imageFileName, it.emojis.orEmpty().joinToString(",")))
        }
        return cursor
    }
}
