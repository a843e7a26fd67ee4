/*
 * Renders bootloader and developer-options status, held in caller-owned state, as a two-row card
 * with copy and share actions.
 */
package com.fenredex.verify

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

class SecurityStatusItem(
    private val clipboard: ClipboardManager,
    private val context: Context,
    // hoisted state
    private val bootloaderStatus: MutableState<String?>,
    private val devOptionsStatus: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Both rows fall back to "[unknown]" when their state is null. With nothing loaded, the
        // text reads "Security status", "Bootloader: [unknown]" and "Developer options:
        // [unknown]", one per line.
        val rows = listOf(
            "Bootloader" to (bootloaderStatus.value ?: "[unknown]"),
            "Developer options" to (devOptionsStatus.value ?: "[unknown]")
        )

        val txt = buildString {
            append("Security status").append('\n')
            rows.forEach { (k, v) -> append("$k: $v").append('\n') }
        }

        // These lambdas capture txt from this composition, so a tap exports the values current at
        // the last recomposition.
        val onCopy: () -> Unit = {
            clipboard.setText(AnnotatedString(buildShareText(txt)))
            Toast.makeText(context, "Security status copied", Toast.LENGTH_SHORT).show()
        }
        val onShare: () -> Unit = { shareText(context, txt, "Export security status") }

        InfoCard(title = "Security status", rows = rows, onCopy = onCopy, onShare = onShare)
    }
}
