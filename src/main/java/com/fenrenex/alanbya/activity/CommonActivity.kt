/*
 * Base class of the screens: each instance lazily makes its own SettingsService and a TrackService
 * bound to the application context, and its helpers set the title and start a screen with extras.
 */
package com.fenrenex.alanbya.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.fenrenex.alanbya.service.SettingsService
import com.fenrenex.alanbya.service.TrackService
import com.google.android.gms.ads.InterstitialAd

/** The base of the app's screens: its services, and the interstitial ad that they share. */
open class CommonActivity : AppCompatActivity() {

    val settingsService by lazy { SettingsService() }
    val trackService by lazy { TrackService(applicationContext) }

    /** Taken by the toolbar when it is set as the action bar. */
    fun setToolbarTitle(title: String) {
        this.title = title
    }

    fun startActivity(activity: Class<*>, extras: Bundle) {
        startActivity(Intent(this, activity).putExtras(extras))
    }

    companion object {
        /**
         * One ad shared by every screen; reading it before anything assigns it throws.
         */
        lateinit var mInterstitialAd: InterstitialAd
    }
}
