/*
 * Small helpers used across screens: an ad request, a check for whether an app is installed, and a
 * share intent that recommends this app. isPackageInstalled treats a failed lookup as "not
 * installed". shareApp puts this app's package name into the message and always shows a chooser.
 */
package com.solmerel.your.whatsappsticker

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.google.android.gms.ads.AdRequest

object Utils {
    fun getAdRequest(): AdRequest = AdRequest()

    @Suppress("DEPRECATION")
    fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean = try {
        packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

/** Recommends the app from the menu or the what's-new dialog. */
fun shareApp(context: Context) {
    val intent = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_app_message, context.packageName))
    context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_app_title)))
}

/** Recommends the app after the user shared a sticker pack; same text as shareApp. */
fun shareAppAfterStickerPackShare(context: Context) {
    shareApp(context)
}
