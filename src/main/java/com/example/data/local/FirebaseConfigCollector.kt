/*
 * Maps each DataStore Preferences snapshot to a FirebaseConfig and forwards it to a downstream
 * collector, one config per snapshot. Each field is read from its own stored key and, when that
 * key is absent, taken from the matching field of appPreferences.initialFirebaseConfig.
 */
package com.example.data.local

import androidx.datastore.preferences.core.Preferences

import com.example.data.model.FirebaseConfig

import kotlinx.coroutines.flow.FlowCollector

/** Builds a [FirebaseConfig] from stored preferences, taking each missing field from the initial config. */
internal class FirebaseConfigCollector(
    private val downstream: FlowCollector<FirebaseConfig>,
    private val appPreferences: AppPreferences
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Fallback is per field: a snapshot holding only the API key yields that stored key plus
        // the other six fields from initialFirebaseConfig.
        val config = FirebaseConfig(
            apiKey = value[AppPreferences.KEY_FIREBASE_API_KEY] ?: appPreferences.initialFirebaseConfig.apiKey,
            authDomain = value[AppPreferences.KEY_FIREBASE_AUTH_DOMAIN] ?: appPreferences.initialFirebaseConfig.authDomain,
            databaseURL = value[AppPreferences.KEY_FIREBASE_DB_URL] ?: appPreferences.initialFirebaseConfig.databaseURL,
            projectId = value[AppPreferences.KEY_FIREBASE_PROJECT_ID] ?: appPreferences.initialFirebaseConfig.projectId,
            storageBucket = value[AppPreferences.KEY_FIREBASE_STORAGE_BUCKET] ?: appPreferences.initialFirebaseConfig.storageBucket,
            messagingSenderId = value[AppPreferences.KEY_FIREBASE_MESSAGING_SENDER_ID] ?: appPreferences.initialFirebaseConfig.messagingSenderId,
            appId = value[AppPreferences.KEY_FIREBASE_APP_ID] ?: appPreferences.initialFirebaseConfig.appId
        )
        // This call suspends the upstream collect, so a slow downstream collector holds back the
        // next preferences snapshot.
        downstream.emit(config)
    }
}
