/*
 * Shows IMEI 1, IMEI 2 and the hardware serial in an InfoCard, reading them from state that the
 * caller owns and fills. Composition reads each MutableState's value, so a later write by the
 * caller recomposes the card and rebuilds its rows and text.
 */
package com.fenredex.verify

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

class ImeiItem(
    private val clipboard: ClipboardManager,
    private val context: Context,
    // hoisted state
    private val imei1: MutableState<String?>,
    private val imei2: MutableState<String?>,
    private val serial: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A null state value shows as the placeholder, so neither the card nor the copied text
        // ever holds "null".
        val rows = listOf(
            "IMEI 1" to (imei1.value ?: "[restricted / unavailable]"),
            "IMEI 2" to (imei2.value ?: "[restricted / unavailable]"),
            "Hardware Serial" to (serial.value ?: "[restricted / unavailable]")
        )

        // For example, with only imei1 set, the text is the title line, "IMEI 1: <value>", and two
        // placeholder lines.
        val txt = buildString {
            append("IMEI / Device IDs").append('\n')
            rows.forEach { (k, v) -> append("$k: $v").append('\n') }
        }

        val onCopy: () -> Unit = {
            clipboard.setText(AnnotatedString(buildShareText(txt)))
            Toast.makeText(context, "IMEI & device IDs copied", Toast.LENGTH_SHORT).show()
        }
        val onShare: () -> Unit = { shareText(context, txt, "Export IMEI / IDs") }

        InfoCard(title = "IMEI / Device IDs", rows = rows, onCopy = onCopy, onShare = onShare)
    }
}
