package com.example.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Hex values are ARGB; the leading FF makes every colour here fully opaque.
 */
val IosIcyWhite = Color(0xFFF2F6FC)    // Very soft light background
val IosCardWhite = Color(0xFFFFFFFF)   // Pure white for cards
val IosBorderSoft = Color(0xFFDCE4F0)   // Soft slate border for separators
val IosSurfaceElevated = Color(0xFFE9F0FA) // Subtle surface overlay

// Solid and clean active color pairs
val IosSolidBlue = Color(0xFF0066FF)
val IosSolidBlueDark = Color(0xFF004CCE)
val IosSolidGreen = Color(0xFF28C76F)
val IosSolidGreenBg = Color(0xFFE4F9EE)
val IosSolidRed = Color(0xFFEA5455)
val IosSolidRedBg = Color(0xFFFFEBEB)
val IosSolidAmber = Color(0xFFFF9F43)
val IosSolidAmberBg = Color(0xFFFFF3E8)

// High contrast clean text colors
val IosTextBlack = Color(0xFF0F172A)
val IosTextDark = Color(0xFF1E293B)
val IosTextGray = Color(0xFF64748B)    // Clean gray for secondary hints
val IosTextLightGray = Color(0xFF94A3B8) // Clean light gray metadata

// Key aliases mapping dynamic app components
val IosPureWhite = IosCardWhite
/**
 * These aliases share their targets' values, so changing IosCardWhite also changes IosPureWhite,
 * IosCardBackground and the theme's white slots.
 */
val IosCardBackground = IosCardWhite
val IosSurfaceGlass = IosSurfaceElevated
val IosBorder = IosBorderSoft
val IosTextSecondary = IosTextGray
val IosTextTertiary = IosTextLightGray
val IosTextDarkGray = IosTextDark

// Brand indicator accents solid representation
val BkashColor = Color(0xFFE2136E)
val NagadColor = Color(0xFFF7941D)
val UpayColor = Color(0xFF005DAA)
val RocketColor = Color(0xFF8C3494)
