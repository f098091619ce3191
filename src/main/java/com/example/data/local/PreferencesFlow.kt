/*
 * Wraps an upstream Preferences flow so that each collect call routes its emissions through a new
 * PreferencesFlowCollector.
 */
package com.example.data.local

class PreferencesFlow(
  private val upstream: kotlinx.coroutines.flow.Flow<androidx.datastore.preferences.core.Preferences>,
  private val appPreferences: AppPreferences
) : kotlinx.coroutines.flow.Flow<androidx.datastore.preferences.core.Preferences> {
  override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<androidx.datastore.preferences.core.Preferences>) {
    // Input and output share the Preferences type, and appPreferences is handed on to that
    // collector.
    upstream.collect(PreferencesFlowCollector(collector, appPreferences))
  }
}
