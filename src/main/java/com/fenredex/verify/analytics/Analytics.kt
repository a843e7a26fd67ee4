/*
 * Records ad impressions as info log lines under the Analytics tag, which tests count through the
 * log.
 */
package com.fenredex.verify.analytics

import android.util.Log

/**
 * App events. No analytics SDK is bundled, so each event and its placement go to the log.
 */
object Analytics {
    fun logAdImpression(placement: String) {
        Log.i("Analytics", "ad_impression placement=$placement")
    }
}
