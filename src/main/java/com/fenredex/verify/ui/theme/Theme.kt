/*
 * Picks the Material 3 colour scheme and wraps the content in MaterialTheme with it. Callers pass
 * darkTheme and dynamicColor already decided, and AppThemeMode lists the three choices a caller
 * can turn into darkTheme. When dynamic colour is asked for and available it wins over the two
 * fixed palettes, which are built once when the file loads.
 */
package com.fenredex.verify.ui.theme

import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/** The theme the user picked on the About screen. */
enum class AppThemeMode {
    SYSTEM, LIGHT, DARK
}

private val LightColors = lightColorScheme(
    primary = Color(0xFF00796B),
    secondary = Color(0xFFC25E00),
    background = Color(0xFFF7F9F9),
    surface = Color(0xFFFFFFFF),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF4FD8C6),
    secondary = Color(0xFFF1A04E),
    background = Color(0xFF101414),
    surface = Color(0xFF1A1F1F),
)

/**
 * Applies the light or dark scheme; with dynamicColor the wallpaper colours are used where the
 * platform has them (Android 12 and later).
 */
@Composable
fun MantleVerifyTheme(
    darkTheme: Boolean,
    dynamicColor: Boolean,
    content: @Composable () -> Unit,
) {
    val colorScheme = when {
        // Dynamic schemes need API 31, so below that dynamicColor is ignored and the fixed palette
        // matching darkTheme is used.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColors
        else -> LightColors
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
