package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the monitoring start time for every Preferences snapshot of the upstream flow. */
class MonitoringStartTimeFlow(
    private val upstream: Flow<Preferences>,
    private val appPreferences: AppPreferences
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // Each upstream emit suspends until the downstream collector finishes handling the mapped
        // time.
        upstream.collect(MonitoringStartTimeCollector(collector, appPreferences))
    }
}
