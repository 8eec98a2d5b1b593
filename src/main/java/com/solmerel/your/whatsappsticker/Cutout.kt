/*
 * Turns a selection drawn over a bitmap into a square sticker image, and writes bitmaps to files.
 * getCutout clips the bitmap to the path on a transparent copy of the same size and strokes a
 * white outline along the path. It then narrows the source rectangle to the path bounds and scales
 * that rectangle into the centre of the square. saveBitmapToFile compresses a bitmap in whatever
 * format and quality the caller passes.
 */
package com.solmerel.your.whatsappsticker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import java.io.File
import java.io.FileOutputStream

/**
 * Cuts the selection out of bitmap and fits it, centred and keeping its aspect, into a transparent
 * stickerSize x stickerSize square. path is in bitmap coordinates; an empty path takes the whole
 * bitmap. scale is the width in bitmap pixels of the white outline drawn along the path.
 */
fun getCutout(bitmap: Bitmap, path: Path, scale: Float, stickerSize: Int): Bitmap {
    val source: Bitmap
    val bounds = Rect(0, 0, bitmap.width, bitmap.height)
    if (path.isEmpty) {
        source = bitmap
    } else {
        source = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(source)
        // The clip is dropped before the outline is drawn, so the outer half of the stroke lands
        // outside the selection instead of being cut away.
        canvas.save()
        canvas.clipPath(path)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        canvas.restore()
        val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = Color.WHITE
            strokeWidth = scale
        }
        canvas.drawPath(path, outline)
        // The cut-out spans the path bounds plus half the outline, kept inside the bitmap.
        val pathBounds = RectF()
        path.computeBounds(pathBounds, true)
        pathBounds.inset(-scale / 2, -scale / 2)
        val cut = Rect()
        pathBounds.roundOut(cut)
        // When the rectangles do not overlap, intersect returns false and leaves cut unchanged, so
        // bounds stays the whole bitmap.
        if (cut.intersect(bounds)) bounds.set(cut)
    }

    // The larger side sets the scale, so the whole cut-out fits. The 1 in maxOf avoids a division
    // by zero for empty bounds. Example: bounds of 300x200 with stickerSize 512 give fit 1.707 and
    // a 512x341.3 target running from y 85.3 to 426.7.
    val fit = stickerSize.toFloat() / maxOf(bounds.width(), bounds.height(), 1)
    val width = bounds.width() * fit
    val height = bounds.height() * fit
    val target = RectF(
        (stickerSize - width) / 2, (stickerSize - height) / 2,
        (stickerSize + width) / 2, (stickerSize + height) / 2
    )
    val result = Bitmap.createBitmap(stickerSize, stickerSize, Bitmap.Config.ARGB_8888)
    Canvas(result).drawBitmap(source, bounds, target, Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG))
    return result
}

fun saveBitmapToFile(file: File, bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int) {
    // use closes the stream even when compress throws.
    FileOutputStream(file).use { bitmap.compress(format, quality, it) }
}
