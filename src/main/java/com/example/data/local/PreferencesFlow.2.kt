package com.example.data.local

import androidx.datastore.preferences.core.Preferences

/**
 * Cold flow: every collect call subscribes to source again, passing values through
 * PreferencesFlowCollector.
 */
class PreferencesFlow(
    private val source: kotlinx.coroutines.flow.Flow<Preferences>,
    private val appPreferences: AppPreferences
) : kotlinx.coroutines.flow.Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        source.collect(com.example.data.local.PreferencesFlowCollector(collector, appPreferences))
    }
}
