package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each Preferences snapshot to the bKash provider flag, falling back to the initial value. */
class BkashEnabledCollector(
    private val downstream: FlowCollector<Boolean>,
    private val appPreferences: AppPreferences
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Only a missing KEY_PROVIDER_BKASH uses initialBkashEnabled; a stored false stays false.
        downstream.emit(value[AppPreferences.KEY_PROVIDER_BKASH] ?: appPreferences.initialBkashEnabled)
    }
}

/** Emits the bKash provider flag for every Preferences snapshot of the upstream flow. */
class BkashEnabledFlow(
    private val upstream: Flow<Preferences>,
    private val appPreferences: AppPreferences
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every snapshot yields one emission, so writes to other keys repeat the current bKash
        // flag.
        upstream.collect(BkashEnabledCollector(collector, appPreferences))
    }
}
