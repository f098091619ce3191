package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

// I/O failures while reading fall back to empty preferences; anything else is rethrown.
private suspend inline fun FlowCollector<Preferences>.catchSafeData(exception: Throwable) {
    // Downstream readers then see every key as absent instead of the flow failing.
    if (exception is IOException) {
        emit(emptyPreferences())
    } else {
        throw exception
    }
}
