/*
 * Renders a lazy-list card with a heading and two tappable link rows, one for a website and one
 * for a Telegram channel, separated by a vertically padded divider. Each row's click hands its URL
 * and the held context to openUrl. The context is the only state this class keeps.
 */
package com.fenredex.verify

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * About tab section: outbound links to the website and Telegram channel.
 */
class AboutLinksItem(
    private val context: Context,
) {
    /**
     * Member extension on LazyItemScope, callable only where both this item and a lazy item scope
     * are receivers.
     */
    @Composable
    fun LazyItemScope.Content() {
        MantleCard {
            Column(Modifier.padding(16.dp)) {
                Text(
                    text = "Links",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.height(8.dp))
                // The shown value is whatever hostOf returns for this URL. The same literal is
                // repeated in onClick below, so both copies must be changed together.
                val websiteHost = hostOf("https://verifier-site.example")
                LinkItem(
                    label = "Website",
                    value = websiteHost,
                    icon = Icons.Outlined.Public,
                    onClick = { openUrl(context, "https://verifier-site.example") },
                )
                Divider(modifier = Modifier.padding(vertical = 6.dp))
                // Unlike the website row, the displayed handle is a fixed string and is not
                // derived from the URL it opens, so the handle and the URL must be edited in step.
                LinkItem(
                    label = "Telegram",
                    value = "@example_channel",
                    icon = Icons.Outlined.Send,
                    onClick = { openUrl(context, "https://t.me/example_channel") },
                )
            }
        }
    }
}
