/*
 * Room DAO for the transactions table. Writes and one-shot reads are suspend calls, and the Flow
 * queries re-emit whenever the table changes.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.example.data.model.PaymentTransaction
import com.example.data.model.TransactionStatus

import kotlinx.coroutines.flow.Flow

@Dao
interface TransactionDao {
    /**
     * On a key conflict, REPLACE deletes the old row and inserts this one. The returned Long is
     * the row id of the inserted row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(transaction: PaymentTransaction): Long

    /**
     * Rows are matched by primary key, so an entity with no stored match changes nothing.
     */
    @Update
    suspend fun update(transaction: PaymentTransaction)

    @Query("DELETE FROM transactions WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("SELECT * FROM transactions ORDER BY timestamp DESC")
    fun getAllTransactions(): Flow<List<PaymentTransaction>>

    @Query("SELECT * FROM transactions WHERE status = :status ORDER BY timestamp DESC")
    fun getTransactionsByStatus(status: TransactionStatus): Flow<List<PaymentTransaction>>

    /**
     * Returns null when no row has the given id.
     */
    @Query("SELECT * FROM transactions WHERE id = :id")
    suspend fun getTransactionById(id: String): PaymentTransaction?

    @Query("SELECT * FROM transactions WHERE status = 'PENDING' OR status = 'FAILED' ORDER BY timestamp ASC")
    suspend fun getPendingOrFailedTransactions(): List<PaymentTransaction>
    
    /**
     * Emits zero, not nothing, when no row has the given status.
     */
    @Query("SELECT COUNT(*) FROM transactions WHERE status = :status")
    fun getCountByStatus(status: TransactionStatus): Flow<Int>

    @Query("SELECT COUNT(*) FROM transactions")
    fun getTotalCount(): Flow<Int>

    @Query("DELETE FROM transactions")
    suspend fun clearAll()
}
