package com.fenredex.verify.ads

import android.content.Context
import android.util.Log
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

/**
 * Banner ad composable. Stretches to the full width by default and calls
 * [onLoaded] once an ad has been loaded.
 */
@Composable
fun AdBanner(
    adUnitId: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    onLoaded: (() -> Unit)? = null,
) {
    // The factory is rebuilt only when the ad unit or the callback changes.
    val factory = remember(adUnitId, onLoaded) {
        { ctx: Context ->
            AdView(ctx).also { av ->
                av.setAdSize(AdSize.BANNER)
                // The ad size and unit ID are set before loadAd, which reads them.
                av.adUnitId = adUnitId
                av.adListener = object : AdListener() {
                    // This can fire again each time the banner loads a new ad.
                    override fun onAdLoaded()    { onLoaded?.invoke() }
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        // A failure is only logged and not retried, so the view stays empty.
                        Log.w("AdBanner", "Banner failed: ${error.code} ${error.message}")
                    }
                }
                // Each created AdView sends one request of its own.
                av.loadAd(AdRequest.Builder().build())
            }
        }
    }

    AndroidView(
        modifier = modifier,
        factory = factory,
        onRelease = { it.destroy() },
    )
}
