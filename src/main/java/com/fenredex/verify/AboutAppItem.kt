/*
 * Renders one lazy-list section as a card holding a heading, a fixed explanatory paragraph and two
 * copy rows, one for the version and one for the package name. The constructor captures the
 * clipboard, context and app identity values once, and Content reads them on each composition.
 * Each row's copy callback is routed to context.toast, so copying gives the user feedback through
 * the same context.
 */
package com.fenredex.verify

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * About tab section: short explanation of the diagnostic tool plus version / package
 * copy rows.
 */
class AboutAppItem(
    private val clipboard: ClipboardManager,
    private val context: Context,
    private val pkgName: String?,
    private val versionName: String,
    private val versionCode: Long?,
) {
    /**
     * Member extension on LazyItemScope: a caller needs both an AboutAppItem and a LazyItemScope
     * receiver in scope, for example with(aboutItem) { Content() } inside an item block.
     */
    @Composable
    fun LazyItemScope.Content() {
        MantleCard {
            Column(Modifier.padding(16.dp)) {
                Text(
                    text = "About this app",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Mantle Verify is a companion diagnostic tool for Mantle. It " +
                        "reads device and account identifiers and shows what an app can " +
                        "actually see on this device. When Mantle hooks are active for " +
                        "com.fenredex.verify, this screen reflects the virtualized values.",
                    style = MaterialTheme.typography.bodyMedium,
                    lineHeight = 20.sp,
                )
                Spacer(Modifier.height(12.dp))
                Divider()
                Spacer(Modifier.height(12.dp))
                // The code suffix is added only when versionCode is non-null. For example "1.2"
                // with code 5 gives "1.2  (code 5)", and with null it gives just "1.2". The two
                // spaces are part of the copied text.
                CopyRow(
                    "Version",
                    versionName + (versionCode?.let { "  (code $it)" } ?: ""),
                    clipboard,
                    onCopy = { context.toast(it) },
                )
                Spacer(Modifier.height(6.dp))
                // pkgName is forced non-null here, so the caller must supply a package name; a
                // null throws NullPointerException when this item composes.
                CopyRow(
                    "Package",
                    pkgName!!,
                    clipboard,
                    onCopy = { context.toast(it) },
                )
            }
        }
        // This spacer sits outside the card, adding 6 dp below it within the list item.
        Spacer(Modifier.height(6.dp))
    }
}
