/*
 * Maps each Preferences snapshot from the source into the has-seen-welcome Boolean, with
 * WelcomeFlowCollector doing the per-value conversion.
 */
package com.example.data.local

import androidx.datastore.preferences.core.Preferences

class WelcomeFlow(
    private val source: kotlinx.coroutines.flow.Flow<Preferences>,
    private val appPreferences: AppPreferences
) : kotlinx.coroutines.flow.Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        // Each collect call starts a new collection of source, with its own wrapper around the
        // downstream collector.
        source.collect(WelcomeFlowCollector(collector, appPreferences))
    }
}
