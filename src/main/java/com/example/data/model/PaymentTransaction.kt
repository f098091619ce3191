/*
 * Defines the Room entity for the transactions table, keyed by transaction ID.
 */
package com.example.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Both time fields default to construction time, the key is stored in column id and createdAt is
 * stored in column timestamp.
 */
@Entity(tableName = "transactions")
data class PaymentTransaction(
    @PrimaryKey @ColumnInfo(name = "id") val transactionId: String,
    val provider: String,
    val amount: String,
    val senderNumber: String,
    val rawSms: String,
    val status: TransactionStatus,
    val errorMessage: String? = null,
    @ColumnInfo(name = "timestamp") val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
