/*
 * Flow<Boolean> that, on each collect call, reads upstream through a fresh
 * VibrationEnabledCollector wrapping the caller's collector.
 */
package com.example.data.local

class VibrationEnabledFlow(
  private val upstream: kotlinx.coroutines.flow.Flow<androidx.datastore.preferences.core.Preferences>,
  private val appPreferences: AppPreferences
) : kotlinx.coroutines.flow.Flow<Boolean> {
  override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
    // Suspends until upstream ends; exactly one Boolean is emitted per snapshot.
    upstream.collect(VibrationEnabledCollector(collector, appPreferences))
  }
}
