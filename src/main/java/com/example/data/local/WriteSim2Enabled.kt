package com.example.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Stores whether SIM2 is enabled ([enabled]). */
fun MutablePreferences.writeSim2Enabled(enabled: Boolean) {
    // Overwrites any previous value stored under this key in this preferences instance.
    this[AppPreferences.KEY_SIM2_ENABLED] = enabled
}
