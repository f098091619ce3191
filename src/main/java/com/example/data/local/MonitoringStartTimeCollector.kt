package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Maps each Preferences snapshot to the monitoring start time, falling back to the initial value. */
class MonitoringStartTimeCollector(
    private val downstream: FlowCollector<Long>,
    private val appPreferences: AppPreferences
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Without a stored KEY_MONITORING_START_TIME, initialMonitoringStartTime is emitted; a
        // stored 0 is kept, not treated as missing.
        downstream.emit(value[AppPreferences.KEY_MONITORING_START_TIME] ?: appPreferences.initialMonitoringStartTime)
    }
}
