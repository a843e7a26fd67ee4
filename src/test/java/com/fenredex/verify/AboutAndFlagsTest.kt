/*
 * Drives MainActivity under Robolectric to check that the banner ad follows the remote ads flag,
 * that About rows copy or open what they show, and that the theme choice applies and outlives
 * recreation. Banners and started intents sit outside Compose semantics, so the helpers walk the
 * real view tree for AdView instances and pop the next started activity. The ads flag is
 * process-wide, so a test that turns it off turns it back on.
 */
package com.fenredex.verify

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenredex.verify.remote.RemoteFlags
import com.google.android.gms.ads.AdView
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * A fixed 400 by 800 dp mdpi screen keeps the layout stable, and native graphics lets
 * backgroundIsDark read real drawn pixels.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AboutAndFlagsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * AdView is matched before ViewGroup, so the search stops at a banner and only descends
     * through other groups.
     */
    private fun adViews(view: View = rule.activity.window.decorView): List<AdView> = when (view) {
        is AdView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { adViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Each call consumes one started intent, so calls must follow the clicks in order; anything
     * other than ACTION_VIEW fails the test.
     */
    private fun openedUrl(): String {
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        return intent.dataString!!
    }

    @Test
    fun appStartActivatesTheAdsFlagAndShowsTheBanner() {
        rule.waitForIdle()
        assertEquals("mantle-verify-local", FirebaseApp.getInstance().options.projectId)
        assertTrue(FirebaseRemoteConfig.getInstance().getBoolean("ads_enabled"))
        // The banner is added only after the flag emits, so this polls for up to five seconds.
        rule.waitUntil(5_000) { RemoteFlags.adsEnabled.value && adViews().isNotEmpty() }
        assertEquals("Ad", adViews().single().text)
    }

    @Test
    fun theFlagOffHidesTheBanner() {
        rule.waitUntil(5_000) { adViews().isNotEmpty() }
        val banner = adViews().single()
        rule.runOnUiThread { setAdsEnabled(false) }
        rule.waitForIdle()
        assertEquals(0, adViews().size)
        // The banner held from before is expected to have lost its listener, which is taken as the
        // sign that it was destroyed and not just detached.
        assertNull("the banner that left is destroyed", banner.adListener)
        // Turning the flag back on must add a new banner, and it also leaves the shared flag on
        // for later tests.
        rule.runOnUiThread { setAdsEnabled(true) }
        rule.waitForIdle()
        assertEquals(1, adViews().size)
    }

    @Test
    fun aboutRowsCopyTheirValues() {
        rule.onNodeWithContentDescription("About").performClick()
        val clipboard = rule.activity.getSystemService(ClipboardManager::class.java)
        // Version name and code are joined with two spaces, and that exact text is what gets
        // copied.
        rule.onNodeWithText("1.0  (code 1)").performClick()
        assertEquals("1.0  (code 1)", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Version copied", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("com.fenredex.verify").performClick()
        assertEquals("com.fenredex.verify", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Package copied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun linksAndThePillOpenTheirUrls() {
        rule.onNodeWithContentDescription("About").performClick()
        rule.onNodeWithText("verifier-site.example").performClick()
        assertEquals("https://verifier-site.example", openedUrl())
        rule.onNodeWithText("@example_channel").performClick()
        assertEquals("https://t.me/example_channel", openedUrl())
        rule.onNodeWithText("Mantle").performClick()
        assertEquals("https://vendor.example", openedUrl())
    }

    /**
     * Draws the decor view into a bitmap on the UI thread and calls the centre pixel dark when its
     * luminance is under 0.5; runOnUiThread finishes before it returns, so dark is already set
     * when it is read.
     */
    private fun backgroundIsDark(): Boolean {
        var dark = false
        rule.runOnUiThread {
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            dark = Color.luminance(bitmap.getPixel(view.width / 2, view.height / 2)) < 0.5f
        }
        return dark
    }

    @Test
    fun themeChoiceAppliesAndSurvivesRecreationWhileTheScreenReturnsHome() {
        rule.onNodeWithContentDescription("About").performClick()
        rule.onNodeWithText("Light").performClick()
        rule.waitForIdle()
        assertTrue(!backgroundIsDark())
        rule.onNodeWithText("Dark").performClick()
        rule.waitForIdle()
        assertTrue(backgroundIsDark())
        // Recreation rebuilds the activity as a configuration change would; the screen is expected
        // to return to Home while the Dark choice stays applied and selected.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Home").assertExists()
        assertTrue(backgroundIsDark())
        rule.onNodeWithContentDescription("About").performClick()
        rule.onNodeWithText("Dark").assertIsSelected()
    }
}
