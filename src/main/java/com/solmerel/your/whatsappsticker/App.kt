/*
 * Initialises Hawk key-value storage and one shared Spectrum instance per process, so later code
 * can use both.
 */
package com.solmerel.your.whatsappsticker

import android.app.Application
import com.facebook.spectrum.Spectrum
import com.orhanobut.hawk.Hawk

class App : Application() {

    companion object {
        var spectrum: Spectrum? = null
    }

    override fun onCreate() {
        super.onCreate()
        Hawk.init(this).build()
        spectrum = Spectrum()
    }
}
