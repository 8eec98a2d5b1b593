/*
 * Lets the user pick an image, transcode it into a cached working file, cut a region out of it in
 * the editor view, preview the cutout and save it into a sticker pack directory under filesDir.
 * Data flows from the picked Uri into workingFile, through the editor's selection path into
 * cutoutFromPath and getCutout, then into showPreviewFrame and saveSticker, which returns the
 * saved path to the caller. workingFile is the shared state: loading and rotating rewrite it, and
 * cutting reads it. Editing and rotating are ignored until isReadyForEditing reports that the
 * editor is ready and workingFile exists.
 */
package com.solmerel.your.whatsappsticker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.scale

import com.bumptech.glide.Glide
import com.crashlytics.android.Crashlytics
import com.davemorrissey.labs.subscaleview.ImageSource
import com.facebook.spectrum.EncodedImageSink
import com.facebook.spectrum.EncodedImageSource
import com.facebook.spectrum.image.EncodedImageFormat
import com.facebook.spectrum.options.EncodeOptions
import com.facebook.spectrum.options.TranscodeOptions
import com.facebook.spectrum.requirements.EncodeRequirement
import com.facebook.spectrum.requirements.ResizeRequirement
import com.robertlevonyan.components.picker.ItemModel
import com.robertlevonyan.components.picker.PickerDialog

import java.io.File

import kotlinx.android.synthetic.main.activity_studio.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns its result through setResult with STICKER_FILE_PATH and STICKER_POSITION, and is meant
 * to be opened through startForResult under STICKER_CREATE_REQUEST.
 */
class StickerEditorActivity : AppCompatActivity() {
    // region Propeties
    private val pickerDialog by lazy {
        val white = ContextCompat.getColor(this, android.R.color.white)
        val blue = ContextCompat.getColor(this, R.color.colorPrimaryDark)
        // Built lazily because it needs resources and a context, which are not usable until the
        // activity is created. Its first use is in launchImagePicker, called from onCreate.
        PickerDialog.Builder(this)
            .setTitle(R.string.pick_image)
            .setTitleTextSize(resources.getDimension(R.dimen.picker_title_text_size))
            .setItems(
                arrayListOf(
                    ItemModel(Id = 10, textColor = white),
                    ItemModel(Id = 11, textColor = white),
                    ItemModel(Id = 14, textColor = white)
                )
            )
            .create()
    }
    /**
     * Set in onCreate from the intent extra, and later used as the name of the pack directory in
     * saveSticker.
     */
    private lateinit var stickerpackIdentifier: String
    /**
     * The current image being edited. Loading writes it, rotating replaces it through
     * workingFile2, and every cutout is decoded from it.
     */
    private val workingFile by lazy { File("$cacheDir/working.png") }
    private val workingFile2 by lazy { File("$cacheDir/working2.png") }
    /**
     * True only when startForResult got index 0. It makes saveSticker write a square PNG of
     * trayIconSize instead of a WEBP sticker.
     */
    private var isTrayIcon: Boolean = false
    /**
     * Passed to getCutout as the target size and used for the PNG copy that older API levels also
     * get.
     */
    private var stickerSize: Int = 512
    private var trayIconSize: Int = 96
    private var stickerFormat: EncodedImageFormat = EncodedImageFormat.WEBP
    /**
     * Stays -1 when no index was supplied, and is handed back unchanged in the result intent.
     */
    private var position: Int = -1
    /**
     * Rotates 90 degrees and re-encodes as lossless WEBP at quality 100. It is used only on API
     * levels above JELLY_BEAN_MR2.
     */
    private val spectrumRotateOptions by lazy {
        @Suppress("DEPRECATION") TranscodeOptions.Builder(EncodeRequirement(EncodedImageFormat.WEBP, 100, EncodeRequirement.Mode.LOSSLESS))
            .rotate(90, false, false, true).build()
    }
    /**
     * stickerFormat is read only when this lazy value is first built, so later changes to
     * stickerFormat don't affect it. Stickers are encoded lossy at quality 70.
     */
    private val spectrumSaveStickerOptions by lazy {
        EncodeOptions.Builder(EncodeRequirement(stickerFormat, 70, EncodeRequirement.Mode.LOSSY)).build()
    }

    // endregion
    // region entry points
    companion object {
        /**
         * Index 0 marks the tray icon, and a negative index puts no position extra. For example,
         * index 3 gives isTrayIcon false and position 3, while index -1 gives false and a position
         * of -1 when read back.
         */
        fun startForResult(activity: Activity, stickerpackidentifier: String, stickerIndex: Int) {
            val intent = Intent(activity, StickerEditorActivity::class.java)
            intent.putExtra(STICKERPACK_IDENTIFIER_EXTRA, stickerpackidentifier)
            intent.putExtra("isTrayIcon", stickerIndex == 0)
            if (stickerIndex >= 0) {
                intent.putExtra(STICKER_POSITION, stickerIndex)
            }
            activity.startActivityForResult(intent, STICKER_CREATE_REQUEST)
        }
    }

    /**
     * The home arrow goes through onBackPressed, so it closes an open preview before leaving the
     * activity.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    // endregion
    // region lifecycle draws
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // region initialize the view
        setContentView(R.layout.activity_studio)
        isTrayIcon = intent.getBooleanExtra("isTrayIcon", false)
        position = intent.getIntExtra(STICKER_POSITION, -1)
        // The caller must supply this extra, as startForResult always does, because it is assigned
        // to a non-null property.
        stickerpackIdentifier = intent.getStringExtra(STICKERPACK_IDENTIFIER_EXTRA)
        // The picker opens right away, so an image is chosen before any editing can happen.
        launchImagePicker()
        // endregion
        // region setup listeners

        editor.onDrawFinishedListener = {
            cutoutFromPath(it)
            editor.reset()
        }
        // Slides the controls down and the instructions up by 1.5 times their height over 240 ms.
        // onShowControls moves both back to 0.
        editor.onHideControls = {
            controlsWrapper.animate().translationY(controlsWrapper.height * 1.5f).setDuration(240).start()
            instructions.animate().translationY(-instructions.height * 1.5f).setDuration(240).start()
        }
        editor.onShowControls = {
            controlsWrapper.animate().translationY(0f).setDuration(240).start()
            instructions.animate().translationY(0f).setDuration(240).start()
        }

        editorOpenFile.setOnClickListener { launchImagePicker() }
        // An empty Path makes cutoutFromPath decode the whole image instead of a region.
        editorSelectAll.setOnClickListener {
            if (!isReadyForEditing())
                return@setOnClickListener

            cutoutFromPath(Path())
            editor.reset()
        }

        editorRotate.setOnClickListener {
            if (!isReadyForEditing())
                return@setOnClickListener
            
            // The transcode runs on the IO dispatcher, and every view update is switched to Main.
            CoroutineScope(Dispatchers.IO).launch {
                withContext(Dispatchers.Main) { showLoading(R.string.rotating) }
                try {

                    // API levels above JELLY_BEAN_MR2 use the lossless WEBP options, and older
                    // ones re-encode to PNG with the same rotation.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        App.spectrum?.transcode(
                            EncodedImageSource.from(workingFile),
                            EncodedImageSink.from(workingFile2),
                            spectrumRotateOptions,
                            StickerEditorActivity::class.java.name)
                    } else {
                        val options = TranscodeOptions.Builder(EncodeRequirement(EncodedImageFormat.PNG))
                            .rotate(90, false, false, true).build()
                        App.spectrum?.transcode(EncodedImageSource.from(workingFile),
                            EncodedImageSink.from(workingFile2),
                            options,
                            StickerEditorActivity::class.java.name)
                    }
                    // workingFile2 only holds the output until it is copied back, so workingFile
                    // remains the one file later steps read. If the transcode throws, the copy and
                    // the reload are skipped.
                    workingFile2.copyTo(workingFile, true)

                    withContext(Dispatchers.Main) {
                        editor.setImage(ImageSource.uri(workingFile.path))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Runs after both success and a caught exception, so the loading indicator is
                // never left visible.
                withContext(Dispatchers.Main) { hideLoading() }
            }
        }

        // region Selector the selector type
        editorFreehand.isSelected = true

        // Each selector button sets the editor's selector type and marks only itself as selected.
        // Freehand is selected at start.
        editorFreehand.setOnClickListener {
            editor.selectorType = SelectorType.Freehand
            editorCircle.isSelected = false
            editorSquare.isSelected = false
            editorFreehand.isSelected = true
        }

        editorCircle.setOnClickListener {
            editor.selectorType = SelectorType.Circle
            editorCircle.isSelected = true
            editorSquare.isSelected = false
            editorFreehand.isSelected = false
        }

        editorSquare.setOnClickListener {
            editor.selectorType = SelectorType.Square
            editorCircle.isSelected = false
            editorSquare.isSelected = true
            editorFreehand.isSelected = false
        }
        // endregion

        // endregion

        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * For example, path bounds of (100,50)-(300,250) decode the region (90,40)-(310,260), and the
     * path is shifted by (-90,-40) so it starts at (10,10) in the decoded bitmap. An empty path
     * decodes the full image, leaves the path untransformed and passes a scale of 0.
     */
    private fun cutoutFromPath(path: Path) {
        if (!isReadyForEditing()) return
        // For example, an editor scale of 3.5 gives 2.
        val scale = 7f / editor.scale
        val bitmapRegionDecoder = BitmapRegionDecoder.newInstance(workingFile.path, false) // Create a BitmapRegionDecoder in order to crop out our selection
        val bmp: Bitmap
        val bmpScale: Float
        if (path.isEmpty) {
            // Select whole image
            bmp = bitmapRegionDecoder!!.decodeRegion(Rect(0, 0, bitmapRegionDecoder.width, bitmapRegionDecoder.height), BitmapFactory.Options())
            bmpScale = 0f
        } else {
            // Select part of the image
            val pathBounds = RectF(0f, 0f, 0f, 0f)
            path.computeBounds(pathBounds, true)
            // Adds a 10-pixel margin on every side. toInt truncates the fractional part of each
            // bound.
            val bmpRect = Rect(pathBounds.left.toInt() - 10, pathBounds.top.toInt() - 10, pathBounds.right.toInt() + 10, pathBounds.bottom.toInt() + 10)
            // Selections whose bounds can't be decoded are skipped
            bmp = try {
                bitmapRegionDecoder!!.decodeRegion(bmpRect, BitmapFactory.Options())
            } catch (e: IllegalArgumentException) {
                // The decoder is recycled before the early return, and no preview is shown for
                // this selection.
                bitmapRegionDecoder?.recycle()
                return
            }
            val matrix = Matrix()
            matrix.postTranslate(-pathBounds.left + 10, -pathBounds.top + 10)
            path.transform(matrix)
            bmpScale = scale
        }
        // Recycling the decoder does not affect bmp, which was already decoded.
        bitmapRegionDecoder?.recycle()

        showPreviewFrame(getCutout(bmp, path, bmpScale, stickerSize))
    }

    /**
     * Hides the editor and instructions and shows the preview. The save listener is set again on
     * every call, so it always captures the latest cutout.
     */
    private fun showPreviewFrame(cutout: Bitmap) {
        instructions.visibility = View.GONE
        previewFrame.visibility = View.VISIBLE
        editor.visibility = View.GONE
        Glide.with(this).load(cutout).into(preview)
        saveButton.setOnClickListener {
            // On success the activity returns the file path and position and finishes. On failure
            // it shows a toast and stays open.
            saveSticker(cutout) { success, stickerFile ->
                if (!success) {
                    Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show()
                    return@saveSticker
                }
                val intent = Intent()
                intent.putExtra(STICKER_FILE_PATH, stickerFile.path)
                intent.putExtra(STICKER_POSITION, position)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
        resetButton.setOnClickListener {
            hidePreviewFrame()
        }
    }

    private fun hidePreviewFrame() {
        previewFrame.visibility = View.GONE
        instructions.visibility = View.VISIBLE
        editor.visibility = View.VISIBLE
        // Resetting clears the previous selection before editing starts again.
        editor.reset()

    }

    /**
     * The first back press closes an open preview, and only a second one leaves the activity.
     */
    override fun onBackPressed() {
        if (previewFrame.visibility == View.VISIBLE) {
            hidePreviewFrame()
            return
        }
        super.onBackPressed()
    }

    fun showLoading(@StringRes message: Int) {
        loadingIndicator.visibility = View.VISIBLE
        loadingTitle.setText(message)
    }

    fun hideLoading() {
        loadingIndicator.visibility = View.GONE
    }

    // endregion
    // region Logic
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the results so the picker dialog can continue after a permission request it
        // made.
        pickerDialog.onPermissionsResult(requestCode, permissions, grantResults)
    }

    fun launchImagePicker() {
        // The close listener is set again before each show, and it routes the chosen Uri into
        // onImageSelected.
        pickerDialog.setPickerCloseListener { _, uri -> onImageSelected(uri) }
        pickerDialog.show(supportFragmentManager, "pickerDialog")
    }

    fun onImageSelected(uri: Uri) {
        try {
            // Wrapped so that a failure to set these crash-report keys does not stop the image
            // from loading.
            Crashlytics.setBool("isTrayIcon", isTrayIcon)
            Crashlytics.setString("image.path", uri.path)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) { showLoading(R.string.loading_image) }
            try {

                // The picked image is resized with EXACT_OR_SMALLER to a target of 2000 as WEBP on
                // newer API levels, or 1500 as PNG on older ones. Either way it is written to
                // workingFile.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    App.spectrum?.transcode(
                        EncodedImageSource.from(contentResolver.openInputStream(uri)),
                        EncodedImageSink.from(workingFile),
                        TranscodeOptions.Builder(EncodeRequirement(EncodedImageFormat.WEBP))
                            .resize(ResizeRequirement.Mode.EXACT_OR_SMALLER, 2000)
                            .build(),
                        StickerEditorActivity::class.java.name)
                } else {
                    App.spectrum?.transcode(
                        EncodedImageSource.from(contentResolver.openInputStream(uri)),
                        EncodedImageSink.from(workingFile),
                        TranscodeOptions.Builder(EncodeRequirement(EncodedImageFormat.PNG))
                            .resize(ResizeRequirement.Mode.EXACT_OR_SMALLER, 1500)
                            .build(),
                        StickerEditorActivity::class.java.name)
                }

                withContext(Dispatchers.Main) {
                    // The editor reloads from the file path, so it shows exactly what later
                    // cutouts will decode.
                    editor.setImage(ImageSource.uri(workingFile.path))
                }
            } catch (e: Exception) {
                e.printStackTrace()


            }
            withContext(Dispatchers.Main) { hideLoading() }
        }
    }

    /**
     * The file name is the time in whole seconds, so two saves to one pack within the same second
     * share a name. A WEBP sticker on API levels up to JELLY_BEAN_MR2 also gets a PNG copy with
     * the same timestamp, but only the WEBP path is reported.
     */
    fun saveSticker(bitmap: Bitmap, onFinish: (success: Boolean, stickerFile: File) -> Unit) = CoroutineScope(Dispatchers.IO).launch {
        withContext(Dispatchers.Main) { showLoading(R.string.saving_sticker) }
        val stickerDir = File( "${filesDir.path}/${stickerpackIdentifier}")         // Create the pack dir if needed

        if (!stickerDir.isDirectory) {
            // mkdir creates only the last directory, which is enough because filesDir already
            // exists.
            stickerDir.mkdir()
        }

        var stickerFile: File? = null
        var success = false

        try {
            val timestamp = System.currentTimeMillis() / 1000
            if (isTrayIcon) {
                stickerFile = File(stickerDir.path + "/" + timestamp + ".png")
                saveBitmapToFile(stickerFile, bitmap.scale(trayIconSize, trayIconSize), Bitmap.CompressFormat.PNG, 100)
            } else {
                stickerFile = File(stickerDir.path + "/" + timestamp +  ".webp")
                App.spectrum?.encode(bitmap, EncodedImageSink.from(stickerFile), spectrumSaveStickerOptions, StickerEditorActivity::class.java.name)
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    saveBitmapToFile(File(stickerDir.path + "/" + timestamp + ".png"), bitmap.scale(stickerSize, stickerSize), Bitmap.CompressFormat.PNG, 50)
                }
            }
            success = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        withContext(Dispatchers.Main) {
            hideLoading()
            // stickerFile is assigned as the first step of either branch, so it is set even when
            // encoding then fails and success stays false.
            onFinish(success, stickerFile!!)
        }
    }

    /**
     * Stays false until an image has been transcoded into workingFile and the editor has finished
     * loading it.
     */
    fun isReadyForEditing(): Boolean {
        return editor.isReady && workingFile.exists()
    }
    // endregion
}
