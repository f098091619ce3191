/*
 * Announces in a snackbar whether the Upay provider was switched on or off.
 */
package com.example.ui.providers

import androidx.compose.material3.SnackbarHostState

private suspend fun showUpayProviderSnackbar(snackbarHostState: SnackbarHostState, willEnable: Boolean) {
    snackbarHostState.currentSnackbarData?.dismiss()
    val msg = if (willEnable) "Upay Provider Enabled" else "Upay Provider Disabled"
    // Suspends until the snackbar is dismissed or times out.
    snackbarHostState.showSnackbar(msg)
}
