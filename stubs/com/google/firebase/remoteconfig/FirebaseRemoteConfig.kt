// Stand-in for Firebase Remote Config, which no registry here serves: only the members this app
// calls. There is no server: fetchAndActivate activates the defaults it was given, and reads see
// the active value, else the default.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfigSettings(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds: Long = 43200L
        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}

fun remoteConfigSettings(init: FirebaseRemoteConfigSettings.Builder.() -> Unit): FirebaseRemoteConfigSettings =
    FirebaseRemoteConfigSettings.Builder().apply(init).build()

class FirebaseRemoteConfig private constructor() {
    private val defaults = mutableMapOf<String, Any>()
    private val active = mutableMapOf<String, Any>()

    /** With no server there is nothing to throttle, so the fetch interval has no effect. */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> = Tasks.forResult(null)

    @Synchronized
    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void?> {
        this.defaults.clear()
        this.defaults.putAll(defaults)
        return Tasks.forResult(null)
    }

    /** Activates the defaults; true when that changed the active values. */
    @Synchronized
    fun fetchAndActivate(): Task<Boolean> {
        val changed = active != defaults
        active.clear()
        active.putAll(defaults)
        return Tasks.forResult(changed)
    }

    // Only "true" in any case, or "1", reads as true here. The real client also accepts t, yes, y
    // and on, case-insensitively.
    @Synchronized
    fun getBoolean(key: String): Boolean = when (val value = active[key] ?: defaults[key]) {
        is Boolean -> value
        is String -> value.equals("true", ignoreCase = true) || value == "1"
        else -> false
    }

    companion object {
        private val shared by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = shared
    }
}
