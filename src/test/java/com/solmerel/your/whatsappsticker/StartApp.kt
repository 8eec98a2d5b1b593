/*
 * Runs as a test so that Robolectric can build the real launcher screen without a device. texts
 * walks the view tree depth first and collects the text of every TextView, so each list row prints
 * as its texts joined by bars. After printing, the whole window is drawn into a bitmap at its
 * laid-out size and saved as a PNG.
 */
package com.solmerel.your.whatsappsticker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start command of the README (the default test run skips it): starts the launcher activity
 * through App, prints what the main screen's list shows and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    /**
     * TextView is tested before ViewGroup, so buttons and other TextView subclasses are read as
     * text. Any other view contributes nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        println("Main screen list:")
        // Only the children currently attached to the list are printed, which means the rows that
        // are laid out, not every item of the adapter.
        val list = activity.stickerpacksContainer
        (0 until list.childCount).forEach { println("  " + texts(list.getChildAt(it)).joinToString(" | ")) }
        (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.let { println("Dialog: " + it.message()) }
        // The window has its laid-out size here because setup has already run and the test waited
        // afterwards.
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory of the test process, and opening the
        // stream throws if no target folder exists there.
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/main-screen.png")
    }
}
