/*
 * Wraps a preferences flow as a cold flow of FirebaseConfig. Each collect subscribes to upstream
 * anew and converts every snapshot through FirebaseConfigCollector.
 */
package com.example.data.local

import androidx.datastore.preferences.core.Preferences

import com.example.data.model.FirebaseConfig

internal class FirebaseConfigFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Preferences>,
    private val appPreferences: AppPreferences
) : kotlinx.coroutines.flow.Flow<FirebaseConfig> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<FirebaseConfig>) {
        upstream.collect(FirebaseConfigCollector(collector, appPreferences))
    }
}
