package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

// Colors not listed here keep the Material defaults
val GlassyLightColorScheme = lightColorScheme(
    primary = IosSolidBlue,
    onPrimary = IosCardWhite,
    primaryContainer = IosSurfaceElevated,
    onPrimaryContainer = IosTextBlack,

    secondary = IosSolidGreen,
    onSecondary = IosCardWhite,
    secondaryContainer = IosSolidGreenBg,
    onSecondaryContainer = IosTextBlack,

    background = IosIcyWhite,                        // Very Light Icy White
    onBackground = IosTextBlack,

    surface = IosCardWhite,
    onSurface = IosTextBlack,
    surfaceVariant = IosSurfaceElevated,
    onSurfaceVariant = IosTextGray,

    error = IosSolidRed,
    onError = IosCardWhite,
    errorContainer = IosSolidRedBg,
    onErrorContainer = IosSolidRed,

    outline = IosBorderSoft,
    outlineVariant = IosBorderSoft
)

/**
 * Descendants read these values through MaterialTheme.colorScheme and MaterialTheme.typography.
 */
@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // The light scheme is applied whatever darkTheme holds, so system dark mode does not change
    // colours.
    val colorScheme = GlassyLightColorScheme

    // Shapes are not passed and keep Material defaults.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
