/*
 * Shows the device's manufacturer and model, build fingerprint and Android release with SDK level
 * in an InfoCard. One list of label/value pairs feeds the card and a plain-text block. The copy
 * action puts that text through buildShareText onto the clipboard and then shows a toast, and the
 * share action hands the text to shareText.
 */
package com.fenredex.verify

import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

class DeviceInfoItem(
    private val clipboard: ClipboardManager,
    private val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The order of this list sets the row order in both the card and the exported text.
        val rows = listOf(
            "Model" to "${Build.MANUFACTURER} ${Build.MODEL}",
            "Build fingerprint" to (Build.FINGERPRINT ?: "unknown"),
            "Android version" to "${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"
        )
        // Yields a title line and then one "label: value" line per row, each ending in a newline,
        // for example "Android version: <release> (SDK <level>)".
        val txt = buildString {
            append("Device Info").append('\n')
            rows.forEach { (k, v) -> append("$k: $v").append('\n') }
        }

        val onCopy: () -> Unit = {
            clipboard.setText(AnnotatedString(buildShareText(txt)))
            Toast.makeText(context, "Device info copied", Toast.LENGTH_SHORT).show()
        }
        val onShare: () -> Unit = { shareText(context, txt, "Export device info") }

        InfoCard(title = "Device Info", rows = rows, onCopy = onCopy, onShare = onShare)
    }
}
