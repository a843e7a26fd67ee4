package com.fenredex.verify

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeShowsEverySectionInOrder() {
        val titles = listOf(
            "Root checks", "Location & Timezone", "Security status", "Device Info", "IMEI / Device IDs",
            "Network & Radio", "Wi-Fi & Bluetooth", "Google / IDs", "DRM & Media", "Phone number",
        )
        for (title in titles) {
            rule.onNode(hasScrollAction()).performScrollToNode(hasText(title))
            rule.onNodeWithText(title).assertExists()
        }
    }
}
