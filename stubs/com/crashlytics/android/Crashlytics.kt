// Stand-in for Crashlytics (not served here): crash-report keys are dropped.
package com.crashlytics.android

object Crashlytics {
    @JvmStatic fun setBool(key: String, value: Boolean) {}
    @JvmStatic fun setString(key: String, value: String?) {}
}
