package com.example.receiver

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.example.EpayDeshiApplication
import com.example.service.MonitoringService
import com.example.ui.util.SoundVibrationManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Broadcast receiver that stops monitoring.
 */
class StopMonitoringReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // 1. Clear the monitoring active flag
        val app = context.applicationContext as? EpayDeshiApplication
        if (app != null) {
            // Update the synchronous preference right away, then persist asynchronously
            app.preferences.setMonitoringActiveSync(false)
            
            app.applicationScope.launch(Dispatchers.IO) {
                app.preferences.setMonitoringActive(false)
            }
        }

        // 2. Play monitoring OFF sound
        SoundVibrationManager.playMonitoringStop(context)

        // 3. Cancel the monitoring notification
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        nm?.cancel(MonitoringService.NOTIFICATION_ID)

        // 4. Stop the foreground monitoring service
        MonitoringService.stopService(context)
    }
}
