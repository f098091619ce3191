package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the SIM2 enabled flag for every Preferences snapshot of the upstream flow. */
class Sim2EnabledFlow(
    private val upstream: Flow<Preferences>,
    private val appPreferences: AppPreferences
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // No deduplication: unrelated preference writes re-emit the current SIM2 flag to the
        // collector.
        upstream.collect(Sim2EnabledCollector(collector, appPreferences))
    }
}
