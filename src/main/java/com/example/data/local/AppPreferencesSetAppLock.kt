/*
 * Updates the app lock flag, PIN and type inside a preferences edit.
 */
package com.example.data.local

import androidx.datastore.preferences.core.MutablePreferences

private fun MutablePreferences.setAppLock(enabled: Boolean, pin: String, type: String) {
    this[AppPreferences.KEY_APP_LOCK_ENABLED] = enabled
    // A blank PIN leaves any stored PIN unchanged.
    if (pin.isNotBlank()) {
        this[AppPreferences.KEY_APP_LOCK_PIN] = pin
    }
    this[AppPreferences.KEY_APP_LOCK_TYPE] = type
}
