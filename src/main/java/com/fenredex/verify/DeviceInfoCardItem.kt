/*
 * Renders one lazy-list card that shows a location, a timezone name and a UTC offset, all read
 * from state holders the caller owns, with header buttons that copy or share a whole report. The
 * class keeps only references to MutableState objects, so reading their .value inside invoke makes
 * the card recompose when the caller updates them. The copy and share actions use reportText, not
 * the three rows shown in the card.
 */
package com.fenredex.verify

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

/**
 * Every field is a state holder or platform handle supplied by the caller, and this class never
 * assigns to any of them.
 */
class DeviceInfoCardItem(
    private val reportText: MutableState<String?>,
    private val clipboard: ClipboardManager,
    private val context: Context,
    private val tzId: MutableState<String?>,
    private val tzOffset: MutableState<String?>,
    private val locationLabel: MutableState<String?>,
    private val gpsLat: MutableState<Double?>,
    private val gpsLon: MutableState<Double?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        MantleCard {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "Location & Timezone",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f),
                    )
                    // Keyed on the MutableState holder rather than its value, so the lambda is
                    // kept across report changes and reads reportText.value only when clicked,
                    // copying whatever report is current at that moment.
                    val onCopyAll = remember(reportText, clipboard, context) {
                        {
                            clipboard.setText(AnnotatedString(buildShareText(reportText.value)))
                            Toast.makeText(context, "Full report copied", Toast.LENGTH_SHORT)
                                .show()
                        }
                    }
                    IconButton(onClick = onCopyAll) { Icon(MantleIcons.Copy, contentDescription = null) }
                    // Uses the same keying as the copy action, but hands the raw value to
                    // shareText without buildShareText, so it can be null when no report exists
                    // yet.
                    val onShareAll = remember(context, reportText) {
                        {
                            shareText(context, text = reportText.value, title = "Export all data")
                        }
                    }
                    IconButton(onClick = onShareAll) { Icon(MantleIcons.Share, contentDescription = null) }
                }
                Spacer(Modifier.height(8.dp))
                val id = tzId.value ?: "[unknown]"
                val off = tzOffset.value ?: "[unknown]"
                // A provided label takes priority, and coordinates are used only when both
                // latitude and longitude are non-null, so a single coordinate on its own still
                // produces the placeholder.
                val loc = locationLabel.value ?: run {
                    val lat = gpsLat.value
                    val lon = gpsLon.value
                    if (lat != null && lon != null) {
                        // Uses six decimals and the default locale's separator: latitude 51.5 and
                        // longitude -0.12 give "51.500000, -0.120000" under an English locale.
                        String.format("%.6f, %.6f", lat, lon)
                    } else {
                        "[no fix / no permission]"
                    }
                }
                // Rows always appear in the order location, timezone, offset, whatever order they
                // were computed in.
                InfoRow("Location", loc)
                InfoRow("Timezone", id)
                InfoRow("UTC Offset", off)
            }
        }
    }
}
