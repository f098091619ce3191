/*
 * Runs Compose UI tests under Robolectric on a fixed phone-sized screen, covering the welcome
 * flow, the PIN lock, provider toggles, custom SMS verification, the transactions list and the
 * update prompt. Each test first seeds state through app.preferences, storeRow or a
 * FirebaseStandIn HTTPS server that keeps a JSON tree in memory. It then launches the activity
 * inside use, so the activity is closed when the block ends. Finally it checks both what the
 * screen shows and what was persisted locally or on the server. Where a server is used,
 * saveFirebaseConfig gets its url before launch so the screens read and write that local tree.
 */
package com.example.ui

import android.os.vibrator.StepSegment
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.UiTest
import com.example.data.model.TransactionStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowVibrator
import stubs.FirebaseStandIn

@RunWith(AndroidJUnit4::class)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppScreensTest : UiTest() {
    /**
     * The four tab labels; seeing all of them means the main screen is shown.
     */
    private val tabs = listOf("Dashboard", "Providers", "Transactions", "Settings")

    @Test
    fun welcomeLeadsToTheTabsOnce() {
        // On the first launch the welcome screen is shown, and tapping Get Started must lead to
        // the tabs.
        launch().use {
            compose.onNodeWithText("Get Started").performClick()
            waitForText("Dashboard")
            tabs.forEach { compose.onNodeWithText(it).assertExists() }
        }
        // A second launch with the same app state must skip the welcome screen, so the choice
        // outlives the activity.
        launch().use {
            compose.onNodeWithText("Get Started").assertDoesNotExist()
            tabs.forEach { compose.onNodeWithText(it).assertExists() }
        }
    }

    @Test
    fun lockScreenOpensOnlyWithTheRightPin() {
        // The preferences are written before launch, so the lock screen is the first thing the
        // activity shows.
        runBlocking {
            app.preferences.setHasSeenWelcome(true)
            app.preferences.setAppLock(true, "1234")
        }
        launch().use {
            "1111".forEach { clickTag("pin_key_$it") }
            // A wrong four-digit entry must show the error and keep the tabs hidden behind the
            // lock.
            waitForText("Incorrect PIN. Try again.")
            compose.onNodeWithText("Settings").assertDoesNotExist()
            // Reads ShadowVibrator's static field by reflection to get the step segments of the
            // vibration played; -1 is VibrationEffect.DEFAULT_AMPLITUDE, so the pattern is pause,
            // pulse, pause, pulse.
            val pulses = ShadowVibrator::class.java.getDeclaredField("vibrationEffectSegments").apply { isAccessible = true }.get(null) as List<*>
            assertEquals(listOf(0f, -1f, 0f, -1f), pulses.map { (it as StepSegment).amplitude })
            // The Compose clock is moved 600 ms past the wrong attempt before the right PIN is
            // typed.
            compose.mainClock.advanceTimeBy(600)
            "1234".forEach { clickTag("pin_key_$it") }
            // Settings is a tab label, so its appearance means the lock has opened.
            waitForText("Settings")
        }
    }

    @Test
    fun providerTileTurnsItsProviderOffAndOn() {
        launchOnTab("Providers").use {
            clickTag("toggle_bkash")
            waitForText("bKash disabled")
            // initialBkashEnabled can be read at once after the tap, while the isBkashEnabled flow
            // is polled because it may update later.
            assertFalse(app.preferences.initialBkashEnabled)
            waitUntil { !runBlocking { app.preferences.isBkashEnabled.first() } }
            clickTag("toggle_bkash")
            waitForText("bKash enabled")
            assertTrue(app.preferences.initialBkashEnabled)
        }
    }

    @Test
    fun customSmsVerificationStoresAndSyncsOrExplains() {
        // saveFirebaseConfig points the app at this server's empty tree, and goOnline lets the
        // sync go ahead.
        val standIn = FirebaseStandIn().start()
        saveFirebaseConfig(standIn.url)
        goOnline()
        launchOnTab("Providers").use {
            // A full bKash message with a TrxID; 1,500.00 must come back as Tk 1500.00, with the
            // grouping comma gone.
            compose.onNodeWithTag("custom_sms_input").performTextInput("You have received Tk 1,500.00 from 01712345678 via bKash. TrxID BKA1234567")
            clickTag("verify_and_sync_button")
            waitForText("Verification Succeeded")
            compose.onNodeWithText("Tk 1500.00").assertExists()
            compose.onNodeWithText("BKA1234567").assertExists()
            // The row must be COMPLETED locally and on the server under both
            // transactions/bkash/<id> and transactions/<id>, read straight from the server's tree.
            assertEquals(TransactionStatus.COMPLETED, stored("BKA1234567")?.status)
            assertEquals("COMPLETED", (standIn.get("transactions/bkash/BKA1234567") as JSONObject).getString("status"))
            assertEquals("COMPLETED", (standIn.get("transactions/BKA1234567") as JSONObject).getString("status"))

            // The field is cleared first, because performTextInput appends; the second message has
            // no TrxID and must fail with the pattern error.
            compose.onNodeWithTag("custom_sms_input").performTextClearance()
            compose.onNodeWithTag("custom_sms_input").performTextInput("You have received Tk 200.00 from 01712345678 via bKash.")
            clickTag("verify_and_sync_button")
            waitForText("Verification Failed")
            compose.onNodeWithText("Could not identify a valid bKash, Nagad, Upay, or Rocket payment transaction pattern.").assertExists()
        }
        standIn.shutdown()
    }

    @Test
    fun transactionsAreListedFilteredRetriedAndDeleted() {
        // The three rows differ in both status and provider, so each filter below isolates exactly
        // one of them.
        storeRow("TRXDONE01", TransactionStatus.COMPLETED, "bKash")
        storeRow("TRXWAIT02", TransactionStatus.PENDING, "Nagad")
        storeRow("TRXFAIL03", TransactionStatus.FAILED, "Upay")
        launchOnTab("Transactions").use {
            // Asserts that exactly the named rows are present and the rest absent, by counting
            // nodes per row tag.
            fun shown(vararg ids: String) = listOf("TRXDONE01", "TRXWAIT02", "TRXFAIL03").forEach { id ->
                compose.onAllNodes(hasTestTag("transaction_row_$id")).assertCountEquals(if (id in ids) 1 else 0)
            }
            // Waits for the last stored row so the list has loaded before anything is counted.
            waitForTag("transaction_row_TRXFAIL03")
            shown("TRXDONE01", "TRXWAIT02", "TRXFAIL03")
            // The lower-case query wait02 must still find TRXWAIT02, so search ignores case.
            compose.onNodeWithTag("transaction_search_input").performTextInput("wait02")
            shown("TRXWAIT02")
            compose.onNodeWithTag("transaction_search_input").performTextClearance()
            compose.onNodeWithText("Pending").performClick()
            shown("TRXWAIT02")
            // A second click clears the chip; otherwise Pending and Upay together would match no
            // row and the next check would fail.
            compose.onNodeWithText("Pending").performClick()
            compose.onNodeWithText("Upay").performClick()
            shown("TRXFAIL03")
            compose.onNodeWithText("Upay").performClick()

            // A COMPLETED row's details offer no Retry, while a FAILED row's do; Delete then
            // removes the failed row from the list.
            clickTag("transaction_row_TRXDONE01")
            compose.onNodeWithText("Retry").assertDoesNotExist()
            compose.onNodeWithText("Close").performClick()
            clickTag("transaction_row_TRXFAIL03")
            compose.onNodeWithText("Retry").assertExists()
            compose.onNodeWithText("Delete").performClick()
            waitForTag("transaction_row_TRXFAIL03", present = false)
            shown("TRXDONE01", "TRXWAIT02")
        }
        // Checked after the activity has closed, against storage rather than the screen.
        assertNull(stored("TRXFAIL03"))
    }

    @Test
    fun newerVersionAtTheDatabaseShowsTheUpdateDialog() {
        // latest_version and download_link sit at the server's root; 1.0.4 must count as newer and
        // raise the dialog.
        val standIn = FirebaseStandIn().start()
        saveFirebaseConfig(standIn.url)
        standIn.put("latest_version", "1.0.4")
        standIn.put("download_link", "https://example.com/app-1.0.4.apk")
        launchOnTab("Dashboard").use { waitForText("Update Available: v1.0.4") }

        // At 1.0.3 no dialog may appear; the idle wait plus a 1.5 s sleep give a late check time
        // to show one before zero is asserted.
        standIn.put("latest_version", "1.0.3")
        launchOnTab("Dashboard").use {
            compose.waitForIdle()
            Thread.sleep(1500)
            compose.onAllNodesWithText("Update Available", substring = true).assertCountEquals(0)
        }
        standIn.shutdown()
    }
}
