package com.example.data.local

import androidx.datastore.preferences.core.Preferences

/**
 * Emits once per Preferences update, so changes to other keys repeat an unchanged value.
 */
class NagadFlowCollector<T>(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
    private val appPreferences: AppPreferences
) : kotlinx.coroutines.flow.FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value that is not Preferences throws ClassCastException here.
        val preferences: Preferences = value as Preferences
        // Falls back to the initial setting while the key is unset
        collector.emit(
            preferences.get(AppPreferences.KEY_PROVIDER_NAGAD) ?: appPreferences.initialNagadEnabled
        )
    }
}
