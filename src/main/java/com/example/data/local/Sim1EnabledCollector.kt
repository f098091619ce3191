package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Maps each Preferences snapshot to the SIM1 enabled flag, falling back to the initial value. */
class Sim1EnabledCollector(
    private val downstream: FlowCollector<Boolean>,
    private val appPreferences: AppPreferences
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields initialSim1Enabled, read at each emission rather than at
        // construction; a stored false is kept, not replaced.
        downstream.emit(value[AppPreferences.KEY_SIM1_ENABLED] ?: appPreferences.initialSim1Enabled)
    }
}
