/*
 * Turns each Preferences snapshot into the stored app-lock PIN string and forwards it downstream.
 */
package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppLockPinCollector(
    private val downstream: FlowCollector<String>,
    private val appPreferences: AppPreferences,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // If no PIN was ever written, the initial PIN default is emitted instead.
        downstream.emit(value[AppPreferences.KEY_APP_LOCK_PIN] ?: appPreferences.initialAppLockPin)
    }
}
