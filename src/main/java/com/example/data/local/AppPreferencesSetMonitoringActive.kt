/*
 * Writes the monitoring flag and its start time together, so both change in the same edit.
 */
package com.example.data.local

import androidx.datastore.preferences.core.MutablePreferences

private fun MutablePreferences.setMonitoringActive(active: Boolean, startTime: Long) {
    this[AppPreferences.KEY_MONITORING_ACTIVE] = active
    this[AppPreferences.KEY_MONITORING_START_TIME] = startTime
}
