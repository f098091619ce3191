package com.example.data.local

/**
 * Hands every preferences snapshot on to the downstream collector unchanged.
 */
class PreferencesFlowCollector(
  private val downstream: kotlinx.coroutines.flow.FlowCollector<androidx.datastore.preferences.core.Preferences>,
  private val appPreferences: AppPreferences
) : kotlinx.coroutines.flow.FlowCollector<androidx.datastore.preferences.core.Preferences> {
  override suspend fun emit(value: androidx.datastore.preferences.core.Preferences) {
    downstream.emit(value)
  }
}
