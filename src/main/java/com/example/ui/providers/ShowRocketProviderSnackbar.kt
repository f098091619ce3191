/*
 * Announces in a snackbar whether the Rocket provider was switched on or off.
 */
package com.example.ui.providers

import androidx.compose.material3.SnackbarHostState

private suspend fun showRocketProviderSnackbar(snackbarHostState: SnackbarHostState, willEnable: Boolean) {
    snackbarHostState.currentSnackbarData?.dismiss()
    // A true willEnable gives the Enabled message; false gives Disabled.
    val msg = if (willEnable) "Rocket Provider Enabled" else "Rocket Provider Disabled"
    snackbarHostState.showSnackbar(msg)
}
