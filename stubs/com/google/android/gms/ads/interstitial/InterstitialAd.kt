// Stand-in for the Google Mobile Ads SDK's interstitials (see ../MobileAds.kt): a load reports
// loaded, and show ends in dismissal.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.mainHandler

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

open class InterstitialAd internal constructor(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    /**
     * The activity is ignored and nothing shows. The real ad opens full-screen and reports
     * dismissal only once closed.
     */
    fun show(activity: Activity) {
        mainHandler.post { fullScreenContentCallback?.onAdDismissedFullScreenContent() }
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            mainHandler.post { callback.onAdLoaded(InterstitialAd(adUnitId)) }
        }
    }
}
