/*
 * Defines the app's text styles: a font family backed by one bold font resource, and a Typography
 * override.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.example.R

val moldieFontFamily = FontFamily(
    Font(R.font.moldie_demo, FontWeight.Bold)
)

/**
 * Only bodyLarge is overridden; every other Material text style keeps its default.
 */
val Typography = Typography(
    bodyLarge = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 24.sp,
        letterSpacing = 0.5.sp
    )
)
