/*
 * Writes the enabled flag to the boolean key of the given payment provider only, leaving other
 * providers' flags as they were.
 */
package com.example.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.model.PaymentProvider

private fun MutablePreferences.setProviderEnabled(provider: PaymentProvider, enabled: Boolean) {
    // Each listed provider maps to a separate key, for example NAGAD sets only KEY_PROVIDER_NAGAD.
    when (provider) {
        PaymentProvider.BKASH -> this[AppPreferences.KEY_PROVIDER_BKASH] = enabled
        PaymentProvider.NAGAD -> this[AppPreferences.KEY_PROVIDER_NAGAD] = enabled
        PaymentProvider.UPAY -> this[AppPreferences.KEY_PROVIDER_UPAY] = enabled
        PaymentProvider.ROCKET -> this[AppPreferences.KEY_PROVIDER_ROCKET] = enabled
    }
}
