package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Maps each Preferences snapshot to the SIM2 enabled flag, falling back to the initial value. */
class Sim2EnabledCollector(
    private val downstream: FlowCollector<Boolean>,
    private val appPreferences: AppPreferences
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Only an absent key falls back to initialSim2Enabled; a stored false passes through
        // unchanged.
        downstream.emit(value[AppPreferences.KEY_SIM2_ENABLED] ?: appPreferences.initialSim2Enabled)
    }
}
