package com.example.data.local

import androidx.datastore.preferences.core.Preferences

/**
 * Emits once per Preferences update, so changes to other keys repeat an unchanged value.
 */
class UpayFlowCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
    private val appPreferences: AppPreferences
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Falls back to the initial setting while the key is unset
        collector.emit(
            value.get(AppPreferences.KEY_PROVIDER_UPAY) ?: appPreferences.initialUpayEnabled
        )
    }
}
