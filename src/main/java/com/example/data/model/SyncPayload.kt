/*
 * Holds one received transaction's fields, all text except the Long receivedAt.
 */
package com.example.data.model

data class SyncPayload(
    val amount: String,
    val senderNumber: String,
    val transactionId: String,
    val provider: String,
    val receivedAt: Long,
    val status: String
)
