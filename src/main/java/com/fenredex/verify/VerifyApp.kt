package com.fenredex.verify

import android.app.Application
import androidx.work.Configuration
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import com.google.android.gms.ads.MobileAds
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings
import com.fenredex.verify.ads.InterstitialHolder
import com.fenredex.verify.remote.RemoteFlags
import com.fenredex.verify.worker.DeviceHealthWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * VerifyApp
 *
 * Single Application-level entry point. Initialises all third-party SDKs once.
 */
class VerifyApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()

        // Firebase is initialised before FirebaseRemoteConfig.getInstance() is called below.
        FirebaseApp.initializeApp(this)
        MobileAds.initialize(this)

        // Preload the first interstitial so it's ready when needed.
        InterstitialHolder.preload(this)

        // Firebase Remote Config. Fetch async; defaults apply until a fetch succeeds.
        val rc = FirebaseRemoteConfig.getInstance()
        // Fetches made within 3600 seconds of the last one reuse the cached values.
        rc.setConfigSettingsAsync(
            remoteConfigSettings { minimumFetchIntervalInSeconds = 3600L }
        )
        rc.setDefaultsAsync(
            mapOf(
                "ads_enabled" to true
            )
        )
        // A failed fetch is swallowed by runCatching, so the defaults stay active. RemoteFlags
        // refreshes on Main only after activation succeeds.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { rc.fetchAndActivate().await() }
                .onSuccess { withContext(Dispatchers.Main) { RemoteFlags.refresh() } }
        }

        // One device health check per app start, reported in a notification.
        WorkManager.getInstance(this).enqueueUniqueWork(
            "device_health",
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<DeviceHealthWorker>()
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()
        )
    }
}
