// Stand-in for Robert Levonyan's Material Picker Dialog: a plain list to take a photo or pick an image.
package com.robertlevonyan.components.picker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import java.io.File

/** [Id]: 10 camera, 11 gallery, 14 files. */
data class ItemModel(val Id: Int, val textColor: Int)

class PickerDialog : DialogFragment() {
    private var titleRes = 0
    private var titleSize = 0f
    private var items = ArrayList<ItemModel>()
    private var listener: ((Int, Uri) -> Unit)? = null
    private var pendingItem = -1
    private var cameraUri: Uri? = null

    @Suppress("UNUSED_PARAMETER")
    class Builder(activity: AppCompatActivity) {
        private val dialog = PickerDialog()
        fun setTitle(@StringRes resId: Int): Builder = apply { dialog.titleRes = resId }
        fun setTitleTextSize(px: Float): Builder = apply { dialog.titleSize = px }
        fun setItems(list: ArrayList<ItemModel>): Builder = apply { dialog.items = list }
        fun create(): PickerDialog = dialog
    }

    fun setPickerCloseListener(listener: (type: Int, uri: Uri) -> Unit) { this.listener = listener }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val ctx = requireContext()
        val pad = (16 * resources.displayMetrics.density).toInt()
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF303030.toInt())
            setPadding(pad, pad, pad, pad)
        }
        layout.addView(TextView(ctx).apply {
            if (titleRes != 0) setText(titleRes)
            if (titleSize > 0f) setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize)
            setTextColor(Color.WHITE)
            setPadding(0, 0, 0, pad)
        })
        for (item in items) layout.addView(TextView(ctx).apply {
            text = when (item.Id) { CAMERA -> "Camera"; GALLERY -> "Gallery"; FILES -> "Files"; else -> "Item ${item.Id}" }
            setTextColor(item.textColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            setPadding(0, pad / 2, 0, pad / 2)
            isClickable = true
            setOnClickListener { pick(item.Id) }
        })
        return layout
    }

    private fun pick(id: Int) {
        if (!isAdded) return
        val activity = requireActivity()
        when (id) {
            CAMERA -> {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    pendingItem = id
                    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), REQUEST_PERMISSIONS)
                    return
                }
                val uri = FileProvider.getUriForFile(activity, activity.packageName, File(activity.cacheDir, "picker_camera.jpg"))
                cameraUri = uri
                startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), id)
            }
            GALLERY -> startActivityForResult(Intent(Intent.ACTION_PICK).setType("image/*"), id)
            FILES -> startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE), id)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        val uri = (if (requestCode == CAMERA) cameraUri else data?.data) ?: return
        listener?.invoke(requestCode, uri)
        dismiss()
    }

    fun onPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_PERMISSIONS || pendingItem < 0) return
        val item = pendingItem
        pendingItem = -1
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) pick(item)
    }

    private companion object {
        const val CAMERA = 10
        const val GALLERY = 11
        const val FILES = 14
        const val REQUEST_PERMISSIONS = 0x70
    }
}
