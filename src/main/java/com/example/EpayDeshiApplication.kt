/*
 * Builds the app-wide singletons once, in onCreate, and exposes them as lateinit fields that other
 * code reads through the static instance. Order matters: the database comes before the repository,
 * and preferences and the repository come before SyncManager. Network monitoring starts and both
 * notification channels are registered before MonitoringService is optionally started from a
 * stored preference flag.
 */
package com.example

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.example.data.local.AppDatabase
import com.example.data.local.AppPreferences
import com.example.data.sync.NetworkMonitor
import com.example.data.sync.SyncManager
import com.example.domain.parser.SmsParserManager
import com.example.domain.repository.TransactionRepository
import com.example.domain.scanner.SmsInboxScanner
import com.example.service.MonitoringService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class EpayDeshiApplication : Application() {
    lateinit var database: AppDatabase
    lateinit var repository: TransactionRepository
    lateinit var preferences: AppPreferences
    lateinit var parserManager: SmsParserManager
    lateinit var syncManager: SyncManager
    lateinit var inboxScanner: SmsInboxScanner
    lateinit var networkMonitor: NetworkMonitor

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings. The scope is
     * never cancelled here, so it lives as long as the process and is shared with NetworkMonitor.
     */
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        // Assigned first so anything built below can already reach the application statically;
        // reading instance before this runs throws UninitializedPropertyAccessException.
        instance = this

        // Initialize Singleton Instances
        database = AppDatabase.getInstance(this)
        // Needs database assigned on the line above; swapping them would read an uninitialized
        // lateinit.
        repository = TransactionRepository(database.transactionDao())
        preferences = AppPreferences(this)
        parserManager = SmsParserManager()
        // Depends on both repository and preferences, so it must stay after those two assignments.
        syncManager = SyncManager(this, repository, preferences)
        inboxScanner = SmsInboxScanner(this)
        networkMonitor = NetworkMonitor(this, applicationScope)
        
        // Start Network Monitoring
        networkMonitor.startMonitoring()

        // Initialize Notification Channels
        createNotificationChannels()

        // Check if service should start on app start
        if (preferences.initialMonitoringActive) {
            // Runs after createNotificationChannels, so both channels already exist when the
            // service starts.
            MonitoringService.startService(this)
        }
    }

    fun createNotificationChannels() {
        // Notification channels exist only from API 26; on older versions nothing is registered
        // and this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel for Persistent Background Monitoring Service
            val serviceChannel = NotificationChannel(
                "epaydeshi_monitoring_service_channel",
                getString(R.string.monitoring_service_channel_name),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = getString(R.string.monitoring_service_channel_desc)
                setShowBadge(false)
            }

            // Channel for New Payment Alerts
            val alertChannel = NotificationChannel(
                "epaydeshi_payment_alerts_channel",
                "Payment Alerts",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Alerts for incoming payment transactions"
                enableVibration(true)
            }

            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Re-registering an existing channel ID updates its name and description but keeps the
            // user's importance settings, so calling this on every launch is harmless.
            notificationManager.createNotificationChannel(serviceChannel)
            notificationManager.createNotificationChannel(alertChannel)
        }
    }

    companion object {
        lateinit var instance: EpayDeshiApplication
    }
}
