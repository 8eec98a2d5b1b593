// Stand-in for Facebook Spectrum's image formats.
package com.facebook.spectrum.image

/**
 * Only WebP and PNG exist here, while Spectrum's own format list also includes JPEG and others.
 */
enum class EncodedImageFormat { WEBP, PNG }
