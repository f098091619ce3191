/*
 * Tests the Settings tab: editing the Firebase configuration or filling it from JSON, and the
 * connection test against two FirebaseStandIn servers. It also covers setting and clearing the
 * app-lock PIN, the permission rows, the SIM 2 switch with its effect on received SMS, and the
 * manual update check. The tap and type helpers scroll a tagged node into view first, because the
 * settings screen scrolls and a node off screen cannot be clicked. Each test launches the activity
 * inside use and reads persisted values through app.preferences. Servers it starts are shut down
 * after the launch block.
 */
package com.example.ui

import android.Manifest
import android.content.ComponentName
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.UiTest
import com.example.service.EpayNotificationListener
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.FirebaseStandIn

@RunWith(AndroidJUnit4::class)
class SettingsTest : UiTest() {

    /**
     * Scrolls before clicking and returns the interaction so it can be chained.
     */
    private fun tap(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()

    /**
     * performTextReplacement overwrites the field's whole content, whereas performTextInput would
     * append to it.
     */
    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performScrollTo().performTextReplacement(text)

    @Test
    fun firebaseValuesAreSavedTrimmedAndFilledFromJson() {
        launchOnTab("Settings").use {
            tap("firebase_edit_button")
            // The values carry surrounding spaces, and the saved config must hold them trimmed.
            type("fb_database_url", "  https://demo-pay-default-rtdb.firebaseio.com  ")
            type("fb_project_id", " demo-pay ")
            tap("save_config_button")
            waitForText("Firebase Configuration saved.")
            val saved = app.preferences.initialFirebaseConfig
            assertEquals("https://demo-pay-default-rtdb.firebaseio.com" to "demo-pay", saved.databaseURL to saved.projectId)

            tap("firebase_edit_button")
            type("fb_json_input", """{"project_info": {"project_id": "other-app", "project_number": "42"}, "client": [{"api_key": [{"current_key": "AIzaOther"}]}]}""")
            tap("fb_fill_from_json_button")
            compose.onNodeWithTag("fb_project_id").assertTextContains("other-app")
            compose.onNodeWithTag("fb_database_url").assertTextContains("https://other-app-default-rtdb.firebaseio.com")
            compose.onNodeWithTag("fb_api_key").assertTextContains("AIzaOther")
        }
    }

    @Test
    fun testConnectionReportsTheStandInsAnswer() {
        goOnline()
        val open = FirebaseStandIn().start()
        // The locked server answers 401 unless the auth query parameter equals right-secret; the
        // open one accepts every request.
        val locked = FirebaseStandIn(secret = "right-secret").start()
        saveFirebaseConfig(open.url)
        launchOnTab("Settings").use {
            tap("test_connection_button")
            waitForText("Connection successful! Database is accessible (HTTP 200).")
            tap("firebase_edit_button")
            // The form is pointed at the locked server with a wrong key, which must produce the
            // 401 message.
            type("fb_database_url", locked.url)
            type("fb_api_key", "wrong-secret")
            tap("test_connection_button")
            waitForText("HTTP 401 Unauthorized: Host found, but Realtime Database rules are locked.")
        }
        open.shutdown()
        locked.shutdown()
    }

    @Test
    fun pinMustBeFourMatchingDigitsAndThenGuardsTheApp() {
        launchOnTab("Settings").use {
            // Turning the lock on opens the PIN form. Two failures are checked before a valid
            // save: 123 is too short, and 2468 against 2469 do not match. Neither may enable the
            // lock.
            tap("app_lock_switch")
            compose.onNodeWithTag("pin_input").performTextInput("123")
            compose.onNodeWithTag("confirm_pin_input").performTextInput("123")
            compose.onNodeWithText("Save PIN").performClick()
            compose.onNodeWithTag("pin_error").assertTextContains("PIN must be exactly 4 digits.")
            compose.onNodeWithTag("pin_input").performTextReplacement("2468")
            compose.onNodeWithTag("confirm_pin_input").performTextReplacement("2469")
            compose.onNodeWithText("Save PIN").performClick()
            compose.onNodeWithTag("pin_error").assertTextContains("PINs do not match.")
            assertFalse(app.preferences.initialAppLockEnabled)

            compose.onNodeWithTag("confirm_pin_input").performTextReplacement("2468")
            compose.onNodeWithText("Save PIN").performClick()
            // Saving shows the lock screen at once, and entering 2468 must return to Settings,
            // where App Lock is visible.
            waitForText("Enter 4-Digit Security PIN")
            assertEquals("2468", app.preferences.initialAppLockPin)
            "2468".forEach { clickTag("pin_key_$it") }
            waitForText("App Lock")

            // Switching off must clear both the synchronously read flag and the stored flow, so
            // the next launch opens on Settings with no PIN.
            tap("app_lock_switch")
            waitUntil { !app.preferences.initialAppLockEnabled && !runBlocking { app.preferences.isAppLockEnabled.first() } }
        }
        launch().use { waitForText("Settings") }
    }

    @Test
    fun permissionRowsAskAndReadGrantedOnResume() {
        launchOnTab("Settings").use { scenario ->
            listOf("notification_permission_button", "notification_listener_button", "background_allow_button", "sms_permission_button").forEach { tap(it) }
            scenario.onActivity {
                assertArrayEquals(arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS), shadowOf(it).lastRequestedPermission.requestedPermissions)
            }
            // Grants three permissions and registers the notification listener in secure settings,
            // then moves the activity to STARTED and back to RESUMED so the rows are read again on
            // resume.
            shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.POST_NOTIFICATIONS)
            Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", ComponentName(app, EpayNotificationListener::class.java).flattenToString())
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            compose.onNodeWithText("Allowed").performScrollTo()
            // Exactly three rows must read Granted; one row shows Allowed instead and is scrolled
            // to before counting.
            compose.onAllNodesWithText("Granted").assertCountEquals(3)
        }
    }

    @Test
    fun sim2SwitchPersistsAndTheSmsPathHonoursIt() {
        launchOnTab("Settings").use {
            // The switch starts on, so one tap turns SIM 2 off, and the relaunch below checks that
            // this was persisted.
            tap("sim2_switch")
            waitUntil { !runBlocking { app.preferences.isSim2Enabled.first() } }
        }
        launchOnTab("Settings").use { compose.onNodeWithTag("sim2_switch").performScrollTo().assertIsOff() }

        // With monitoring on, the SMS from subscription 2 must be dropped while the same text from
        // subscription 1 is stored; the SIM 2 row is checked for absence only after the SIM 1 row
        // has appeared.
        setMonitoring(true)
        receiveSms("bKash", "You have received Tk 300.00 from 01712345678. TrxID SIMTWO001", subscription = 2)
        receiveSms("bKash", "You have received Tk 300.00 from 01712345678. TrxID SIMONE001", subscription = 1)
        waitUntil { stored("SIMONE001") != null }
        assertNull(stored("SIMTWO001"))
    }

    @Test
    fun checkForUpdatesTellsUpToDateOrOffersTheNewVersion() {
        val standIn = FirebaseStandIn().start()
        saveFirebaseConfig(standIn.url)
        // 1.0.3 must be reported as up to date and 1.0.4 as newer, which bounds the app's own
        // version between them.
        standIn.put("latest_version", "1.0.3")
        standIn.put("download_link", "https://example.com/app.apk")
        launchOnTab("Settings").use {
            tap("check_updates_button")
            waitForText("App is Up to Date")
            compose.onNodeWithText("OK").performClick()

            // The server value changes without a relaunch, so the second tap only passes if each
            // check fetches the version again.
            standIn.put("latest_version", "1.0.4")
            tap("check_updates_button")
            waitForText("Update Available: v1.0.4")
            compose.onNodeWithText("App is Up to Date").assertDoesNotExist()
        }
        standIn.shutdown()
    }
}
