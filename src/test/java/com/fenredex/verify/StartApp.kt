/*
 * Runs as a JUnit test under Robolectric with a compose rule that owns MainActivity. The test
 * navigates by tapping semantics nodes found by content description, so each screen's nav control
 * must carry that description. For each screen, show settles the UI, then walks the single
 * scrollable list while gathering text from the unmerged semantics tree, then draws the decor view
 * into a bitmap. Last, it polls the shadow notification manager.
 */
package com.fenredex.verify

import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host (Robolectric): VerifyApp, then MainActivity. Opens Home, Detector and
 * About in turn, prints each screen's text and saves a PNG of each under target/screens/.
 * Run with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1200dp-hdpi")
class StartApp {
    /**
     * The rule launches MainActivity before the test body runs, and the test reads both the
     * activity and its semantics tree through it.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        show("home")
        // Each click must come after the show call before it, because that show leaves the list
        // scrolled to the top and the UI idle.
        rule.onNodeWithContentDescription("Detector").performClick()
        show("detector")
        rule.onNodeWithContentDescription("About").performClick()
        show("about")
        val notifications = rule.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This polls for at most 100 rounds of 100 ms, about 10 s, idling the main looper so
        // posted work runs. Once a notification appears, the remaining rounds do nothing.
        repeat(100) {
            if (shadowOf(notifications).allNotifications.isEmpty()) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        shadowOf(notifications).allNotifications.forEach {
            println("Notification: ${it.extras.getString("android.title")} / ${it.extras.getString("android.text")}")
        }
    }

    private fun show(name: String) {
        Thread.sleep(1500)
        rule.waitForIdle()
        println("===== $name =====")
        // A lazy list composes only what is on screen, so the list is walked item by item.
        val texts = linkedMapOf<Int, String>()
        // This needs exactly one scrollable node on the screen. With none or several, the first
        // scroll fails and no text is collected.
        val list = rule.onNode(hasScrollAction())
        // Scrolling past the last item fails, which ends the walk.
        for (index in 0 until 50) {
            if (runCatching { list.performScrollToIndex(index) }.isFailure) break
            collectTexts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode(), texts)
        }
        texts.values.forEach(::println)
        // Scrolling back to the top makes the PNG show the start of the list.
        list.performScrollToIndex(0)
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        rule.runOnUiThread {
            val view = rule.activity.window.decorView
            // The qualifiers give 400x1200 dp at hdpi (1.5x), so the bitmap is about 600x1800 px.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("saved ${file.path}")
    }

    private fun collectTexts(node: SemanticsNode, into: MutableMap<Int, String>) {
        // The Text property holds a list of strings; joinToString joins them with ", ".
        node.config.getOrNull(SemanticsProperties.Text)?.let { into.putIfAbsent(node.id, it.joinToString()) }
        node.children.forEach { collectTexts(it, into) }
    }
}
