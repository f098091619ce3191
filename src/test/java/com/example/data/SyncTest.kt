/*
 * Shows how syncTransaction sorts failures by cause. Against a FirebaseStandIn server that
 * requires a different secret, the 401 reply marks the row FAILED and the HTTP status leads its
 * message. Against a server that no longer answers, the network error keeps the row PENDING for a
 * later retry. In both cases it returns false.
 */
package com.example.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.AppTest
import com.example.data.model.TransactionStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.FirebaseStandIn

@RunWith(AndroidJUnit4::class)
class SyncTest : AppTest() {

    @Test
    fun refusedKeyFailsTheRowAndUnreachableDatabaseLeavesItPending() {
        goOnline()
        storeRow("TRX401", TransactionStatus.PENDING)
        // The server expects one secret while the config sends another, so the write is refused.
        val locked = FirebaseStandIn(secret = "right-secret").start()
        saveFirebaseConfig(locked.url, apiKey = "wrong-secret")
        assertFalse(runBlocking { app.syncManager.syncTransaction(stored("TRX401")!!) })
        val refused = stored("TRX401")!!
        assertEquals(TransactionStatus.FAILED, refused.status)
        assertTrue(refused.errorMessage!!.startsWith("HTTP 401: Unauthorized"))
        locked.shutdown()

        // Starting a server and then shutting it down gives a URL whose port no longer answers.
        val gone = FirebaseStandIn().start().also { it.shutdown() }
        saveFirebaseConfig(gone.url)
        assertFalse(runBlocking { app.syncManager.syncTransaction(stored("TRX401")!!) })
        val waiting = stored("TRX401")!!
        assertEquals(TransactionStatus.PENDING, waiting.status)
        assertTrue(waiting.errorMessage!!.startsWith("Network error: "))
    }
}
