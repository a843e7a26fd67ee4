/*
 * Renders the card for four device and account identifiers, each held in its own caller-owned
 * state. Content reads all four during composition, maps each to a labelled row with a fallback,
 * joins them into section text, and passes the rows with remembered copy and share callbacks to
 * InfoCard. A change in any one state recomposes the card and rebuilds the text and both
 * callbacks.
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

class GoogleIdsItem(
    private val clipboard: ClipboardManager,
    private val context: Context,
    private val androidIdState: MutableState<String?>,
    private val advertisingIdState: MutableState<String?>,
    private val gsfIdState: MutableState<String?>,
    private val gmailAccountState: MutableState<String?>
) {
    @Composable
    fun Content(scope: LazyItemScope) {
        // The fallbacks differ: the Android and advertising IDs show "[restricted / unavailable]",
        // GSF shows "[not found]" and the account shows "[not found / permission denied]". The
        // list order sets both the card order and the line order of the text.
        val rows = listOf(
            "Android ID" to (androidIdState.value ?: "[restricted / unavailable]"),
            "Advertising ID" to (advertisingIdState.value ?: "[restricted / unavailable]"),
            "GSF (android_id)" to (gsfIdState.value ?: "[not found]"),
            "GMail (primary)" to (gmailAccountState.value ?: "[not found / permission denied]")
        )

        // With all four states null, the text is the "Google / IDs" title followed by four
        // placeholder lines, each ending in a newline.
        val text = buildString {
            append("Google / IDs\n")
            rows.forEach { append(it.first + ": " + it.second).append('\n') }
        }

        // Copy puts the share-formatted text on the clipboard; share exports the raw section text
        val onCopy = remember(text, clipboard, context) {
            {
                clipboard.setText(AnnotatedString(buildShareText(text)))
                Toast.makeText(context, "Google IDs copied", Toast.LENGTH_SHORT).show()
            }
        }
        // Rebuilt whenever text changes, so an export always sends the IDs shown at that moment.
        val onShare = remember(context, text) {
            { shareText(context, text, "Export Google IDs") }
        }

        InfoCard("Google / IDs", rows, onCopy, onShare)
    }
}
