// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members this app
// calls. No ad network is reached; a load reports loaded and an interstitial's show ends in
// dismissal, so the app's own ad code runs.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView

object MobileAds {
    @JvmStatic
    fun initialize(context: Context) {}
}

internal val mainHandler = Handler(Looper.getMainLooper())

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}

/** A banner placeholder: a plain labelled strip of the ad size. */
class AdView(context: Context) : TextView(context) {
    private var adSize = AdSize.BANNER
    var adUnitId: String = ""
    var adListener: AdListener? = null

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    /**
     * The request and adUnitId are ignored here. The real AdView throws IllegalStateException when
     * loadAd is called before the ad size and ad unit ID are set.
     */
    fun loadAd(request: AdRequest) {
        text = "Ad"
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.DKGRAY)
        height = (adSize.height * resources.displayMetrics.density).toInt()
        mainHandler.post { adListener?.onAdLoaded() }
    }

    /** Releases the banner: a load still pending no longer reaches the listener. */
    fun destroy() {
        adListener = null
    }
}
