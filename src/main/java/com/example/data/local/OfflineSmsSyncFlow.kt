/*
 * Flow<Boolean> that, on each collect call, reads upstream through a fresh OfflineSmsSyncCollector
 * wrapping the caller's collector.
 */
package com.example.data.local

class OfflineSmsSyncFlow(
  private val upstream: kotlinx.coroutines.flow.Flow<androidx.datastore.preferences.core.Preferences>,
  private val appPreferences: AppPreferences
) : kotlinx.coroutines.flow.Flow<Boolean> {
  override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
    // Suspends until upstream ends; exactly one Boolean is emitted per snapshot.
    upstream.collect(OfflineSmsSyncCollector(collector, appPreferences))
  }
}
