/*
 * Turns each Preferences snapshot into the app-lock-enabled flag and forwards it downstream, one
 * emission per snapshot.
 */
package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppLockEnabledCollector(
    private val downstream: FlowCollector<Boolean>,
    private val appPreferences: AppPreferences,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key yields the initial default, so collectors always receive a Boolean.
        downstream.emit(value[AppPreferences.KEY_APP_LOCK_ENABLED] ?: appPreferences.initialAppLockEnabled)
    }
}
