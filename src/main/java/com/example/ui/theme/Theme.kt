/*
 * Builds one light Material 3 color scheme from the palette constants and applies it, together
 * with the app's Typography, through MaterialTheme. Any Material color role not set in the scheme
 * keeps the library default. MyApplicationTheme always passes this same scheme to MaterialTheme.
 */
package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

// Colors not listed here keep the Material defaults
val GlassyLightColorScheme = lightColorScheme(
    primary = iosSolidBlue,
    onPrimary = iosCardWhite,
    primaryContainer = iosSurfaceElevated,
    onPrimaryContainer = iosTextBlack,

    secondary = iosSolidGreen,
    onSecondary = iosCardWhite,
    secondaryContainer = iosSolidGreenBg,
    onSecondaryContainer = iosTextBlack,

    background = iosIcyWhite,                        // Very Light Icy White
    onBackground = iosTextBlack,

    surface = iosCardWhite,
    onSurface = iosTextBlack,
    surfaceVariant = iosSurfaceElevated,
    onSurfaceVariant = iosTextGray,

    error = iosSolidRed,
    onError = iosCardWhite,
    errorContainer = iosSolidRedBg,
    onErrorContainer = iosSolidRed,

    outline = iosBorderSoft,
    outlineVariant = iosBorderSoft
)

@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colorScheme = GlassyLightColorScheme

    // Typography here is the top-level val from Type.kt in the same package, not the Material
    // Typography class, so text styles come from the app's own definition.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
