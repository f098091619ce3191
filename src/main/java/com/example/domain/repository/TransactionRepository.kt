/*
 * Wraps the transaction DAO so callers read transactions and per-status counts as flows and write
 * through suspend calls. The list and count flows are built once, when the repository is
 * constructed. insertIfNew and updateStatus each look the row up by id before deciding whether to
 * write.
 */
package com.example.domain.repository

import com.example.data.local.TransactionDao
import com.example.data.model.PaymentTransaction
import com.example.data.model.TransactionStatus
import kotlinx.coroutines.flow.Flow

class TransactionRepository(private val transactionDao: TransactionDao) {

    /**
     * Created once per repository, so every collector shares this flow object instead of issuing a
     * new DAO query on each access.
     */
    val allTransactions: Flow<List<PaymentTransaction>> = transactionDao.getAllTransactions()

    val totalCount: Flow<Int> = transactionDao.getTotalCount()

    val pendingCount: Flow<Int> = transactionDao.getCountByStatus(TransactionStatus.PENDING)

    val failedCount: Flow<Int> = transactionDao.getCountByStatus(TransactionStatus.FAILED)

    val completedCount: Flow<Int> = transactionDao.getCountByStatus(TransactionStatus.COMPLETED)

    fun getTransactionsByStatus(status: TransactionStatus): Flow<List<PaymentTransaction>> {
        return transactionDao.getTransactionsByStatus(status)
    }

    suspend fun getTransactionById(trxId: String): PaymentTransaction? {
        return transactionDao.getTransactionById(trxId)
    }

    suspend fun getPendingOrFailedTransactions(): List<PaymentTransaction> {
        return transactionDao.getPendingOrFailedTransactions()
    }

    /**
     * Helper to insert new transactions. Returns true if the transaction was actually inserted,
     * false if it already existed (by matching the transactionId/trxId).
     */
    suspend fun insertIfNew(transaction: PaymentTransaction): Boolean {
        // The lookup by id comes first, so a duplicate id returns false without ever calling
        // insert.
        val existing = transactionDao.getTransactionById(transaction.transactionId)
        if (existing != null) {
            return false // Already exists
        }
        val rowId = transactionDao.insert(transaction)
        // A row id of -1 from the DAO is reported as not inserted.
        return rowId != -1L
    }

    suspend fun updateStatus(transactionId: String, status: TransactionStatus, errorMessage: String? = null) {
        // An unknown id makes this a no-op. Because errorMessage defaults to null, a status change
        // without a message clears any earlier one.
        val existing = transactionDao.getTransactionById(transactionId)
        if (existing != null) {
            val updated = existing.copy(
                status = status,
                errorMessage = errorMessage,
                updatedAt = System.currentTimeMillis()
            )
            transactionDao.update(updated)
        }
    }

    suspend fun deleteById(transactionId: String) {
        transactionDao.deleteById(transactionId)
    }

    suspend fun clearAll() {
        transactionDao.clearAll()
    }
}
