/*
 * Writes the given flag to the SIM 1 enabled preference within an edit.
 */
package com.example.data.local

import androidx.datastore.preferences.core.MutablePreferences

private fun MutablePreferences.setSim1Enabled(enabled: Boolean) {
    this[AppPreferences.KEY_SIM1_ENABLED] = enabled
}
