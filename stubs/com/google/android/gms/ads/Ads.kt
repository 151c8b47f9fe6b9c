// Stand-in for Google Mobile Ads, an ad service that is not reached here: the members that the app
// calls, loading and showing no ad.
package com.google.android.gms.ads

import android.content.Context

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

abstract class AdListener {
    open fun onAdClosed() {}
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null

    /**
     * Loads nothing here, unlike the real InterstitialAd.
     */
    fun loadAd(request: AdRequest) {}
}
