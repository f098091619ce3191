/*
 * Restarts the monitoring foreground service and launches an SMS inbox rescan when the app's
 * monitoring preference is on. This happens either on a broadcast or through a wake-up alarm set
 * by scheduleRestart. scheduleRestart and cancelRestart build the same intent with the same action
 * and request code, so they address one shared PendingIntent. Both the receiver and the scheduler
 * check initialMonitoringActive, so turning it off stops new alarms and makes any alarm that still
 * fires do nothing.
 */
package com.example.receiver

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import com.example.EpayDeshiApplication
import com.example.service.MonitoringService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Receiver that restarts the MonitoringService and rescans the SMS inbox
 * when monitoring is still meant to be active.
 */
class ServiceRestartReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // If the application object is not EpayDeshiApplication, the broadcast is ignored.
        val app = context.applicationContext as? EpayDeshiApplication ?: return
        val preferences = app.preferences
        
        // Only resurrect if the user actually wants monitoring to be active
        if (preferences.initialMonitoringActive) {
            Log.d("ServiceRestartReceiver", "Resurrecting MonitoringService and scanning SMS inbox")
            
            // 1. Restart the monitoring foreground service
            MonitoringService.startService(context)
            
            // 2. Scan the SMS inbox
            app.applicationScope.launch(Dispatchers.IO) {
                // The scan runs on the application scope on the IO dispatcher, so it is not tied
                // to this onReceive call. Any exception is logged rather than rethrown.
                try {
                    app.inboxScanner.scanRecentSms()
                } catch (e: Exception) {
                    Log.e("ServiceRestartReceiver", "Error scanning SMS on restart", e)
                }
            }
        }
    }

    companion object {
        const val ACTION_RESTART_MONITORING = "com.example.service.ACTION_RESTART_MONITORING"
        /**
         * Shared by scheduleRestart and cancelRestart so that the cancel lookup matches the
         * scheduled PendingIntent.
         */
        private const val RC_RESTART = 2001

        /**
         * Schedules a retry alarm to restart the monitoring service in [delayMillis].
         */
        fun scheduleRestart(context: Context, delayMillis: Long = 1000L) {
            try {
                val app = context.applicationContext as? EpayDeshiApplication
                // Covers both a failed application cast (null) and a false preference.
                if (app?.preferences?.initialMonitoringActive != true) {
                    return
                }

                val intent = Intent(context, ServiceRestartReceiver::class.java).apply {
                    action = ACTION_RESTART_MONITORING
                }
                // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent, so a repeat call
                // replaces the pending alarm instead of adding another.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    RC_RESTART,
                    intent,
                    flags
                )
                
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                // Elapsed realtime counts from boot and ignores wall-clock changes. With the
                // default 1000 ms, the alarm fires one second after this call.
                val triggerTime = SystemClock.elapsedRealtime() + delayMillis
                
                // setExactAndAllowWhileIdle ensures the service restarts quickly
                // without Android Doze mode delaying it.
                alarmManager?.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerTime,
                    pendingIntent
                )
                Log.d("ServiceRestartReceiver", "Scheduled restart alarm in ${delayMillis}ms")
            } catch (e: Exception) {
                Log.e("ServiceRestartReceiver", "Failed to schedule restart alarm", e)
            }
        }

        /**
         * Cancels any pending monitoring restart alarm.
         */
        fun cancelRestart(context: Context) {
            try {
                val intent = Intent(context, ServiceRestartReceiver::class.java).apply {
                    action = ACTION_RESTART_MONITORING
                }
                // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is
                // created just to cancel it.
                val flags = PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    RC_RESTART,
                    intent,
                    flags
                )
                if (pendingIntent != null) {
                    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                    alarmManager?.cancel(pendingIntent)
                    // Cancelling the PendingIntent itself as well means a later FLAG_NO_CREATE
                    // lookup finds nothing.
                    pendingIntent.cancel()
                }
            } catch (e: Exception) {
                // Ignore silent alarm cancellation errors
            }
        }
    }
}
