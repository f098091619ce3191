package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the last sync time for every Preferences snapshot of the upstream flow. */
class LastSyncTimeFlow(
    private val upstream: Flow<Preferences>,
    private val appPreferences: AppPreferences
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // Every collect call starts a separate upstream collection with its own collector wrapper.
        upstream.collect(LastSyncTimeCollector(collector, appPreferences))
    }
}
