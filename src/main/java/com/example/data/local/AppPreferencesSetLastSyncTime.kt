/*
 * Stores the given timestamp, unchanged, as the last sync time preference.
 */
package com.example.data.local

import androidx.datastore.preferences.core.MutablePreferences

private fun MutablePreferences.setLastSyncTime(timestamp: Long) {
    this[AppPreferences.KEY_LAST_SYNC_TIME] = timestamp
}
