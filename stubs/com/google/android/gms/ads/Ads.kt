// Stand-in for Google Mobile Ads (not served here): no ad is ever requested, loaded or shown.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

object MobileAds {
    @JvmStatic fun initialize(context: Context, appId: String) {}
}

class AdRequest

/** A plain banner area for layout XML, labelled "Ad" once an ad is asked for. */
class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun loadAd(request: AdRequest) {
        if (childCount > 0) return
        addView(TextView(context).apply { text = "Ad"; gravity = Gravity.CENTER },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    /** False, as no ad is ever loaded, unless a test sets it. */
    var isLoaded = false

    fun loadAd(request: AdRequest) {}
    /**
     * Shows nothing even when isLoaded is set, whereas the real interstitial opens a full-screen
     * ad.
     */
    fun show() {}
}
