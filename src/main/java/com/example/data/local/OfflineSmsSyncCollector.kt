/*
 * Maps each Preferences snapshot to one offline-SMS-sync Boolean and forwards it to the wrapped
 * downstream collector.
 */
package com.example.data.local

class OfflineSmsSyncCollector(
  private val downstream: kotlinx.coroutines.flow.FlowCollector<Boolean>,
  private val appPreferences: AppPreferences
) : kotlinx.coroutines.flow.FlowCollector<androidx.datastore.preferences.core.Preferences> {
  override suspend fun emit(value: androidx.datastore.preferences.core.Preferences) {
    // A missing key falls back to initialOfflineSmsSync, so every snapshot still emits a value.
    val offlineSmsSync = value[AppPreferences.KEY_OFFLINE_SMS_SYNC] ?: appPreferences.initialOfflineSmsSync
    downstream.emit(offlineSmsSync)
  }
}
