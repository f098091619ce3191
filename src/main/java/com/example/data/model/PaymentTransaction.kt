package com.example.data.model

data class PaymentTransaction(
    val transactionId: String,
    val provider: String,
    val amount: String,
    val senderNumber: String,
    val rawSms: String,
    val status: TransactionStatus,
    val errorMessage: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
