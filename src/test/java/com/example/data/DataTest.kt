/*
 * Runs the app's real repository, preferences and sync manager under Robolectric. AppTest resets
 * the singletons after each test, so every test starts with an empty database and empty DataStore.
 * The first test covers deduplication by transaction id, status changes and the count flows. The
 * second checks that the synchronous initial* values agree with the flows after each write. The
 * third checks how sync URLs and provider folders are built from the config.
 */
package com.example.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.AppTest
import com.example.data.model.FirebaseConfig
import com.example.data.model.PaymentTransaction
import com.example.data.model.TransactionStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DataTest : AppTest() {

    @Test
    fun repositoryStoresEachTrxIdOnceAndFollowsStatus() = runBlocking {
        val repository = app.repository
        val tx = PaymentTransaction("TRX001", "bKash", "500.00", "01712345678", "raw", TransactionStatus.PENDING, createdAt = 1000L)
        assertTrue(repository.insertIfNew(tx))
        // A second insert with the same id returns false and leaves the first row's amount as it
        // was.
        assertFalse(repository.insertIfNew(tx.copy(amount = "999.00")))
        assertEquals("500.00", repository.getTransactionById("TRX001")?.amount)

        // A failure status keeps the message that was passed with it.
        repository.updateStatus("TRX001", TransactionStatus.FAILED, "HTTP 500")
        assertEquals(TransactionStatus.FAILED to "HTTP 500", repository.getTransactionById("TRX001")!!.let { it.status to it.errorMessage })
        // Updating an unknown id neither throws nor creates a row.
        repository.updateStatus("UNKNOWN", TransactionStatus.COMPLETED)
        assertNull(repository.getTransactionById("UNKNOWN"))

        repository.insertIfNew(tx.copy(transactionId = "TRX002", createdAt = 500L))
        repository.insertIfNew(tx.copy(transactionId = "TRX003", status = TransactionStatus.COMPLETED))
        // Only PENDING and FAILED rows come back, oldest createdAt first. TRX002 at 500 comes
        // before TRX001 at 1000, and the COMPLETED TRX003 is left out.
        assertEquals(listOf("TRX002", "TRX001"), repository.getPendingOrFailedTransactions().map { it.transactionId })
        // Total 3, pending 1 (TRX002), failed 1 (TRX001) and completed 1 (TRX003).
        assertEquals(listOf(3, 1, 1, 1), listOf(repository.totalCount, repository.pendingCount, repository.failedCount, repository.completedCount).map { it.first() })
        repository.updateStatus("TRX001", TransactionStatus.COMPLETED)
        // Moving to COMPLETED with no message clears the error text from the earlier failure.
        assertNull(repository.getTransactionById("TRX001")!!.errorMessage)
        assertEquals(2, repository.completedCount.first())
    }

    @Test
    fun preferencesKeepBothStoresAndTheirRules() = runBlocking {
        val preferences = app.preferences
        // With nothing stored yet, every provider switch defaults to on, both synchronously and in
        // the flows.
        assertTrue(preferences.initialBkashEnabled && preferences.initialNagadEnabled && preferences.initialUpayEnabled && preferences.initialRocketEnabled)
        assertEquals(listOf(true, true, true, true), listOf(preferences.isBkashEnabled, preferences.isNagadEnabled, preferences.isUpayEnabled, preferences.isRocketEnabled).map { it.first() })

        preferences.setSoundEnabled(false)
        assertFalse(preferences.initialSoundEnabled)
        assertFalse(preferences.isSoundEnabled.first())

        preferences.setMonitoringActive(true)
        // The first activation records a start time. The sleep followed by a second activation
        // shows that a repeat call keeps the original time instead of taking a new one.
        val started = preferences.initialMonitoringStartTime
        assertTrue(started > 0)
        Thread.sleep(5)
        preferences.setMonitoringActive(true)
        assertEquals(started, preferences.monitoringStartTime.first())
        preferences.setMonitoringActive(false)
        // Turning monitoring off resets the start time to 0.
        assertEquals(0L, preferences.initialMonitoringStartTime)

        preferences.setAppLock(true, "1234")
        // Disabling the lock with a blank PIN keeps the stored PIN, while the enabled flag still
        // turns off.
        preferences.setAppLock(false, " ")
        assertEquals("1234", preferences.initialAppLockPin)
        assertEquals("1234", preferences.appLockPin.first())
        assertFalse(preferences.isAppLockEnabled.first())
    }

    @Test
    fun syncManagerBuildsProviderAndFlatUrls() {
        val sync = app.syncManager
        val config = FirebaseConfig(databaseURL = " demo.firebaseio.com/ ", apiKey = "key")
        assertEquals("https://demo.firebaseio.com/transactions/bkash/TRX1.json?auth=key", sync.buildFirebaseUrl(config, "bKash", "TRX1"))
        assertEquals("https://demo.firebaseio.com/transactions/TRX1.json?auth=key", sync.buildLegacyFirebaseUrl(config, "TRX1"))
        // With no database URL, the project id gives the -default-rtdb host. With no key, no auth
        // parameter is added. A longer provider name maps to its short folder.
        assertEquals("https://proj-default-rtdb.firebaseio.com/transactions/rocket/TRX2.json", sync.buildFirebaseUrl(FirebaseConfig(projectId = "proj"), "DBBL Rocket", "TRX2"))
        // With neither a database URL nor a project id, the result is an empty string.
        assertEquals("", sync.buildFirebaseUrl(FirebaseConfig(apiKey = "key"), "Nagad", "TRX3"))
        // Provider names that are not mapped are only trimmed and lower-cased, and their inner
        // spaces are kept.
        assertEquals(listOf("nagad", "upay", "other pay"), listOf("Nagad", " UPAY ", "Other Pay").map(sync::normalizeProviderFolder))
    }
}
