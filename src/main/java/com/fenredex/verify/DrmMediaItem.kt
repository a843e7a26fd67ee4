/*
 * Renders one list card showing a DRM media identifier that the caller keeps in a state holder,
 * with copy and share actions. Content builds label/value rows, joins them into a plain-text block
 * under the section title, and passes the rows and two remembered callbacks to InfoCard. Because
 * drmIdState.value is read during composition, any change to it re-runs Content and rebuilds the
 * text and callbacks.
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

class DrmMediaItem(
    private val clipboard: ClipboardManager,
    private val context: Context,
    private val drmIdState: MutableState<String?>
) {
    @Composable
    fun Content(scope: LazyItemScope) {
        // A null ID becomes a bracketed placeholder, so the row always has a value; null gives
        // "DRM Media ID: [restricted / unavailable]".
        val rows = listOf("DRM Media ID" to (drmIdState.value ?: "[restricted / unavailable]"))

        val text = buildString {
            append("DRM & Media\n")
            rows.forEach { append(it.first + ": " + it.second).append('\n') }
        }

        // Copy puts the share-formatted text on the clipboard; share exports the raw section text
        val onCopy = remember(text, clipboard, context) {
            {
                clipboard.setText(AnnotatedString(buildShareText(text)))
                Toast.makeText(context, "DRM info copied", Toast.LENGTH_SHORT).show()
            }
        }
        // Keyed on text, so a new ID yields a new lambda capturing the current text instead of a
        // stale one.
        val onShare = remember(context, text) {
            { shareText(context, text, "Export DRM info") }
        }

        InfoCard("DRM & Media", rows, onCopy, onShare)
    }
}
