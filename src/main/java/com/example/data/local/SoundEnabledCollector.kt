/*
 * Maps each Preferences snapshot to one sound-enabled Boolean and forwards it to the wrapped
 * downstream collector.
 */
package com.example.data.local

class SoundEnabledCollector(
  private val downstream: kotlinx.coroutines.flow.FlowCollector<Boolean>,
  private val appPreferences: AppPreferences
) : kotlinx.coroutines.flow.FlowCollector<androidx.datastore.preferences.core.Preferences> {
  override suspend fun emit(value: androidx.datastore.preferences.core.Preferences) {
    // A missing key falls back to initialSoundEnabled, so every snapshot still emits a value.
    val soundEnabled = value[AppPreferences.KEY_SOUND_ENABLED] ?: appPreferences.initialSoundEnabled
    downstream.emit(soundEnabled)
  }
}
