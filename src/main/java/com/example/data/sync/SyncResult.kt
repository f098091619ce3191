/*
 * Outcome of a sync: either a synced count with message, or an error.
 */
package com.example.data.sync

sealed class SyncResult {
    data class Success(val syncedCount: Int, val message: String) : SyncResult()
    data class Failure(val error: String) : SyncResult()
}
