/*
 * Exposes the app-lock type setting as a Flow<String> that maps the upstream Preferences flow.
 */
package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppLockTypeFlow(
    private val upstream: Flow<Preferences>,
    private val appPreferences: AppPreferences,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect subscribes upstream again, and changes to other keys re-emit the same type.
        upstream.collect(AppLockTypeCollector(collector, appPreferences))
    }
}
