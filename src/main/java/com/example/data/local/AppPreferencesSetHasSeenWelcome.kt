/*
 * Writes the given flag to the has-seen-welcome preference within an edit.
 */
package com.example.data.local

import androidx.datastore.preferences.core.MutablePreferences

private fun MutablePreferences.setHasSeenWelcome(seen: Boolean) {
    this[AppPreferences.KEY_HAS_SEEN_WELCOME] = seen
}
