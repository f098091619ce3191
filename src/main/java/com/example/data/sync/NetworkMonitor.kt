/*
 * Watches connectivity and schedules a debounced backlog sync whenever an internet-capable network
 * appears or becomes validated. startMonitoring registers the callback once and also fires an
 * immediate check. Each trigger cancels the previously scheduled job, so a burst of callbacks
 * collapses into a single run. That run, on the IO dispatcher, reads the offline-sync and
 * monitoring preferences, then fetches pending or failed transactions from the repository. It
 * calls the sync manager's manual sync only when both toggles are on and the backlog is non-empty.
 */
package com.example.data.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import com.example.EpayDeshiApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class NetworkMonitor(private val context: Context, private val scope: CoroutineScope) {

    private val tag = "NetworkMonitor"
    /**
     * The safe cast yields null if the service isn't a ConnectivityManager, and startMonitoring
     * then returns without registering anything.
     */
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /**
     * Guards against registering the same callback twice when startMonitoring is called
     * repeatedly.
     */
    private var isRegistered = false
    /**
     * Holds the latest scheduled sync so the next trigger can cancel it before scheduling a new
     * one.
     */
    private var syncJob: Job? = null

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            Log.d(tag, "Network available. Checking if backlog sync is required.")
            triggerBacklogSyncIfAllowed()
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            // VALIDATED means the system has confirmed the network actually reaches the internet,
            // so a merely connected network doesn't trigger a sync here.
            val hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            
            if (hasInternet) {
                Log.d(tag, "Network validated with internet connectivity. Triggering backlog sync.")
                triggerBacklogSyncIfAllowed()
            }
        }
    }

    fun startMonitoring() {
        // A repeated call, or a missing ConnectivityManager, returns without registering a
        // callback.
        if (isRegistered || connectivityManager == null) return
        try {
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            connectivityManager.registerNetworkCallback(request, networkCallback)
            // Set only after registration succeeds, so a thrown exception leaves it false and a
            // later call can retry.
            isRegistered = true
            Log.d(tag, "NetworkCallback registered successfully.")
            
            // Trigger immediately on monitoring start
            triggerBacklogSyncIfAllowed()
        } catch (e: Exception) {
            Log.e(tag, "Failed to register NetworkCallback", e)
        }
    }

    fun triggerBacklogSyncIfAllowed() {
        // Returns without scheduling anything if the application object isn't
        // EpayDeshiApplication.
        val app = context.applicationContext as? EpayDeshiApplication ?: return
        
        // Cancel any previously scheduled sync job
        syncJob?.cancel()
        // For example, onAvailable at 0 s and onCapabilitiesChanged at 0.2 s: the first job is
        // cancelled during its delay, and only the second runs, at about 1.7 s.
        syncJob = scope.launch(Dispatchers.IO) {
            // Small debounce before checking
            delay(1500)
            
            // Check if Offline SMS Sync is enabled
            val isSyncEnabled = app.preferences.isOfflineSmsSyncEnabled.first()
            if (!isSyncEnabled) {
                Log.d(tag, "Offline SMS Sync toggle is DISABLED. Skipping backlog sync.")
                return@launch
            }

            // Also verify Master Monitoring is active
            val isMonitoringActive = app.preferences.isMonitoringActive.first()
            if (!isMonitoringActive) {
                Log.d(tag, "Master Monitoring is OFF. Skipping backlog sync.")
                return@launch
            }

            // Check if there are pending or failed transactions
            val backlogTransactions = app.repository.getPendingOrFailedTransactions()
            if (backlogTransactions.isEmpty()) {
                Log.d(tag, "No backlog transactions to sync.")
                return@launch
            }

            Log.i(tag, "Internet restored! Syncing ${backlogTransactions.size} backlog transaction(s) to Firebase...")
            // The result isn't inspected and is only logged.
            val result = app.syncManager.performManualSync()
            Log.i(tag, "Backlog sync completed: $result")
        }
    }
}
