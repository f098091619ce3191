/*
 * Announces in a snackbar whether the Nagad provider was switched on or off.
 */
package com.example.ui.providers

import androidx.compose.material3.SnackbarHostState

private suspend fun showNagadProviderSnackbar(snackbarHostState: SnackbarHostState, willEnable: Boolean) {
    // Dismissing first lets the new message show at once instead of queuing behind the current
    // one.
    snackbarHostState.currentSnackbarData?.dismiss()
    val msg = if (willEnable) "Nagad Provider Enabled" else "Nagad Provider Disabled"
    snackbarHostState.showSnackbar(msg)
}
