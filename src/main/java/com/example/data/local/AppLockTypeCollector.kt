/*
 * Turns each Preferences snapshot into the app-lock type string and forwards it downstream, one
 * emission per snapshot.
 */
package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppLockTypeCollector(
    private val downstream: FlowCollector<String>,
    private val appPreferences: AppPreferences,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key falls back to the initial lock-type default rather than null.
        downstream.emit(value[AppPreferences.KEY_APP_LOCK_TYPE] ?: appPreferences.initialAppLockType)
    }
}
