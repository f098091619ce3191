/*
 * Copies each of the seven FirebaseConfig fields into its own preference key inside a DataStore
 * edit, trimming whitespace from every value first.
 */
package com.example.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.model.FirebaseConfig

private fun MutablePreferences.saveFirebaseConfig(config: FirebaseConfig) {
    // Trimming stores " abc " as "abc", so padded input is not saved with its spaces.
    this[AppPreferences.KEY_FIREBASE_API_KEY] = config.apiKey.trim()
    this[AppPreferences.KEY_FIREBASE_AUTH_DOMAIN] = config.authDomain.trim()
    this[AppPreferences.KEY_FIREBASE_DB_URL] = config.databaseURL.trim()
    this[AppPreferences.KEY_FIREBASE_PROJECT_ID] = config.projectId.trim()
    this[AppPreferences.KEY_FIREBASE_STORAGE_BUCKET] = config.storageBucket.trim()
    this[AppPreferences.KEY_FIREBASE_MESSAGING_SENDER_ID] = config.messagingSenderId.trim()
    this[AppPreferences.KEY_FIREBASE_APP_ID] = config.appId.trim()
}
