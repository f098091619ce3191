/*
 * Runs the app's SMS pipeline end to end under Robolectric. It covers SMS_RECEIVED broadcasts
 * carrying PDUs built by Pdu, the restart receiver importing an inbox served by FakeSmsProvider,
 * the notification listener and the foreground MonitoringService. Each test instance owns a
 * FirebaseStandIn server, which stopStandIn shuts down afterwards. The tests check stored rows,
 * posted notifications and what the server holds. Because the receiver works in the background,
 * checks either poll with waitUntil or sleep and then idle the main looper.
 */
package com.example.receiver

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.provider.Telephony
import android.service.notification.StatusBarNotification
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.AppTest
import com.example.FakeSmsProvider
import com.example.data.model.PaymentProvider
import com.example.data.model.TransactionStatus
import com.example.service.EpayNotificationListener
import com.example.service.MonitoringService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelephony
import stubs.FirebaseStandIn

@RunWith(AndroidJUnit4::class)
class SmsJobsTest : AppTest() {
    /**
     * JUnit builds a new instance for each test, so every test gets its own running server.
     */
    private val standIn = FirebaseStandIn().start()
    private val body = "You have received Tk 1,500.00 from 01712345678. Fee Tk 0.00. Balance Tk 2,000.00. TrxID BKA1234567 at 16/12/2026 10:00"

    @After
    fun stopStandIn() = standIn.shutdown()

    /**
     * Every SMS here comes from the provider's sender id, optionally tagged with a subscription
     * id.
     */
    private fun receiveSms(text: String = body, subscription: Int? = null) = receiveSms("bKash", text, subscription)

    /** Lets the receiver's background work run, then reads the row it stored. */
    private fun settledRow(id: String = "BKA1234567") = run {
        // A fixed wait is used rather than polling. Several callers expect no row at all, and a
        // poll could not tell that from work that has not finished yet.
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
        stored(id)
    }

    @Test
    fun paymentSmsIsStoredNotifiedAndSyncedOnce() {
        // Monitoring, a database URL and a validated network are all set, so the row can move from
        // PENDING to COMPLETED.
        setMonitoring(true)
        saveFirebaseConfig(standIn.url)
        goOnline()
        receiveSms()
        waitUntil { stored("BKA1234567")?.status == TransactionStatus.COMPLETED }
        val row = stored("BKA1234567")!!
        assertEquals(listOf("bKash", "1500.00", "01712345678"), listOf(row.provider, row.amount, row.senderNumber))
        // single() also asserts that exactly one notification was posted.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("bKash Payment Received: Tk 1500.00", notification.extras.getString(Notification.EXTRA_TITLE))
        // The row is written under the provider folder and also under the flat path, and the flat
        // copy records the provider name.
        assertEquals("COMPLETED", (standIn.get("transactions/bkash/BKA1234567") as JSONObject).getString("status"))
        assertEquals("bKash", (standIn.get("transactions/BKA1234567") as JSONObject).getString("provider"))

        // The same SMS again must not add a second row, and the sleep gives the receiver time to
        // try.
        receiveSms()
        Thread.sleep(1000)
        assertEquals(1, runBlocking { app.repository.totalCount.first() })
    }

    @Test
    fun monitoringOffProviderOffOrSimOffStoresNothing() {
        // Monitoring is off by default, so the first SMS is dropped.
        receiveSms()
        assertNull(settledRow())

        setMonitoring(true)
        // With monitoring on but the provider switched off, the SMS is still dropped.
        runBlocking { app.preferences.setProviderEnabled(PaymentProvider.BKASH, false) }
        receiveSms()
        assertNull(settledRow())

        runBlocking {
            app.preferences.setProviderEnabled(PaymentProvider.BKASH, true)
            // With SIM 2 disabled, an SMS tagged with subscription 2 is dropped even though
            // everything else is on.
            app.preferences.setSim2Enabled(false)
        }
        receiveSms(subscription = 2)
        assertNull(settledRow())
    }

    @Test
    fun withoutNetworkTheRowWaitsOrFails() {
        setMonitoring(true)
        receiveSms()
        // With no network and offline SMS sync at its default, the row is kept as PENDING.
        assertEquals(TransactionStatus.PENDING, settledRow()?.status)

        // Once offline sync is disabled, a new transaction id is needed, because the old one is
        // already stored. The new row fails at once with the no-internet message.
        runBlocking { app.preferences.setOfflineSmsSync(false) }
        receiveSms(text = body.replace("BKA1234567", "BKB1234567"))
        val failed = settledRow("BKB1234567")!!
        assertEquals(TransactionStatus.FAILED to "No internet connection (Offline SMS Sync is disabled)", failed.status to failed.errorMessage)
    }

    @Test
    fun restartStartsTheServiceAndImportsTheInbox() {
        setMonitoring(true)
        // rows lives in a companion object shared by all tests, so it is cleared before use.
        FakeSmsProvider.rows.clear()
        FakeSmsProvider.rows += mapOf(
            Telephony.Sms._ID to 1L, Telephony.Sms.ADDRESS to "bKash", Telephony.Sms.BODY to body,
            Telephony.Sms.DATE to 1_765_000_000_000L, Telephony.Sms.SUBSCRIPTION_ID to 1
        )
        // Registering under the "sms" authority lets the app's inbox query reach FakeSmsProvider,
        // and reading it needs READ_SMS granted.
        Robolectric.setupContentProvider(FakeSmsProvider::class.java, "sms")
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)

        app.sendBroadcast(Intent(app, ServiceRestartReceiver::class.java).setAction(ServiceRestartReceiver.ACTION_RESTART_MONITORING))
        shadowOf(Looper.getMainLooper()).idle()
        // The restart broadcast must start MonitoringService, as well as import the inbox.
        assertEquals(ComponentName(app, MonitoringService::class.java), shadowOf(app).nextStartedService.component)
        waitUntil { stored("BKA1234567") != null }
        // The imported row takes its creation time from the inbox DATE column, not from the moment
        // of import.
        assertEquals(1_765_000_000_000L, stored("BKA1234567")!!.createdAt)
    }

    @Test
    fun postedNotificationIsParsedWhenTheInboxHasNothing() {
        setMonitoring(true)
        // With this package as the default SMS app, the test shows that a notification from it is
        // parsed while one from another package is not.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging")
        val listener = Robolectric.buildService(EpayNotificationListener::class.java).create().get()
        fun post(fromPackage: String, trxId: String) {
            val notification = Notification.Builder(app, "any")
                .setContentTitle("bKash")
                .setContentText("You have received Tk 750.00 from 01812345678. TrxID $trxId")
                .build()
            listener.onNotificationPosted(
                StatusBarNotification(fromPackage, fromPackage, 1, null, 0, 0, notification, Process.myUserHandle(), null, 0L)
            )
        }
        post("com.other.app", "BKX7654321")
        post("com.android.messaging", "BKN7654321")
        waitUntil { stored("BKN7654321") != null }
        assertNull(stored("BKX7654321"))
        assertEquals("750.00" to "01812345678", stored("BKN7654321")!!.let { it.amount to it.senderNumber })
    }

    @Test
    fun serviceRunsInForegroundUntilItsStopAction() {
        setMonitoring(true)
        // startCommand passes flags 0 and start id 1, and handling that must put the service in
        // the foreground.
        val controller = Robolectric.buildService(MonitoringService::class.java).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        assertEquals(MonitoringService.NOTIFICATION_ID, service.lastForegroundNotificationId)
        // The foreground notification must carry exactly one action titled Stop.
        val stop = service.lastForegroundNotification.actions.single { it.title == "Stop" }

        // Sending its PendingIntent and idling the looper runs the stop handling. That turns
        // monitoring off, removes the notification and stops the service.
        stop.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(app.preferences.initialMonitoringActive)
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(MonitoringService.NOTIFICATION_ID))
        assertEquals(ComponentName(app, MonitoringService::class.java), shadowOf(app).nextStoppedService.component)
    }

    @Test
    fun networkCallbackSyncsThePendingBacklog() {
        setMonitoring(true)
        saveFirebaseConfig(standIn.url)
        // The row is stored as PENDING while offline, so only the network callback can start its
        // sync.
        storeRow("TRXPEND01", TransactionStatus.PENDING)
        goOnline()
        // Idling delivers the connectivity change to the app's callback, and the backlog sync then
        // runs in the background until the row is COMPLETED.
        shadowOf(Looper.getMainLooper()).idle()
        waitUntil { stored("TRXPEND01")?.status == TransactionStatus.COMPLETED }
        assertTrue(standIn.get("transactions/bkash/TRXPEND01") is JSONObject)
    }
}
