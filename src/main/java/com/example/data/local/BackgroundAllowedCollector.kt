/*
 * Maps each Preferences snapshot to one background-allowed Boolean and forwards it to the wrapped
 * downstream collector.
 */
package com.example.data.local

class BackgroundAllowedCollector(
  private val downstream: kotlinx.coroutines.flow.FlowCollector<Boolean>,
  private val appPreferences: AppPreferences
) : kotlinx.coroutines.flow.FlowCollector<androidx.datastore.preferences.core.Preferences> {
  override suspend fun emit(value: androidx.datastore.preferences.core.Preferences) {
    // A missing key falls back to initialBackgroundAllowed, so every snapshot still emits a value.
    val bgAllowed = value[AppPreferences.KEY_BACKGROUND_ALLOWED] ?: appPreferences.initialBackgroundAllowed
    downstream.emit(bgAllowed)
  }
}
