/*
 * Groups one SMS's provider, amount, sender, transaction ID and raw text.
 */
package com.example.data.model

data class ParsedTransaction(
    val provider: PaymentProvider,
    val amount: String,
    val senderNumber: String,
    val transactionId: String,
    val rawSms: String
)
