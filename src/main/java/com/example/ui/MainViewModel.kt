/*
 * Exposes the app's settings, transaction counters, transaction list and several one-off operation
 * states to the UI as StateFlows, using shared objects taken from the application instance.
 * Preference flows start eagerly with cached initial values, so a screen reads a settled value
 * right away. Repository counters and the list stay collected only while subscribed, plus five
 * seconds. Action methods launch coroutines in viewModelScope that write preferences or call the
 * sync manager, repository or update manager, then report results through private mutable flows
 * that the UI resets with the matching clear methods.
 */
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.EpayDeshiApplication
import com.example.data.model.AppDestination
import com.example.data.model.FirebaseConfig
import com.example.data.model.PaymentProvider
import com.example.data.model.PaymentTransaction
import com.example.data.model.TransactionStatus
import com.example.data.sync.SyncResult
import com.example.data.update.AppUpdateInfo
import com.example.data.update.AppUpdateManager
import com.example.domain.parser.ParseResult
import com.example.service.MonitoringService
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException unless the Application instance is an
     * EpayDeshiApplication, so every field below depends on that subclass.
     */
    private val app = application as EpayDeshiApplication
    private val repository = app.repository
    private val preferences = app.preferences
    private val parserManager = app.parserManager
    private val syncManager = app.syncManager

    // Preferences flows with cached initial values
    val isMonitoringActive = preferences.isMonitoringActive.stateIn(viewModelScope, SharingStarted.Eagerly, preferences.initialMonitoringActive)
    /**
     * The timer loop reads this value again on every tick, so a new start time shows up within a
     * second; a value of 0 or less shows as 00:00:00.
     */
    val monitoringStartTime = preferences.monitoringStartTime.stateIn(viewModelScope, SharingStarted.Eagerly, preferences.initialMonitoringStartTime)
    val lastSyncTime = preferences.lastSyncTime.stateIn(viewModelScope, SharingStarted.Eagerly, preferences.initialLastSyncTime)
    
    // Ticking running timer
    private val _runningDuration = MutableStateFlow("00:00:00")
    /**
     * Only the timer loop and stopTimer write this, always as zero-padded HH:MM:SS text.
     */
    val runningDuration: StateFlow<String> = _runningDuration.asStateFlow()
    /**
     * Holds at most one ticking loop, because startTimer cancels the previous job before it
     * launches another.
     */
    private var timerJob: Job? = null

    /**
     * Eager sharing keeps these flags current even with no UI collector, which matters because
     * toggleProvider and the custom-SMS parse filter read them synchronously through .value.
     */
    val isBkashEnabled = preferences.isBkashEnabled.stateIn(viewModelScope, SharingStarted.Eagerly, preferences.initialBkashEnabled)
    val isNagadEnabled = preferences.isNagadEnabled.stateIn(viewModelScope, SharingStarted.Eagerly, preferences.initialNagadEnabled)
    val isUpayEnabled = preferences.isUpayEnabled.stateIn(viewModelScope, SharingStarted.Eagerly, preferences.initialUpayEnabled)
    val isRocketEnabled = preferences.isRocketEnabled.stateIn(viewModelScope, SharingStarted.Eagerly, preferences.initialRocketEnabled)
    val hasSeenWelcome = preferences.hasSeenWelcome.stateIn(viewModelScope, SharingStarted.Eagerly, preferences.initialHasSeenWelcome)

    // Live counter flows
    val totalCount = repository.totalCount.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)
    /**
     * WhileSubscribed(5000) keeps the repository query alive for 5 seconds after the last
     * collector leaves, so a shorter gap does not restart it; until the first emission the value
     * is 0.
     */
    val pendingCount = repository.pendingCount.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)
    val failedCount = repository.failedCount.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)
    val completedCount = repository.completedCount.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    // Transactions flow
    val allTransactions = repository.allTransactions.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Firebase Config with cached initial values
    val firebaseConfig = preferences.firebaseConfig.stateIn(viewModelScope, SharingStarted.Eagerly, preferences.initialFirebaseConfig)

    // App Lock flows with cached initial values
    val isAppLockEnabled = preferences.isAppLockEnabled.stateIn(viewModelScope, SharingStarted.Eagerly, preferences.initialAppLockEnabled)
    val isBackgroundAllowed = preferences.isBackgroundAllowed.stateIn(viewModelScope, SharingStarted.Eagerly, preferences.initialBackgroundAllowed)
    val isSoundEnabled = preferences.isSoundEnabled.stateIn(viewModelScope, SharingStarted.Eagerly, preferences.initialSoundEnabled)
    val isVibrationEnabled = preferences.isVibrationEnabled.stateIn(viewModelScope, SharingStarted.Eagerly, preferences.initialVibrationEnabled)
    val isOfflineSmsSyncEnabled = preferences.isOfflineSmsSyncEnabled.stateIn(viewModelScope, SharingStarted.Eagerly, preferences.initialOfflineSmsSync)
    val isSim1Enabled = preferences.isSim1Enabled.stateIn(viewModelScope, SharingStarted.Eagerly, preferences.initialSim1Enabled)
    val isSim2Enabled = preferences.isSim2Enabled.stateIn(viewModelScope, SharingStarted.Eagerly, preferences.initialSim2Enabled)
    private val appLockType = preferences.appLockType.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "PIN")
    
    // Session state for unlocking the app
    private val _isAppUnlocked = MutableStateFlow(false)
    /**
     * Not persisted: each new ViewModel instance starts locked, and only unlockApp or turning the
     * lock off in setAppLock sets it to true.
     */
    val isAppUnlocked: StateFlow<Boolean> = _isAppUnlocked.asStateFlow()

    // Manual sync states
    private val _isManualSyncing = MutableStateFlow(false)
    val isManualSyncing: StateFlow<Boolean> = _isManualSyncing.asStateFlow()

    /**
     * Null means there is nothing to show; triggerManualSync clears it before each run and fills
     * it from the result.
     */
    private val _syncMessage = MutableStateFlow<String?>(null)
    val syncMessage: StateFlow<String?> = _syncMessage.asStateFlow()

    // Custom Verified TrxID text simulation
    data class CustomVerificationState(
        val isSimulating: Boolean = false,
        val parseResult: ParseResult? = null,
        val syncMessage: String? = null,
        val isSynced: Boolean = false
    )
    /**
     * Each step replaces the whole state rather than copying it, so fields from an earlier
     * verification never carry into the next one.
     */
    private val _customVerificationState = MutableStateFlow(CustomVerificationState())
    val customVerificationState: StateFlow<CustomVerificationState> = _customVerificationState.asStateFlow()

    // Connection test states
    private val _testConnectionMessage = MutableStateFlow<String?>(null)
    val testConnectionMessage: StateFlow<String?> = _testConnectionMessage.asStateFlow()

    /**
     * True only while testFirebaseConnection waits on the sync manager.
     */
    private val _isTestingConnection = MutableStateFlow(false)
    val isTestingConnection: StateFlow<Boolean> = _isTestingConnection.asStateFlow()

    // Auto-Updater state
    private val updateManager = AppUpdateManager(application, preferences)
    /**
     * Set only when an update is available and never set back to null here, so an offer that has
     * been found stays until the ViewModel is cleared.
     */
    private val _appUpdateInfo = MutableStateFlow<AppUpdateInfo?>(null)
    val appUpdateInfo: StateFlow<AppUpdateInfo?> = _appUpdateInfo.asStateFlow()

    private val _selectedTab = MutableStateFlow(AppDestination.DASHBOARD)
    val selectedTab: StateFlow<AppDestination> = _selectedTab.asStateFlow()

    // Target Status Filter to automatically redirect tabs with pre-filtered statuses
    private val _targetStatusFilter = MutableStateFlow<TransactionStatus?>(null)
    /**
     * Stays set until clearTargetStatusFilter is called, so any reader keeps seeing the status
     * until then.
     */
    val targetStatusFilter: StateFlow<TransactionStatus?> = _targetStatusFilter.asStateFlow()

    /**
     * The filter is written before the tab switch, so a reader that reacts to the new tab already
     * finds the status in place.
     */
    fun navigateToTransactionsWithFilter(status: TransactionStatus) {
        _targetStatusFilter.value = status
        _selectedTab.value = AppDestination.TRANSACTIONS
    }

    fun clearTargetStatusFilter() {
        _targetStatusFilter.value = null
    }

    /**
     * At startup the update check runs twice: once directly and once when the config collector
     * receives its first value.
     */
    init {
        // Check for updates, then follow monitoring state and config changes
        checkForAppUpdate()

        viewModelScope.launch {
            // A StateFlow skips repeated equal values, so the timer starts or stops only on a real
            // change and on the initial value; an initial true resumes the display after the app
            // restarts.
            isMonitoringActive.collect { active ->
                if (active) {
                    startTimer()
                } else {
                    stopTimer()
                }
            }
        }
        viewModelScope.launch {
            firebaseConfig.collect {
                checkForAppUpdate()
            }
        }
    }

    /**
     * Each call runs in its own coroutine. Failures are logged and swallowed, and a result with no
     * update leaves any earlier info unchanged.
     */
    fun checkForAppUpdate() {
        viewModelScope.launch {
            try {
                val info = updateManager.checkForUpdate()
                if (info.isUpdateAvailable) {
                    _appUpdateInfo.value = info
                }
            } catch (e: Exception) {
                android.util.Log.e("MainViewModel", "Check update failed: ${e.message}")
            }
        }
    }

    /**
     * Unlike checkForAppUpdate, this returns the result directly, does not touch appUpdateInfo,
     * and lets exceptions reach the caller.
     */
    suspend fun checkManualUpdate(): AppUpdateInfo {
        return updateManager.checkForUpdate()
    }

    fun selectTab(destination: AppDestination) {
        _selectedTab.value = destination
    }

    /**
     * Elapsed time is recomputed from the stored start time on every tick rather than counted up,
     * so late ticks never add drift. Example: 3,725,000 ms elapsed gives 3725 s, so hours 1,
     * minutes 125/60 = 2, seconds 5, shown as "01:02:05". Hours have no cap, so 90,000 s shows as
     * "25:00:00". The loop ends only on cancellation, which delay observes.
     */
    fun startTimer() {
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            while (true) {
                val startTime = monitoringStartTime.value
                if (startTime > 0) {
                    val elapsed = System.currentTimeMillis() - startTime
                    val totalSeconds = elapsed / 1000
                    val hours = totalSeconds / 3600
                    val minutes = (totalSeconds % 3600) / 60
                    val seconds = totalSeconds % 60
                    _runningDuration.value = String.format("%02d:%02d:%02d", hours, minutes, seconds)
                } else {
                    _runningDuration.value = "00:00:00"
                }
                delay(1000)
            }
        }
    }

    /**
     * Cancels the loop and resets the display, so a stopped session never leaves its last reading
     * on screen.
     */
    fun stopTimer() {
        timerJob?.cancel()
        _runningDuration.value = "00:00:00"
    }

    // Actions
    fun toggleMasterMonitoring() {
        // The current state comes from the cached StateFlow. Turning monitoring on first reads the
        // stored config fresh with first(); if that config is invalid, it returns without changing
        // anything and reports nothing.
        viewModelScope.launch {
            val currentState = isMonitoringActive.value
            val nextState = !currentState
            
            // Prevent monitoring if Firebase config is not valid
            if (nextState) {
                val config = preferences.firebaseConfig.first()
                if (!config.isValid()) {
                    return@launch
                }
            }
            
            // Write state synchronously first so the foreground service sees it when it starts
            preferences.setMonitoringActiveSync(nextState)
            preferences.setMonitoringActive(nextState)
            
            // Service start or stop exceptions are only logged; they do not undo the preference
            // written above.
            if (nextState) {
                try {
                    MonitoringService.startService(app)
                } catch (e: Exception) {
                    android.util.Log.e("MainViewModel", "Failed to start service safely", e)
                }
            } else {
                try {
                    MonitoringService.stopService(app)
                } catch (e: Exception) {
                    android.util.Log.e("MainViewModel", "Failed to stop service safely", e)
                }
            }
        }
    }

    fun setHasSeenWelcome(seen: Boolean) {
        viewModelScope.launch {
            preferences.setHasSeenWelcome(seen)
        }
    }

    fun setBackgroundAllowed(allowed: Boolean) {
        viewModelScope.launch {
            preferences.setBackgroundAllowed(allowed)
        }
    }

    fun setSoundEnabled(enabled: Boolean) {
        viewModelScope.launch {
            preferences.setSoundEnabled(enabled)
        }
    }

    fun setVibrationEnabled(enabled: Boolean) {
        viewModelScope.launch {
            preferences.setVibrationEnabled(enabled)
        }
    }

    /**
     * The backlog sync is triggered only when the option is turned on, and only after the
     * preference has been saved.
     */
    fun setOfflineSmsSync(enabled: Boolean) {
        viewModelScope.launch {
            preferences.setOfflineSmsSync(enabled)
            if (enabled) {
                app.networkMonitor.triggerBacklogSyncIfAllowed()
            }
        }
    }

    fun setSim1Enabled(enabled: Boolean) {
        viewModelScope.launch {
            preferences.setSim1Enabled(enabled)
        }
    }

    fun setSim2Enabled(enabled: Boolean) {
        viewModelScope.launch {
            preferences.setSim2Enabled(enabled)
        }
    }

    /**
     * The when expression must cover every PaymentProvider constant, so a new provider needs a
     * branch here and in the filter inside verifyAndSyncCustomSms. The new value is the inverse of
     * the cached flag.
     */
    fun toggleProvider(provider: PaymentProvider) {
        viewModelScope.launch {
            val current = when (provider) {
                PaymentProvider.BKASH -> isBkashEnabled.value
                PaymentProvider.NAGAD -> isNagadEnabled.value
                PaymentProvider.UPAY -> isUpayEnabled.value
                PaymentProvider.ROCKET -> isRocketEnabled.value
            }
            preferences.setProviderEnabled(provider, !current)
        }
    }

    /**
     * The busy flag goes up and the old message is cleared before a 300 ms pause and the sync
     * call. The result is either Success or Failure, each with its own message and sound, and the
     * flag is lowered after either branch.
     */
    fun triggerManualSync() {
        viewModelScope.launch {
            _isManualSyncing.value = true
            _syncMessage.value = null
            delay(300)
            val result = syncManager.performManualSync()
            when (result) {
                is SyncResult.Success -> {
                    _syncMessage.value = result.message
                    com.example.ui.util.SoundVibrationManager.playSyncSuccess(app)
                }
                is SyncResult.Failure -> {
                    _syncMessage.value = result.error
                    com.example.ui.util.SoundVibrationManager.playTransactionFailed(app)
                }
            }
            _isManualSyncing.value = false
        }
    }

    fun clearSyncMessage() {
        _syncMessage.value = null
    }

    /**
     * Parses pasted SMS text, passing a predicate that reports which providers are enabled. On
     * success it turns the provider on, stores a PENDING record if its TrxID is new, and tries to
     * sync it at once. A duplicate reports success and stops before syncing. A parse failure still
     * exposes the ParseResult so the UI can show why.
     */
    fun verifyAndSyncCustomSms(rawSms: String) {
        viewModelScope.launch {
            _customVerificationState.value = CustomVerificationState(isSimulating = true)

            val result = parserManager.parseCustomSms(rawSms) { provider ->
                when (provider) {
                    PaymentProvider.BKASH -> isBkashEnabled.value
                    PaymentProvider.NAGAD -> isNagadEnabled.value
                    PaymentProvider.UPAY -> isUpayEnabled.value
                    PaymentProvider.ROCKET -> isRocketEnabled.value
                }
            }

            if (result is ParseResult.Success) {
                val tx = result.transaction
                
                // Ensure this provider is automatically enabled
                preferences.setProviderEnabled(tx.provider, true)

                // The provider is stored as its display-name string rather than the enum, and the
                // status starts as PENDING until a sync changes it.
                val dbTx = PaymentTransaction(
                    transactionId = tx.transactionId,
                    senderNumber = tx.senderNumber,
                    amount = tx.amount,
                    provider = tx.provider.displayName,
                    rawSms = tx.rawSms,
                    status = TransactionStatus.PENDING
                )
                
                // Returns false when a record with this transaction ID already exists, which the
                // branch below treats as an earlier successful verification.
                val inserted = repository.insertIfNew(dbTx)
                if (!inserted) {
                    _customVerificationState.value = CustomVerificationState(
                        isSimulating = false,
                        parseResult = result,
                        syncMessage = "Already recorded in database (TrxID: ${tx.transactionId}). Verification succeeded!",
                        isSynced = true
                    )
                    com.example.ui.util.SoundVibrationManager.playSyncSuccess(app)
                    return@launch
                }

                // Try immediate sync
                val syncSuccess = syncManager.syncTransaction(dbTx)
                // Both outcomes set isSynced to true and play the success sound, because the
                // record is now stored locally; only the message tells an immediate sync apart
                // from a queued one.
                val statusMsg = if (syncSuccess) {
                    "Verified and synced to Server/Firebase successfully!"
                } else {
                    "Recorded as PENDING locally. Sync queued."
                }

                _customVerificationState.value = CustomVerificationState(
                    isSimulating = false,
                    parseResult = result,
                    syncMessage = statusMsg,
                    isSynced = true
                )
                com.example.ui.util.SoundVibrationManager.playSyncSuccess(app)
            } else {
                // Keeps the failed ParseResult in the state for display, with isSynced false and
                // no sync message.
                _customVerificationState.value = CustomVerificationState(
                    isSimulating = false,
                    parseResult = result,
                    syncMessage = null,
                    isSynced = false
                )
                com.example.ui.util.SoundVibrationManager.playTransactionFailed(app)
            }
        }
    }

    fun clearCustomVerification() {
        _customVerificationState.value = CustomVerificationState()
    }

    /**
     * Reuses the connection-test message to confirm the save. The stored config's new emission
     * also triggers an update check through the init collector.
     */
    fun saveFirebaseConfig(config: FirebaseConfig) {
        viewModelScope.launch {
            preferences.saveFirebaseConfig(config)
            _testConnectionMessage.value = "Firebase Configuration saved."
        }
    }

    /**
     * Tests the config passed in, not the stored one, so settings can be checked before they are
     * saved. A failure with a null localizedMessage falls back to a fixed text.
     */
    fun testFirebaseConnection(config: FirebaseConfig) {
        viewModelScope.launch {
            _isTestingConnection.value = true
            _testConnectionMessage.value = null
            val result = syncManager.testConnection(config)
            result.fold(
                onSuccess = { msg ->
                    _testConnectionMessage.value = msg
                },
                onFailure = { err ->
                    _testConnectionMessage.value = err.localizedMessage ?: "Connection test failed."
                }
            )
            _isTestingConnection.value = false
        }
    }

    fun clearTestConnectionMessage() {
        _testConnectionMessage.value = null
    }

    /**
     * Turning the lock off also marks the session unlocked, so the UI is not left on a lock
     * screen. Turning it on leaves the current session state alone.
     */
    fun setAppLock(enabled: Boolean, pin: String = "", type: String = "PIN") {
        viewModelScope.launch {
            preferences.setAppLock(enabled, pin, type)
            if (!enabled) {
                _isAppUnlocked.value = true
            }
        }
    }

    /**
     * Passing false locks the session again.
     */
    fun unlockApp(success: Boolean) {
        _isAppUnlocked.value = success
    }

    /**
     * Reads the stored PIN once with first() and compares exact strings.
     */
    suspend fun verifyPin(pin: String): Boolean {
        val storedPin = preferences.appLockPin.first()
        return storedPin == pin
    }

    /**
     * Gives only sound feedback; any change to the stored record's status is left to the sync
     * manager.
     */
    fun retryTransactionSync(transaction: PaymentTransaction) {
        viewModelScope.launch {
            val success = syncManager.syncTransaction(transaction)
            if (success) {
                com.example.ui.util.SoundVibrationManager.playSyncSuccess(app)
            } else {
                com.example.ui.util.SoundVibrationManager.playTransactionFailed(app)
            }
        }
    }

    /**
     * Counters and the transaction list refresh through the repository flows collected above, not
     * through any state held here.
     */
    fun deleteTransaction(transactionId: String) {
        viewModelScope.launch {
            repository.deleteById(transactionId)
        }
    }
}
