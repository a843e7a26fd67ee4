/*
 * Exposes the ads flag as a read-only StateFlow that starts true and changes only when refresh
 * copies in the active Remote Config value.
 */
package com.fenredex.verify.remote

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Remote Config flags the UI observes. Until the first refresh the in-app default applies.
 */
object RemoteFlags {
    private val _adsEnabled = MutableStateFlow(true)
    val adsEnabled: StateFlow<Boolean> = _adsEnabled.asStateFlow()

    /** Publishes the currently active Remote Config values. */
    fun refresh() {
        // Reads only activated values, so fetched values must be activated before this is called.
        _adsEnabled.value = FirebaseRemoteConfig.getInstance().getBoolean("ads_enabled")
    }
}
