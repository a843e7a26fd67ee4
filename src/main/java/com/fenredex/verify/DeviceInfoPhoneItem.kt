/*
 * Builds a one-row phone-number card and derives a plain-text block from those same rows for the
 * copy and share actions. The rows and both actions are then passed to InfoCard.
 */
package com.fenredex.verify

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

class DeviceInfoPhoneItem(
    private val clipboard: ClipboardManager,
    private val context: Context,
    private val phoneNumber: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A null number shows the placeholder, so the row and the exported text are never left
        // empty.
        val rows = listOf(
            "Mobile Number (Line1)" to (phoneNumber.value ?: "[permission denied / unavailable]"),
        )

        // With no number this gives "Phone number" followed by the line "Mobile Number (Line1):
        // [permission denied / unavailable]", each ending in a newline.
        val text = buildString {
            appendLine("Phone number")
            rows.forEach { (k, v) -> appendLine("$k: $v") }
        }

        // The text is rebuilt on every recomposition, but keying on it recreates the lambdas only
        // when its content changes.
        val onCopyAll = remember(text, clipboard, context) {
            {
                clipboard.setText(AnnotatedString(buildShareText(text)))
                Toast.makeText(context, "Phone number copied", Toast.LENGTH_SHORT).show()
            }
        }

        // Unlike copy, share sends the text as built, without passing it through buildShareText.
        val onShareAll = remember(context, text) {
            {
                shareText(context, text = text, title = "Export phone number")
            }
        }

        InfoCard(title = "Phone number", rows = rows, onCopy = onCopyAll, onShare = onShareAll)
    }
}
