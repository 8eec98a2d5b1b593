/*
 * Asks each installed WhatsApp variant whether it already holds the pack with the given identifier
 * from this app's sticker authority. The query goes to an authority built from that variant's
 * package name. Variants that are not installed are skipped, and the answer is true as soon as one
 * variant says yes.
 */
package com.solmerel.your.whatsappsticker.whatsapp

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import com.solmerel.your.whatsappsticker.Utils

/** Asks installed WhatsApp clients whether they already added a pack of this app. */
object WhitelistCheck {
    private const val STICKER_AUTHORITY = "com.solmerel.your.whatsappsticker.stickercontentprovider"
    private val WHATSAPP_PACKAGES = listOf("com.whatsapp", "com.whatsapp.w4b")

    fun isWhitelisted(context: Context, identifier: String): Boolean = WHATSAPP_PACKAGES.any {
        // Installation is checked first, so no query goes to the authority of an absent app.
        Utils.isPackageInstalled(it, context.packageManager) && isWhitelistedIn(context, it, identifier)
    }

    private fun isWhitelistedIn(context: Context, whatsappPackage: String, identifier: String): Boolean {
        val uri = Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority("$whatsappPackage.provider.sticker_whitelist_check")
            .appendPath("is_whitelisted")
            .appendQueryParameter("authority", STICKER_AUTHORITY)
            .appendQueryParameter("identifier", identifier)
            .build()
        // A missing provider, a null cursor or any failure counts as not whitelisted.
        return try {
            context.contentResolver.query(uri, null, null, null, null)?.use {
                // A result of 1 in the first row means the pack is whitelisted; an empty cursor or
                // any other value means it is not.
                it.moveToFirst() && it.getInt(it.getColumnIndexOrThrow("result")) == 1
            } ?: false
        } catch (e: Exception) {
            false
        }
    }
}
