/*
 * Sets the sound-enabled key on mutable preferences, overwriting any earlier value.
 */
package com.example.data.local

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.writeSoundEnabled(enabled: Boolean) {
    this[AppPreferences.KEY_SOUND_ENABLED] = enabled
}
