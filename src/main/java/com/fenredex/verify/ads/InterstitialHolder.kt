/*
 * Keeps one loaded interstitial in process-wide state shared by preload and showIfReady. preload
 * starts a request only when no ad is held and none is in flight, and the load callback either
 * stores the ad or leaves the slot empty, clearing the in-flight flag both ways. showIfReady takes
 * the held ad, clears the slot, shows it and calls preload again once it is dismissed or fails to
 * show; with no ad held it starts a load and shows nothing.
 */
package com.fenredex.verify.ads

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.fenredex.verify.analytics.Analytics

/**
 * Preloads interstitials so they're ready when needed.
 */
object InterstitialHolder {

    // Interstitial ad unit.
    private const val AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000"

    @Volatile
    private var interstitialAd: InterstitialAd? = null
    @Volatile
    private var isLoading = false

    fun preload(context: Context) {
        // Returns early while an ad is held or a request is pending, so repeated calls do not
        // stack loads.
        if (interstitialAd != null || isLoading) return
        isLoading = true
        val ctx = context.applicationContext
        InterstitialAd.load(
            ctx,
            AD_UNIT_ID,
            AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    Log.d("InterstitialHolder", "Interstitial loaded")
                    interstitialAd = ad
                    isLoading = false
                }
                override fun onAdFailedToLoad(error: LoadAdError) {
                    Log.w("InterstitialHolder", "Interstitial failed: ${error.code} ${error.message}")
                    // After a failure the slot stays empty, so the next preload or showIfReady
                    // call tries again.
                    interstitialAd = null
                    isLoading = false
                }
            }
        )
    }

    /**
     * Shows the preloaded interstitial if one is ready; otherwise starts
     * loading one. Preloads the next after it is dismissed or fails to show.
     */
    fun showIfReady(activity: Activity) {
        val ad = interstitialAd
        if (ad == null) {
            preload(activity.applicationContext)
            return
        }
        // Clearing the slot before showing means this ad is not handed out twice.
        interstitialAd = null  // consume it

        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // The impression is logged on dismissal, so a failed show logs nothing.
                Analytics.logAdImpression("root_detector_interstitial")
                preload(activity.applicationContext)  // preload next
            }
            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                Log.w("InterstitialHolder", "Failed to show interstitial: ${error.message}")
                preload(activity.applicationContext)
            }
        }
        ad.show(activity)
    }
}
