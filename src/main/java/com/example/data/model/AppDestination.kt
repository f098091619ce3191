/*
 * Lists the app's four navigation destinations, each pairing a display title, a Material icon and
 * a test tag string, all fixed at compile time.
 */
package com.example.data.model

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tune
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Entries keep their declaration order as their ordinal, which is the order entries returns.
 */
enum class AppDestination(val title: String, val icon: ImageVector, val testTag: String) {
    DASHBOARD("Dashboard", Icons.Default.Dashboard, "nav_dashboard"),
    PROVIDERS("Providers", Icons.Default.Tune, "nav_providers"),
    TRANSACTIONS("Transactions", Icons.Default.ReceiptLong, "nav_transactions"),
    SETTINGS("Settings", Icons.Default.Settings, "nav_settings")
}
