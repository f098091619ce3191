/*
 * Exposes the app-lock-enabled setting as a Flow<Boolean> that maps the upstream Preferences flow.
 */
package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppLockEnabledFlow(
    private val upstream: Flow<Preferences>,
    private val appPreferences: AppPreferences,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect subscribes upstream again, and changes to other keys re-emit the same
        // value.
        upstream.collect(AppLockEnabledCollector(collector, appPreferences))
    }
}
