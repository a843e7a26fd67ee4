/*
 * Lists the Wi-Fi SSID, Wi-Fi MAC and Bluetooth MAC from caller-owned state in a card whose copy
 * and share actions export the same rows as plain text.
 */
package com.fenredex.verify

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

class WifiBluetoothItem(
    private val clipboard: ClipboardManager,
    private val context: Context,
    // hoisted state
    private val wifiSsid: MutableState<String?>,
    private val wifiMac: MutableState<String?>,
    private val btMac: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A null SSID shows "[none / requires location]" and a null MAC shows "[randomized /
        // restricted]". These strings go into the exported text as they are.
        val rows = listOf(
            "Wi-Fi SSID" to (wifiSsid.value ?: "[none / requires location]"),
            "Wi-Fi MAC" to (wifiMac.value ?: "[randomized / restricted]"),
            "Bluetooth MAC" to (btMac.value ?: "[randomized / restricted]")
        )

        // Produces four newline-terminated lines: the title, then the three "label: value" rows.
        val txt = buildString {
            append("Wi-Fi & Bluetooth").append('\n')
            rows.forEach { (k, v) -> append("$k: $v").append('\n') }
        }

        // Copy and share take different paths: the clipboard receives buildShareText(txt), while
        // shareText receives txt directly.
        val onCopy: () -> Unit = {
            clipboard.setText(AnnotatedString(buildShareText(txt)))
            Toast.makeText(context, "Wi-Fi & Bluetooth copied", Toast.LENGTH_SHORT).show()
        }
        val onShare: () -> Unit = { shareText(context, txt, "Export Wi-Fi & Bluetooth") }

        // The title passed here matches the first line of txt.
        InfoCard(title = "Wi-Fi & Bluetooth", rows = rows, onCopy = onCopy, onShare = onShare)
    }
}
