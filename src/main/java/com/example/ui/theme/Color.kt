package com.example.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Hex values are ARGB; the leading FF makes every colour here fully opaque.
 */
val iosIcyWhite = Color(0xFFF2F6FC)    // Very soft light background
val iosCardWhite = Color(0xFFFFFFFF)   // Pure white for cards
val iosBorderSoft = Color(0xFFDCE4F0)   // Soft slate border for separators
val iosSurfaceElevated = Color(0xFFE9F0FA) // Subtle surface overlay

// Solid and clean active color pairs
val iosSolidBlue = Color(0xFF0066FF)
val iosSolidBlueDark = Color(0xFF004CCE)
val iosSolidGreen = Color(0xFF28C76F)
val iosSolidGreenBg = Color(0xFFE4F9EE)
val iosSolidRed = Color(0xFFEA5455)
val iosSolidRedBg = Color(0xFFFFEBEB)
val iosSolidAmber = Color(0xFFFF9F43)
val iosSolidAmberBg = Color(0xFFFFF3E8)

// High contrast clean text colors
val iosTextBlack = Color(0xFF0F172A)
val iosTextDark = Color(0xFF1E293B)
val iosTextGray = Color(0xFF64748B)    // Clean gray for secondary hints
val iosTextLightGray = Color(0xFF94A3B8) // Clean light gray metadata

// Key aliases mapping dynamic app components
val iosPureWhite = iosCardWhite
/**
 * These aliases share their targets' values, so changing iosCardWhite also changes iosPureWhite,
 * iosCardBackground and the theme's white slots.
 */
val iosCardBackground = iosCardWhite
val iosSurfaceGlass = iosSurfaceElevated
val iosBorder = iosBorderSoft
val iosTextSecondary = iosTextGray
val iosTextTertiary = iosTextLightGray
val iosTextDarkGray = iosTextDark

// Brand indicator accents solid representation
val BkashColor = Color(0xFFE2136E)
val NagadColor = Color(0xFFF7941D)
val UpayColor = Color(0xFF005DAA)
val RocketColor = Color(0xFF8C3494)
