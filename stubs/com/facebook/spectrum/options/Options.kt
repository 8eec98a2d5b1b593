// Stand-in for Facebook Spectrum's transcode and encode options.
package com.facebook.spectrum.options

import com.facebook.spectrum.requirements.EncodeRequirement
import com.facebook.spectrum.requirements.ResizeRequirement

class TranscodeOptions private constructor(
    val encode: EncodeRequirement, val rotation: Int,
    val flipHorizontally: Boolean, val flipVertically: Boolean, val maxSide: Int?
) {
    class Builder(private val encode: EncodeRequirement) {
        private var rotation = 0
        private var flipH = false
        private var flipV = false
        private var maxSide: Int? = null

        /**
         * forceUpOrientation is ignored here, while Spectrum uses it to apply the image's EXIF
         * orientation to the pixels.
         */
        fun rotate(degrees: Int, flipHorizontally: Boolean, flipVertically: Boolean, forceUpOrientation: Boolean): Builder =
            apply { rotation = degrees; flipH = flipHorizontally; flipV = flipVertically }

        /** Only EXACT_OR_SMALLER exists: the longer side ends at most [maxSide], never scaled up. */
        fun resize(mode: ResizeRequirement.Mode, maxSide: Int): Builder = apply { this.maxSide = maxSide }

        fun build(): TranscodeOptions = TranscodeOptions(encode, rotation, flipH, flipV, maxSide)
    }
}

class EncodeOptions private constructor(val encode: EncodeRequirement) {
    class Builder(private val encode: EncodeRequirement) {
        fun build(): EncodeOptions = EncodeOptions(encode)
    }
}
