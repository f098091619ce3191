package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the SIM1 enabled flag for every Preferences snapshot of the upstream flow. */
class Sim1EnabledFlow(
    private val upstream: Flow<Preferences>,
    private val appPreferences: AppPreferences
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect wraps its collector anew, and every upstream snapshot emits, even when only
        // another preference changed and the flag repeats.
        upstream.collect(Sim1EnabledCollector(collector, appPreferences))
    }
}
