// Stand-in for Facebook Spectrum: transcodes and encodes with android.graphics instead of native code.
package com.facebook.spectrum

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import com.facebook.spectrum.image.EncodedImageFormat
import com.facebook.spectrum.options.EncodeOptions
import com.facebook.spectrum.options.TranscodeOptions
import com.facebook.spectrum.requirements.EncodeRequirement
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlin.math.roundToInt

class EncodedImageSource private constructor(internal val open: () -> InputStream) {
    companion object {
        @JvmStatic fun from(file: File) = EncodedImageSource { file.inputStream() }
        @JvmStatic fun from(inputStream: InputStream?) =
            EncodedImageSource { inputStream ?: throw IOException("No input stream to read") }
    }
}

class EncodedImageSink private constructor(internal val file: File) {
    companion object {
        @JvmStatic fun from(file: File) = EncodedImageSink(file)
    }
}

class Spectrum {
    /**
     * Returns nothing and reports failure with IOException, whereas Spectrum's own transcode
     * returns a SpectrumResult and throws SpectrumException; callerContext is ignored.
     */
    fun transcode(source: EncodedImageSource, sink: EncodedImageSink, options: TranscodeOptions, callerContext: Any?) {
        var bitmap: Bitmap = source.open().use { BitmapFactory.decodeStream(it) }
            ?: throw IOException("Cannot decode the image")
        val longer = maxOf(bitmap.width, bitmap.height)
        val maxSide = options.maxSide
        if (maxSide != null && maxSide > 0 && longer > maxSide) {
            val f = maxSide.toFloat() / longer
            bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * f).roundToInt().coerceAtLeast(1),
                (bitmap.height * f).roundToInt().coerceAtLeast(1), true)
        }
        val matrix = Matrix()
        if (options.flipHorizontally || options.flipVertically)
            matrix.postScale(if (options.flipHorizontally) -1f else 1f, if (options.flipVertically) -1f else 1f)
        if (options.rotation % 360 != 0) matrix.postRotate(options.rotation.toFloat())
        if (!matrix.isIdentity)
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        write(bitmap, sink, options.encode)
    }

    fun encode(bitmap: Bitmap, sink: EncodedImageSink, options: EncodeOptions, callerContext: Any?) =
        write(bitmap, sink, options.encode)

    private fun write(bitmap: Bitmap, sink: EncodedImageSink, req: EncodeRequirement) {
        val format = when {
            req.format == EncodedImageFormat.PNG -> Bitmap.CompressFormat.PNG
            req.mode == EncodeRequirement.Mode.LOSSLESS -> Bitmap.CompressFormat.WEBP_LOSSLESS
            else -> Bitmap.CompressFormat.WEBP_LOSSY
        }
        sink.file.outputStream().use {
            if (!bitmap.compress(format, req.quality, it)) throw IOException("Cannot encode the image")
        }
    }
}
