/*
 * Writes the given flag to the background-allowed preference within an edit.
 */
package com.example.data.local

import androidx.datastore.preferences.core.MutablePreferences

private fun MutablePreferences.setBackgroundAllowed(allowed: Boolean) {
    this[AppPreferences.KEY_BACKGROUND_ALLOWED] = allowed
}
