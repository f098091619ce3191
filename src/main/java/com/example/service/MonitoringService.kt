package com.example.service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.example.MainActivity
import com.example.R
import com.example.receiver.ServiceRestartReceiver
import com.example.receiver.StopMonitoringReceiver

/**
 * Foreground service that keeps the process alive while payment monitoring is on. Its ongoing
 * notification offers a Stop action handled by StopMonitoringReceiver.
 */
class MonitoringService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, buildNotification())
        return START_STICKY
    }

    private fun buildNotification(): Notification {
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val openApp = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), flags)
        val stop = PendingIntent.getBroadcast(this, 0, Intent(this, StopMonitoringReceiver::class.java), flags)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Payment monitoring is active")
            .setContentText("Watching for bKash, Nagad, Upay and Rocket payment SMS")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setContentIntent(openApp)
            .addAction(0, "Stop", stop)
            .build()
    }

    // scheduleRestart does nothing once monitoring has been switched off.
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        ServiceRestartReceiver.scheduleRestart(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        ServiceRestartReceiver.scheduleRestart(this)
    }

    companion object {
        const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "epaydeshi_monitoring_service_channel"

        fun startService(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, MonitoringService::class.java))
        }

        fun stopService(context: Context) {
            ServiceRestartReceiver.cancelRestart(context)
            context.stopService(Intent(context, MonitoringService::class.java))
        }
    }
}
