/*
 * Lists the three states a transaction can have: pending, completed or failed.
 */
package com.example.data.model

enum class TransactionStatus {
    PENDING, COMPLETED, FAILED
}
