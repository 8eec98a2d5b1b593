/*
 * Checks a pack before it is handed to WhatsApp, and stops at the first failure. Text fields must
 * be non-empty and at most 128 characters long, and the identifier is limited to a fixed set of
 * characters. The optional contact fields are checked only when they are filled. Then the tray
 * icon and each filled sticker are read from filesDir/identifier, and each file's byte size,
 * decoded type and square dimensions are compared with fixed limits.
 */
package com.solmerel.your.whatsappsticker.whatsapp

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Patterns
import java.io.File
import java.util.regex.Pattern

/**
 * Checks a pack against WhatsApp's documented limits. Every failure throws IllegalStateException
 * with a message saying what is wrong.
 */
object StickerPackValidator {
    private const val MAX_TEXT_LENGTH = 128
    private const val KB = 1024L
    /**
     * matches must cover the whole string. Example: "my pack_1" passes, while "my/pack" fails on
     * the slash.
     */
    private val IDENTIFIER_CHARS = Regex("[A-Za-z0-9_\\-. ]+")

    fun verifyStickerPackValidity(context: Context, stickerPack: StickerPack) {
        // A null identifier becomes empty and then fails checkText as empty.
        val identifier = stickerPack.identifier.orEmpty()
        checkText("identifier", identifier)
        check(IDENTIFIER_CHARS.matches(identifier)) {
            "Sticker pack identifier may only contain letters, digits, '_', '-', '.' and spaces: $identifier"
        }
        checkText("name", stickerPack.name.orEmpty())
        checkText("publisher", stickerPack.publisher.orEmpty())
        checkPattern("publisher email", stickerPack.publisherEmail, Patterns.EMAIL_ADDRESS)
        checkPattern("publisher website", stickerPack.publisherWebsite, Patterns.WEB_URL)
        checkPattern("privacy policy website", stickerPack.privacyPolicyWebsite, Patterns.WEB_URL)
        checkPattern("license agreement website", stickerPack.licenseAgreementWebsite, Patterns.WEB_URL)

        val dir = File(context.filesDir, identifier)
        checkImage(File(dir, stickerPack.trayImageFile.orEmpty()), "Tray icon", "image/png", 96, 50 * KB)

        // Entries with an empty file name are unfilled slots and are neither counted nor checked.
        val stickers = stickerPack.stickers.orEmpty().filter { !it.imageFileName.isNullOrEmpty() }
        // Only filled slots are counted. Example: 3 filled and 5 empty slots pass, while 2 filled
        // slots fail.
        check(stickers.size in 3..30) { "A sticker pack needs 3 to 30 stickers, this one has ${stickers.size}" }
        stickers.forEach {
            checkImage(File(dir, it.imageFileName), "Sticker", "image/webp", 512, 100 * KB)
            // A sticker with up to three emojis passes, and so does a sticker with none.
            check(it.emojis.orEmpty().size <= 3) { "Sticker ${it.imageFileName} has more than 3 emojis" }
        }
    }

    private fun checkText(what: String, value: String) {
        check(value.isNotEmpty()) { "Sticker pack $what is empty" }
        // length counts UTF-16 code units, so each character outside the basic plane counts twice
        // toward the 128.
        check(value.length <= MAX_TEXT_LENGTH) { "Sticker pack $what is longer than $MAX_TEXT_LENGTH characters" }
    }

    private fun checkPattern(what: String, value: String?, pattern: Pattern) {
        // A null or empty value means the field was left out, and it passes; any other value must
        // match the whole pattern.
        if (!value.isNullOrEmpty()) check(pattern.matcher(value).matches()) { "Invalid $what: $value" }
    }

    /** The file must exist, be under maxBytes and decode as mimeType with both sides equal to size. */
    private fun checkImage(file: File, what: String, mimeType: String, size: Int, maxBytes: Long) {
        check(file.isFile) { "$what file ${file.name} is missing" }
        // The limit is strict. Example: a tray file of exactly 51,200 bytes fails, and because the
        // message rounds down to whole kilobytes, it reports the file as 50 KB.
        check(file.length() < maxBytes) {
            "$what ${file.name} must be under ${maxBytes / KB} KB, it is ${file.length() / KB} KB"
        }
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, only the header is read and no bitmap is allocated; the
        // results land in the out fields of options. A file that cannot be decoded leaves
        // outMimeType null, so the type check fails.
        BitmapFactory.decodeFile(file.path, options)
        check(options.outMimeType == mimeType) { "$what ${file.name} must be $mimeType, it is ${options.outMimeType}" }
        check(options.outWidth == size && options.outHeight == size) {
            "$what ${file.name} must be ${size}x$size, it is ${options.outWidth}x${options.outHeight}"
        }
    }
}
