/*
 * Exercises the root checks through the Detector screen, the interstitial shown when that screen
 * opens, the background worker's notifications, and RootUtil.runRootChecks called directly.
 * install puts fake packages into the shadow package manager, and check runs the full suspend list
 * and picks one result by label, so every check runs for each assertion. install and setAdsEnabled
 * are file-level so that other test classes in the package can use them.
 */
package com.fenredex.verify

import android.app.Application
import android.app.NotificationManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.TestListenableWorkerBuilder
import com.fenredex.verify.ads.InterstitialHolder
import com.fenredex.verify.remote.RemoteFlags
import com.fenredex.verify.worker.DeviceHealthWorker
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog

/**
 * Adds a package whose application metadata and requested permissions the checks can read; both
 * stay null unless they are given.
 */
internal fun install(app: Application, pkg: String, meta: Bundle? = null, permissions: Array<String>? = null) =
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; metaData = meta }
        requestedPermissions = permissions
    })

/**
 * Sets the in-app default for ads_enabled, starts a fetch and activation, and publishes through
 * refresh; neither task is awaited, so refresh publishes whatever value is active at that moment.
 */
internal fun setAdsEnabled(enabled: Boolean) {
    FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("ads_enabled" to enabled))
    FirebaseRemoteConfig.getInstance().fetchAndActivate()
    RemoteFlags.refresh()
}

/**
 * The log keeps growing during a test, so callers compare the counts before and after an action.
 */
private fun impressions() = ShadowLog.getLogsForTag("Analytics").count { it.msg.contains("root_detector_interstitial") }

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h4000dp-mdpi")
class RootChecksTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)

    /**
     * Runs the suspend check list on a blocking coroutine; single fails if the label is missing or
     * appears more than once.
     */
    private fun check(label: String) = runBlocking { RootUtil.runRootChecks(app) }.single { it.label == label }

    @Test
    fun detectorShowsTheChecksAndRunsThemAgain() {
        // A package name the checks look for, test-keys in the tags and allowed mock locations
        // together give several detections.
        install(app, "com.topjohnwu.magisk")
        ShadowBuild.setTags("release-keys,test-keys")
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION, 1)
        rule.onNodeWithContentDescription("Detector").performClick()
        // Running the checks again picks up the package and settings changed after the activity
        // started.
        rule.onNodeWithText("Run checks again").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("com.topjohnwu.magisk").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Build.TAGS = \"release-keys,test-keys\"").assertExists()
        rule.onNodeWithText("Mock locations enabled").assertExists()
        val checks = runBlocking { RootUtil.runRootChecks(app) }
        // The list has 16 entries, and the summary line counts the detected ones, for example "3
        // of 16 checks detected".
        assertEquals(16, checks.size)
        rule.onNodeWithText("${checks.count { it.detected }} of 16 checks detected").assertExists()
    }

    @Test
    fun openingDetectorShowsTheInterstitialOnceWhenAdsAreOn() {
        // Idling first lets earlier ad work settle, so before is a clean baseline.
        shadowOf(Looper.getMainLooper()).idle()
        val before = impressions()
        rule.onNodeWithContentDescription("Detector").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Opening the detector shows the interstitial exactly once, which logs one impression.
        assertEquals(before + 1, impressions())
        // The dismissal preloaded the next ad.
        rule.runOnUiThread { InterstitialHolder.showIfReady(rule.activity) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before + 2, impressions())

        // With the flag off, going home and opening the detector again must log no new impression.
        rule.runOnUiThread { setAdsEnabled(false) }
        rule.onNodeWithContentDescription("Home").performClick()
        rule.onNodeWithContentDescription("Detector").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before + 2, impressions())
        rule.runOnUiThread { setAdsEnabled(true) }
    }

    @Test
    fun workerReportsTheCountOfDetectedChecks() = runBlocking {
        val worker = TestListenableWorkerBuilder<DeviceHealthWorker>(app).build()
        // Foreground info is checked before any work runs: id 1001, a progress text and the
        // ongoing flag, which keeps the notification from being swiped away while the check runs.
        val loading = worker.getForegroundInfo()
        assertEquals(1001, loading.notificationId)
        assertEquals("Checking device integrity...", loading.notification.extras.getString("android.text"))
        assertTrue(loading.notification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)

        install(app, "com.topjohnwu.magisk")
        // The expected count comes from running the checks here, so the text still matches
        // whatever the host environment adds.
        val detected = RootUtil.runRootChecks(app).count { it.detected }
        worker.doWork()
        // The result reuses id 1001, so the same notification now carries the alert.
        val posted = notification()
        assertEquals("Security Alert", posted.extras.getString("android.title"))
        assertEquals(
            "Mantle Verify detected $detected potential security issues.",
            posted.extras.getString("android.text"),
        )
        // With nothing detected the report is the healthy one; the host may itself have su on PATH.
        shadowOf(app.packageManager).deletePackage("com.topjohnwu.magisk")
        if (RootUtil.runRootChecks(app).none { it.detected }) {
            worker.doWork()
            val healthy = notification()
            assertEquals("Mantle Verify", healthy.extras.getString("android.title"))
            assertEquals(
                "Mantle Verify checks passed. Your device environment is healthy.",
                healthy.extras.getString("android.text"),
            )
        }
    }

    @Test
    fun packageChecksNameWhatIsInstalled() {
        assertFalse(check("Root management apps").detected)
        install(app, "me.weishu.kernelsu")
        install(app, "org.lsposed.manager")
        // Xposed modules are recognised by metadata: xposedmodule set to true or any
        // xposedminversion counts, while xposedmodule set to false does not.
        install(app, "org.example.module", Bundle().apply { putBoolean("xposedmodule", true) })
        install(app, "org.example.legacy", Bundle().apply { putInt("xposedminversion", 54) })
        install(app, "org.example.plain", Bundle().apply { putBoolean("xposedmodule", false) })
        install(app, "rikka.sui")
        install(app, "org.example.spoof", permissions = arrayOf("android.permission.FAKE_PACKAGE_SIGNATURE"))
        assertEquals("me.weishu.kernelsu", check("Root management apps").detail)
        // Module order is not fixed, so the names after "Modules:" are sorted before the
        // comparison.
        assertEquals(
            "Managers: org.lsposed.manager | Modules: org.example.legacy, org.example.module",
            check("Apps with root / Xposed access").detail!!.let { detail ->
                detail.substringBefore("Modules: ") + "Modules: " +
                    detail.substringAfter("Modules: ").split(", ").sorted().joinToString()
            },
        )
        assertEquals("rikka.sui", check("Root cloaking / hiding apps").detail)
        // This check names only the manager package and not the module packages.
        assertEquals("Packages: org.lsposed.manager", check("Xposed / LSPosed indications").detail)
        // A package that requests the signature-spoof permission is reported by name.
        assertEquals("org.example.spoof", check("Signature spoof (MicroG-style)").detail)
    }

    @Test
    fun buildTagsPropsAndMockLocationRules() {
        ShadowBuild.setTags("release-keys")
        assertFalse(check("Test keys (build tags)").detected)
        ShadowBuild.setTags("dev,TEST-KEYS")
        // The tag match ignores case and finds test-keys among comma-separated tags.
        assertTrue(check("Test keys (build tags)").detected)

        // The test writes getprop-style lines to this file and the check's result follows them;
        // the finally block deletes the file so no other test sees it.
        val props = File("target/getprop.txt")
        try {
            props.writeText("[ro.debuggable]: [1]\n[ro.secure]: [1]\n[ro.boot.vbmeta.device_state]: [unlocked]\n")
            // Only risky values are reported, in file order: ro.debuggable 1 and the unlocked
            // vbmeta state, while ro.secure 1 is left out.
            assertEquals("ro.debuggable=1, ro.boot.vbmeta.device_state=unlocked", check("Dangerous system properties").detail)
            // ro.debuggable 0 is harmless and ro.secure.x is a different key, so its value of 0
            // must not count.
            props.writeText("[ro.debuggable]: [0]\n[ro.secure.x]: [0]\n[ro.secure]: [1]\n")
            assertFalse(check("Dangerous system properties").detected)
        } finally {
            props.delete()
        }

        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION, 0)
        // Even when nothing is detected, the check keeps a detail marked as heuristic.
        assertEquals("Mock locations disabled (heuristic)", check("Mock Locations").detail)
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION, 1)
        assertTrue(check("Mock Locations").detected)
    }
}
