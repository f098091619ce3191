/*
 * Runs a manual update check through the view model and turns its result into Compose state that
 * chooses which dialog opens.
 */
package com.example.ui.settings

import com.example.ui.MainViewModel

suspend fun checkForManualUpdate(
    viewModel: MainViewModel,
    isCheckingUpdates: androidx.compose.runtime.MutableState<Boolean>,
    manualUpdateInfo: androidx.compose.runtime.MutableState<com.example.data.update.AppUpdateInfo?>,
    showManualUpdateDialog: androidx.compose.runtime.MutableState<Boolean>,
    showUpToDateDialog: androidx.compose.runtime.MutableState<Boolean>
) {
    val info = viewModel.checkManualUpdate()
    // Cleared before branching, so the checking flag ends whether or not an update is found.
    isCheckingUpdates.value = false
    if (info.isUpdateAvailable) {
        // The info is stored only when an update exists; otherwise the earlier value is left
        // unchanged.
        manualUpdateInfo.value = info
        showManualUpdateDialog.value = true
    } else {
        showUpToDateDialog.value = true
    }
}
