/*
 * Maps each Preferences snapshot to one vibration-enabled Boolean and forwards it to the wrapped
 * downstream collector.
 */
package com.example.data.local

class VibrationEnabledCollector(
  private val downstream: kotlinx.coroutines.flow.FlowCollector<Boolean>,
  private val appPreferences: AppPreferences
) : kotlinx.coroutines.flow.FlowCollector<androidx.datastore.preferences.core.Preferences> {
  override suspend fun emit(value: androidx.datastore.preferences.core.Preferences) {
    // A missing key falls back to initialVibrationEnabled, so every snapshot still emits a value.
    val vibrationEnabled = value[AppPreferences.KEY_VIBRATION_ENABLED] ?: appPreferences.initialVibrationEnabled
    downstream.emit(vibrationEnabled)
  }
}
