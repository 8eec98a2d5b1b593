/*
 * Robolectric tests that drive the whole sticker-making flow. The maker requests an editor, the
 * editor's picker takes an image from the gallery, and selections are drawn with touch gestures.
 * The saved file goes back to the maker, which stores it in the pack. openEditorWithImage builds
 * this state and keeps the maker and its request in fields, so a test can later hand the editor's
 * result back. Output files are checked only through their decoded headers: type, width and
 * height.
 */
package com.solmerel.your.whatsappsticker

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import com.robertlevonyan.components.picker.PickerDialog
import kotlinx.android.synthetic.main.activity_studio.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class StickerEditorActivityTest {
    private lateinit var maker: StickerMakerActivity
    private lateinit var request: Intent
    /**
     * This is a getter, so each read builds the File anew. The tests find the editor's converted
     * image at this path.
     */
    private val workingFile get() = File(app.cacheDir, "working.png")

    @Before
    fun setUp() = resetFileProvider()

    /** Taps the maker's slot, opens the editor it asks for and picks a green image through the picker's gallery item. */
    private fun openEditorWithImage(slot: Int, width: Int, height: Int): StickerEditorActivity {
        storePack("p", stickers = 0)
        maker = openMaker("p").get()
        // The slot index decides what is made: as the two tests show, slot 0 yields a tray icon
        // and slot 1 a sticker.
        maker.findViewById<ViewGroup>(R.id.stickerContainer).getChildAt(slot).findViewById<View>(R.id.stickerSpace).performClick()
        // The editor is started with the exact intent the maker sent, so its result can later be
        // returned against that same request.
        request = shadowOf(maker).nextStartedActivityForResult.intent
        val e = Robolectric.buildActivity(StickerEditorActivity::class.java, request).setup().get()
        idle()
        val picker = e.supportFragmentManager.findFragmentByTag("pickerDialog") as PickerDialog
        assertTrue(picker.dialog!!.isShowing)
        // The picker lists its sources as TextViews, and the one labelled Gallery starts an
        // ACTION_PICK.
        val items = picker.view as ViewGroup
        (0 until items.childCount).map { items.getChildAt(it) as TextView }.first { it.text == "Gallery" }.performClick()
        val pick = shadowOf(e).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        val photo = writeImage(File(app.cacheDir, "photo.png"), width, height, Bitmap.CompressFormat.PNG, Color.GREEN)
        // The picked image comes back as a FileProvider content URI.
        shadowOf(e).receiveResult(pick, RESULT_OK, Intent().setData(FileProvider.getUriForFile(app, app.packageName, photo)))
        waitForImage(e, width)
        return e
    }

    /** Draws the editor as the screen would (its image loads while it draws) until it shows an image this wide. */
    private fun waitForImage(e: StickerEditorActivity, width: Int) = idle {
        e.editor.draw(Canvas(Bitmap.createBitmap(e.editor.width, e.editor.height, Bitmap.Config.ARGB_8888)))
        // The width tells which image is showing. Example: after an 800x600 photo is rotated, the
        // test waits for 600.
        e.editor.isReady && e.editor.sWidth == width
    }

    private fun bounds(file: File) = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.path, this)
    }.let { Triple(it.outMimeType, it.outWidth, it.outHeight) }

    private fun touch(e: StickerEditorActivity, action: Int, x: Float, y: Float) {
        // Both times are zero because only positions matter here. The coordinates are in the
        // editor's own space, so gesture's offsets from its centre land in its middle.
        e.editor.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        idle()
    }

    /** A gesture through the given offsets from the editor's centre. */
    private fun gesture(e: StickerEditorActivity, points: List<Pair<Float, Float>>) {
        val cx = e.editor.width / 2f
        val cy = e.editor.height / 2f
        touch(e, MotionEvent.ACTION_DOWN, cx + points[0].first, cy + points[0].second)
        points.drop(1).forEach { touch(e, MotionEvent.ACTION_MOVE, cx + it.first, cy + it.second) }
        // ACTION_UP repeats the last point, so the gesture ends where its last move was.
        touch(e, MotionEvent.ACTION_UP, cx + points.last().first, cy + points.last().second)
    }

    /** The preview shows a green cut-out, transparent in its corner where the selection is round. */
    private fun assertCutoutShownThenReset(e: StickerEditorActivity, roundSelection: Boolean) {
        assertEquals(View.VISIBLE, e.previewFrame.visibility)
        idle { e.preview.showsColor(Color.GREEN) }
        // Only a round selection is required to leave the top-left pixel transparent; square
        // selections are not checked there.
        if (roundSelection) assertEquals(0, Color.alpha((e.preview.drawable as android.graphics.drawable.BitmapDrawable).bitmap.getPixel(0, 0)))
        e.resetButton.performClick()
        assertEquals(View.VISIBLE, e.editor.visibility)
        assertEquals(View.GONE, e.previewFrame.visibility)
    }

    @Test
    fun makesStickerFromPickedImage() {
        val e = openEditorWithImage(1, 800, 600)
        // The picked PNG is kept as a full-size 800x600 WebP, and rotating it turns it into
        // 600x800.
        assertEquals(Triple("image/webp", 800, 600), bounds(workingFile))
        e.editorRotate.performClick()
        waitForImage(e, 600)
        assertEquals(Triple("image/webp", 600, 800), bounds(workingFile))

        // Four points along a straight 45-pixel line enclose nothing, so no preview opens.
        gesture(e, (0..3).map { it * 15f to 0f })
        assertEquals(View.GONE, e.previewFrame.visibility)

        // Seventeen points around a circle of radius 60, with the last point equal to the first,
        // make a closed freehand selection.
        gesture(e, (0..16).map { 60 * cos(it * Math.PI / 8).toFloat() to 60 * sin(it * Math.PI / 8).toFloat() })
        assertCutoutShownThenReset(e, true)
        e.editorCircle.performClick()
        // In circle mode, a drag of about 7 pixels makes no selection.
        gesture(e, listOf(0f to 0f, 5f to 5f))
        assertEquals(View.GONE, e.previewFrame.visibility)
        // The same mode with a diagonal drag of about 141 pixels does make one.
        gesture(e, listOf(-50f to -50f, 0f to 0f, 50f to 50f))
        assertCutoutShownThenReset(e, true)
        e.editorSquare.performClick()
        gesture(e, listOf(-50f to -50f, 0f to 0f, 50f to 50f))
        assertCutoutShownThenReset(e, false)
        // Select all shows the preview at once, with no gesture needed.
        e.editorSelectAll.performClick()
        assertEquals(View.VISIBLE, e.previewFrame.visibility)

        e.saveButton.performClick()
        idle { e.isFinishing }
        val result = shadowOf(e).resultIntent
        val sticker = File(result.getStringExtra(STICKER_FILE_PATH)!!)
        // The sticker is written into the pack's own folder, filesDir/p, as a 512x512 WebP.
        assertEquals(File(app.filesDir, "p"), sticker.parentFile)
        assertEquals(Triple("image/webp", 512, 512), bounds(sticker))
        // Handing the result to the maker stores the file name. Slot 1 maps to stickers[0], and
        // that slot then shows its delete button.
        shadowOf(maker).receiveResult(request, RESULT_OK, result)
        idle()
        assertEquals(sticker.name, storedPacks()[0].stickers[0].imageFileName)
        assertEquals(View.VISIBLE, maker.findViewById<ViewGroup>(R.id.stickerContainer).getChildAt(1)
            .findViewById<View>(R.id.deleteButton).visibility)
    }

    @Test
    fun makesTrayIconFromPickedImage() {
        val e = openEditorWithImage(0, 300, 200)
        e.editorSelectAll.performClick()
        e.saveButton.performClick()
        idle { e.isFinishing }
        val result = shadowOf(e).resultIntent
        val tray = File(result.getStringExtra(STICKER_FILE_PATH)!!)
        // Even from a 300x200 image, the tray icon comes out as a 96x96 PNG, which is the size and
        // type the validator requires.
        assertEquals(Triple("image/png", 96, 96), bounds(tray))
        shadowOf(maker).receiveResult(request, RESULT_OK, result)
        idle()
        assertEquals(tray.name, storedPacks()[0].trayImageFile)
    }
}
