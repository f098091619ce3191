/*
 * Writes the given flag to the offline SMS sync preference within an edit.
 */
package com.example.data.local

import androidx.datastore.preferences.core.MutablePreferences

private fun MutablePreferences.setOfflineSmsSync(enabled: Boolean) {
    this[AppPreferences.KEY_OFFLINE_SMS_SYNC] = enabled
}
