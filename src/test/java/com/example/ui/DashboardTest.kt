/*
 * Tests the Dashboard tab: the monitoring switch and its configuration gate, tone, service start
 * and stop and running clock, then the status totals and the filtered list they open. It also
 * covers the sync button against a FirebaseStandIn server, the empty state and row details. Rows
 * are seeded with storeRow and read back with stored. Service starts and stops come from
 * Robolectric's shadow of the application, and played tones from ShadowToneGenerator.
 */
package com.example.ui

import android.content.ComponentName
import android.media.ToneGenerator
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.UiTest
import com.example.data.model.TransactionStatus
import com.example.service.MonitoringService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToneGenerator
import stubs.FirebaseStandIn
import java.time.Duration

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DashboardTest : UiTest() {
    /**
     * The monitoring service component, compared against the start and stop intents Robolectric
     * records.
     */
    private val service = ComponentName("com.example", MonitoringService::class.java.name)

    @Test
    fun monitoringSwitchNeedsAConfigurationAndStartsTheService() {
        launchOnTab("Dashboard").use {
            // Without a Firebase configuration the switch must do nothing: no saved flag, no
            // started service, no tone. The sleep and idle give any asynchronous reaction time to
            // show before its absence is asserted.
            clickTag("monitoring_toggle")
            Thread.sleep(500)
            compose.waitForIdle()
            assertFalse(app.preferences.initialMonitoringActive)
            assertNull(shadowOf(app).nextStartedService)
            assertEquals(emptyList<Int>(), ShadowToneGenerator.getPlayedTones().map { it.type() })
        }
        // Any database URL meets the gate, so the same toggle now turns monitoring on.
        saveFirebaseConfig("https://demo-default-rtdb.firebaseio.com")
        launchOnTab("Dashboard").use {
            clickTag("monitoring_toggle")
            waitForText("Monitoring Active")
            // Exactly one TONE_PROP_BEEP must have played when monitoring starts.
            waitUntil { ShadowToneGenerator.getPlayedTones().map { it.type() } == listOf(ToneGenerator.TONE_PROP_BEEP) }
            assertEquals(true, app.preferences.initialMonitoringActive)
            waitUntil { shadowOf(app).peekNextStartedService()?.component == service }
            // The clock needs both real and main-looper time: each poll sleeps 300 ms and idles
            // the looper by one second. It passes once the text reads 00:00:01 to 00:00:09, within
            // 5 s.
            compose.waitUntil(5_000) {
                Thread.sleep(300)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))
                Regex("""00:00:0[1-9]""").matches(durationText())
            }

            // Stopping must save the flag as off, stop the same service and reset the clock to
            // 00:00:00.
            clickTag("monitoring_toggle")
            waitForText("Monitoring Stopped")
            assertFalse(app.preferences.initialMonitoringActive)
            waitUntil { shadowOf(app).nextStoppedService?.component == service }
            compose.onNodeWithTag("running_duration").assertTextEquals("00:00:00")
        }
    }

    /**
     * Joins the node's Text semantics so the clock's current string can be matched inside
     * waitUntil without asserting.
     */
    private fun durationText() = compose.onNodeWithTag("running_duration").fetchSemanticsNode()
        .config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString()

    @Test
    fun totalsFollowTheRowsAndOpenTheFilteredList() {
        // Gives the counts 1 completed, 2 pending, 1 failed and 4 in total.
        storeRow("TRXA", TransactionStatus.COMPLETED)
        storeRow("TRXB", TransactionStatus.PENDING)
        storeRow("TRXC", TransactionStatus.PENDING)
        storeRow("TRXD", TransactionStatus.FAILED)
        launchOnTab("Dashboard").use {
            val totals = listOf("stat_total" to "4", "stat_completed" to "1", "stat_pending" to "2", "stat_failed" to "1")
            // A card matches when its tag has a descendant showing the count in the unmerged tree;
            // polling for up to 15 s lets the totals catch up with storage.
            compose.waitUntil(15_000) {
                totals.all { (tag, count) ->
                    compose.onAllNodes(hasTestTag(tag) and hasAnyDescendant(hasText(count)), useUnmergedTree = true).fetchSemanticsNodes().size == 1
                }
            }
            // Tapping the pending card must open a list holding only the two pending rows.
            clickTag("stat_pending")
            waitForTag("transaction_row_TRXB")
            listOf("TRXA" to 0, "TRXB" to 1, "TRXC" to 1, "TRXD" to 0).forEach { (id, count) ->
                compose.onAllNodes(hasTestTag("transaction_row_$id")).assertCountEquals(count)
            }
        }
    }

    @Test
    fun syncButtonPushesPendingRowsAndShowsTheResult() {
        // Both the PENDING and the FAILED row are expected to sync, which gives 2 in the message
        // and COMPLETED for both.
        val standIn = FirebaseStandIn().start()
        saveFirebaseConfig(standIn.url)
        goOnline()
        storeRow("TRXP1", TransactionStatus.PENDING)
        storeRow("TRXP2", TransactionStatus.FAILED)
        launchOnTab("Dashboard").use {
            clickTag("sync_now_button")
            // Idles the main looper 400 ms after the tap so work posted by the click runs before
            // the message is awaited.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            waitForText("Successfully verified and synced 2 transaction(s).")
            assertEquals(TransactionStatus.COMPLETED to TransactionStatus.COMPLETED, stored("TRXP1")!!.status to stored("TRXP2")!!.status)
            compose.onNodeWithText("Dismiss").performClick()
            compose.onNodeWithTag("sync_message").assertDoesNotExist()
        }
        standIn.shutdown()
    }

    @Test
    fun emptyStateAndRowDetails() {
        launchOnTab("Dashboard").use {
            // With no stored rows the empty-state text shows.
            waitForText("No payment records yet")
        }
        storeRow("TRXDONE", TransactionStatus.COMPLETED)
        storeRow("TRXWAIT", TransactionStatus.PENDING)
        launchOnTab("Dashboard").use {
            waitForTag("recent_row_TRXWAIT")
            // A row may lie below the fold of the lazy list, so each is scrolled into view before
            // it is clicked.
            compose.onNodeWithTag("dashboard_list").performScrollToNode(hasTestTag("recent_row_TRXWAIT"))
            clickTag("recent_row_TRXWAIT")
            // A PENDING row's details offer Re-sync; a COMPLETED row's do not.
            compose.onNodeWithText("Re-sync").assertExists()
            compose.onNodeWithText("Close").performClick()
            compose.onNodeWithTag("dashboard_list").performScrollToNode(hasTestTag("recent_row_TRXDONE"))
            clickTag("recent_row_TRXDONE")
            compose.onNodeWithText("Re-sync").assertDoesNotExist()
        }
    }
}
