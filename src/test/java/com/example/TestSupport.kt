package com.example

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.provider.Telephony
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AppDatabase
import com.example.data.model.FirebaseConfig
import com.example.data.model.PaymentTransaction
import com.example.data.model.TransactionStatus
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Base of the Robolectric tests. Robolectric gives each test a new Application and new files, but
 * the database singleton, the DataStore delegate and lifecycle's shared view-model factory (which
 * keeps the first Application) live on in the JVM: after each test, end the app's background work
 * and forget them, so the next test's Application and activities use their own.
 */
abstract class AppTest {
    val app: EpayDeshiApplication get() = ApplicationProvider.getApplicationContext()

    @After
    fun forgetSingletons() {
        runBlocking { app.applicationScope.coroutineContext.job.children.forEach { it.cancelAndJoin() } }
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        val delegate = Class.forName("com.example.data.local.AppPreferencesKt")
            .getDeclaredField("dataStore\$delegate").apply { isAccessible = true }.get(null)
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    /** Gives the active network validated internet access, which the app checks before syncing. */
    fun goOnline() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    fun saveFirebaseConfig(url: String, apiKey: String = "") = runBlocking {
        app.preferences.saveFirebaseConfig(FirebaseConfig(databaseURL = url, apiKey = apiKey))
    }

    fun setMonitoring(active: Boolean) = runBlocking { app.preferences.setMonitoringActive(active) }

    fun stored(id: String): PaymentTransaction? = runBlocking { app.repository.getTransactionById(id) }

    fun storeRow(id: String, status: TransactionStatus, provider: String = "bKash", amount: String = "500.00") = runBlocking {
        app.repository.insertIfNew(PaymentTransaction(id, provider, amount, "01712345678", "raw $id", status))
    }

    /** Delivers an SMS as the phone does: a real 3GPP PDU in an SMS_RECEIVED broadcast. */
    fun receiveSms(from: String, text: String, subscription: Int? = null) {
        val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(Pdu.deliver(from, text)))
            .putExtra("format", "3gpp")
        subscription?.let { intent.putExtra("subscription", it) }
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) break
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Base of the tests that drive MainActivity as the app runs it. */
abstract class UiTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { compose.waitForIdle() }

    /** Launches past the Welcome screen, on the given tab. */
    fun launchOnTab(tab: String): ActivityScenario<MainActivity> {
        runBlocking { app.preferences.setHasSeenWelcome(true) }
        return launch().also { compose.onNodeWithText(tab).performClick() }
    }

    fun clickTag(tag: String) = compose.onNodeWithTag(tag).performClick()

    fun waitForTag(tag: String, present: Boolean = true) = compose.waitUntil(15_000) {
        compose.onAllNodes(androidx.compose.ui.test.hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() == present
    }

    fun waitForText(text: String, timeoutMs: Long = 15_000) = compose.waitUntil(timeoutMs) {
        compose.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }
}

/** The phone's SMS inbox (authority "sms"), registered by a test with Robolectric.setupContentProvider. */
class FakeSmsProvider : ContentProvider() {
    companion object {
        val rows = mutableListOf<Map<String, Any?>>()
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.SUBSCRIPTION_ID)
        val limit = sortOrder?.let { Regex("""LIMIT\s+(\d+)""").find(it)?.groupValues?.get(1)?.toInt() } ?: Int.MAX_VALUE
        return MatrixCursor(columns).apply {
            rows.sortedByDescending { it[Telephony.Sms.DATE] as Long }.take(limit).forEach { row -> addRow(columns.map { row[it] }) }
        }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
