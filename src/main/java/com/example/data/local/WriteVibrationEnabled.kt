/*
 * Sets the vibration-enabled key on mutable preferences, overwriting any earlier value.
 */
package com.example.data.local

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.writeVibrationEnabled(enabled: Boolean) {
    this[AppPreferences.KEY_VIBRATION_ENABLED] = enabled
}
