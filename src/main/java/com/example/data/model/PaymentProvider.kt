/*
 * Enumerates four payment providers with display names and approved sender strings, and fromString
 * looks one up by text.
 */
package com.example.data.model

enum class PaymentProvider(val displayName: String, val approvedSenders: List<String>) {
    BKASH(
        "bKash",
        listOf("bKash", "BKASH", "bkash", "16247")
    ),
    NAGAD(
        "Nagad",
        listOf("NAGAD", "Nagad", "nagad", "16167")
    ),
    UPAY(
        "Upay",
        listOf("upay", "Upay", "UPAY", "UCB", "16268")
    ),
    ROCKET(
        "Rocket",
        listOf("16216", "Rocket", "ROCKET", "rocket", "DBBL", "+16216")
    );

    companion object {
        fun fromString(value: String): PaymentProvider? {
            // The match ignores case against the enum name or display name, so "bkash" gives
            // BKASH, and unknown text returns null.
            return entries.find { it.name.equals(value, ignoreCase = true) || it.displayName.equals(value, ignoreCase = true) }
        }
    }
}
