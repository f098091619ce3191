/*
 * Announces in a snackbar whether the bKash provider was switched on or off.
 */
package com.example.ui.providers

import androidx.compose.material3.SnackbarHostState

private suspend fun showBkashProviderSnackbar(snackbarHostState: SnackbarHostState, willEnable: Boolean) {
    // Dismiss previous snackbar if any
    snackbarHostState.currentSnackbarData?.dismiss()

    val message = if (willEnable) "bKash Provider Enabled" else "bKash Provider Disabled"
    // Suspends the caller until this snackbar is dismissed or times out.
    snackbarHostState.showSnackbar(message = message)
}
