/*
 * Presents the SIM operator, ICCID, IMSI and MCC/MNC in a card with copy and share actions, all
 * fed by state the caller holds.
 */
package com.fenredex.verify

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

class NetworkRadioItem(
    private val clipboard: ClipboardManager,
    private val context: Context,
    // hoisted state
    private val simOperator: MutableState<String?>,
    private val simIccid: MutableState<String?>,
    private val imsi: MutableState<String?>,
    private val simMccMnc: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // There are two fallbacks: the operator and MCC/MNC show "[missing]" when null, while
        // ICCID and IMSI show "[restricted / unavailable]". Both fallbacks pass unchanged into the
        // exported text.
        val rows = listOf(
            "SIM Operator" to (simOperator.value ?: "[missing]"),
            "SIM ICCID" to (simIccid.value ?: "[restricted / unavailable]"),
            "IMSI" to (imsi.value ?: "[restricted / unavailable]"),
            "MCC/MNC" to (simMccMnc.value ?: "[missing]")
        )

        // Follows the card's layout: a title line, then four "label: value" lines in row order.
        val txt = buildString {
            append("Network & Radio").append('\n')
            rows.forEach { (k, v) -> append("$k: $v").append('\n') }
        }

        // The clipboard gets the text after buildShareText, whereas onShare below passes txt
        // itself. The toast appears only after setText returns.
        val onCopy: () -> Unit = {
            clipboard.setText(AnnotatedString(buildShareText(txt)))
            Toast.makeText(context, "Network & radio copied", Toast.LENGTH_SHORT).show()
        }
        val onShare: () -> Unit = { shareText(context, txt, "Export network & radio") }

        InfoCard(title = "Network & Radio", rows = rows, onCopy = onCopy, onShare = onShare)
    }
}
