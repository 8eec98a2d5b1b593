// Stand-in for Facebook Spectrum's encode and resize requirements.
package com.facebook.spectrum.requirements

import com.facebook.spectrum.image.EncodedImageFormat

class EncodeRequirement @JvmOverloads constructor(
    val format: EncodedImageFormat, val quality: Int = 100, val mode: Mode = Mode.LOSSY
) {
    /**
     * Spectrum also has an ANY mode, which is missing here.
     */
    enum class Mode { LOSSLESS, LOSSY }
}

class ResizeRequirement {
    enum class Mode { EXACT_OR_SMALLER }
}
