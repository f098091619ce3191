package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Maps each Preferences snapshot to the last sync time, falling back to the initial value. */
class LastSyncTimeCollector(
    private val downstream: FlowCollector<Long>,
    private val appPreferences: AppPreferences
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing KEY_LAST_SYNC_TIME falls back to initialLastSyncTime, fetched anew for every
        // snapshot.
        downstream.emit(value[AppPreferences.KEY_LAST_SYNC_TIME] ?: appPreferences.initialLastSyncTime)
    }
}
