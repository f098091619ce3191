/*
 * Keeps app settings (monitoring state and timing, payment-provider toggles, a FirebaseConfig,
 * app-lock fields, a welcome flag, alert and background options, and per-SIM toggles) in both a
 * SharedPreferences file and the preferences DataStore. Code that needs a value at once calls the
 * initial* getters, which read SharedPreferences, while observers collect the Flow properties,
 * which map each DataStore snapshot behind a corruption guard. Each suspend setter writes
 * SharedPreferences first and DataStore second, and the two *Sync setters write SharedPreferences
 * only. Every key is spelled twice, as a companion Preferences.Key and as a string literal, so a
 * rename has to change both.
 */
package com.example.data.local

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.example.data.model.FirebaseConfig
import com.example.data.model.PaymentProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/** The app's single preferences DataStore, shared by every AppPreferences instance. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "epaydeshi_settings")

/**
 * Every setting is kept in two stores under the same key name. SharedPreferences serves the
 * blocking initial* reads, and DataStore feeds the Flow properties. Each initial* default
 * must equal the matching flow's fallback, or the first value read and the first value emitted
 * will differ.
 */
class AppPreferences(private val context: Context) {

    // The file is private to the app and separate from the DataStore file, and the initial*
    // getters and every setter address it with literal key strings.
    private val sharedPrefs = context.getSharedPreferences("epaydeshi_local_settings", Context.MODE_PRIVATE)

    // A CorruptionException is replaced by one empty Preferences, after which the flow completes,
    // so each mapped flow emits its own fallback: isSoundEnabled gives true and isMonitoringActive
    // gives false. Any other exception, such as an IOException, is rethrown to whoever collects.
    private val safeData = context.dataStore.data.catch {
        if (it is androidx.datastore.core.CorruptionException) {
            emit(androidx.datastore.preferences.core.emptyPreferences())
        } else {
            throw it
        }
    }

    // The name inside each key equals the literal used for the matching SharedPreferences entry,
    // as with KEY_SIM2_ENABLED and "sim2_enabled", and that match is what keeps one setting under
    // one name in both stores.
    companion object {
        val KEY_MONITORING_ACTIVE = booleanPreferencesKey("monitoring_active")
        /**
         * Holds a System.currentTimeMillis value while monitoring is on, and 0L is stored whenever
         * monitoring is switched off.
         */
        val KEY_MONITORING_START_TIME = longPreferencesKey("monitoring_start_time")
        val KEY_LAST_SYNC_TIME = longPreferencesKey("last_sync_time")
        
        val KEY_PROVIDER_BKASH = booleanPreferencesKey("provider_bkash")
        val KEY_PROVIDER_NAGAD = booleanPreferencesKey("provider_nagad")
        val KEY_PROVIDER_UPAY = booleanPreferencesKey("provider_upay")
        val KEY_PROVIDER_ROCKET = booleanPreferencesKey("provider_rocket")
        
        /**
         * These seven strings together make up one FirebaseConfig, and saveFirebaseConfig writes
         * all seven in one call, trimmed.
         */
        val KEY_FIREBASE_API_KEY = stringPreferencesKey("fb_api_key")
        val KEY_FIREBASE_AUTH_DOMAIN = stringPreferencesKey("fb_auth_domain")
        val KEY_FIREBASE_DB_URL = stringPreferencesKey("fb_db_url")
        val KEY_FIREBASE_PROJECT_ID = stringPreferencesKey("fb_project_id")
        val KEY_FIREBASE_STORAGE_BUCKET = stringPreferencesKey("fb_storage_bucket")
        val KEY_FIREBASE_MESSAGING_SENDER_ID = stringPreferencesKey("fb_messaging_sender_id")
        val KEY_FIREBASE_APP_ID = stringPreferencesKey("fb_app_id")
        
        val KEY_APP_LOCK_ENABLED = booleanPreferencesKey("app_lock_enabled")
        /**
         * This is a free-form string, and the only value this class supplies on its own is the
         * default "PIN".
         */
        val KEY_APP_LOCK_TYPE = stringPreferencesKey("app_lock_type")
        val KEY_APP_LOCK_PIN = stringPreferencesKey("app_lock_pin")
        
        val KEY_HAS_SEEN_WELCOME = booleanPreferencesKey("has_seen_welcome")
        
        val KEY_BACKGROUND_ALLOWED = booleanPreferencesKey("background_allowed")
        val KEY_SOUND_ENABLED = booleanPreferencesKey("sound_enabled")
        val KEY_VIBRATION_ENABLED = booleanPreferencesKey("vibration_enabled")
        val KEY_OFFLINE_SMS_SYNC = booleanPreferencesKey("offline_sms_sync")
        
        // SIM control settings
        val KEY_SIM1_ENABLED = booleanPreferencesKey("sim1_enabled")
        val KEY_SIM2_ENABLED = booleanPreferencesKey("sim2_enabled")
    }

    // Blocking/Synchronous reads from SharedPreferences
    val initialMonitoringActive: Boolean get() {
        // Needs no coroutine, so it can be called from plain blocking code, and the default false
        // is the same as the isMonitoringActive fallback.
        return sharedPrefs.getBoolean("monitoring_active", false)
    }

    val initialMonitoringStartTime: Long get() {
        return sharedPrefs.getLong("monitoring_start_time", 0L)
    }

    val initialLastSyncTime: Long get() {
        return sharedPrefs.getLong("last_sync_time", 0L)
    }

    // Providers default to enabled, so on a fresh install all four read as on until a setter
    // stores false.
    val initialBkashEnabled: Boolean get() {
        return sharedPrefs.getBoolean("provider_bkash", true)
    }

    val initialNagadEnabled: Boolean get() {
        return sharedPrefs.getBoolean("provider_nagad", true)
    }

    val initialUpayEnabled: Boolean get() {
        return sharedPrefs.getBoolean("provider_upay", true)
    }

    val initialRocketEnabled: Boolean get() {
        return sharedPrefs.getBoolean("provider_rocket", true)
    }

    val initialHasSeenWelcome: Boolean get() {
        return sharedPrefs.getBoolean("has_seen_welcome", false)
    }

    // getString is typed as nullable in Kotlin, so each field falls back to "" through ?:, and a
    // config that was never saved comes back as seven empty strings, the same as the
    // firebaseConfig flow's fallback.
    val initialFirebaseConfig: FirebaseConfig get() {
        return FirebaseConfig(
            apiKey = sharedPrefs.getString("fb_api_key", "") ?: "",
            authDomain = sharedPrefs.getString("fb_auth_domain", "") ?: "",
            databaseURL = sharedPrefs.getString("fb_db_url", "") ?: "",
            projectId = sharedPrefs.getString("fb_project_id", "") ?: "",
            storageBucket = sharedPrefs.getString("fb_storage_bucket", "") ?: "",
            messagingSenderId = sharedPrefs.getString("fb_messaging_sender_id", "") ?: "",
            appId = sharedPrefs.getString("fb_app_id", "") ?: ""
        )
    }

    val initialAppLockEnabled: Boolean get() {
        return sharedPrefs.getBoolean("app_lock_enabled", false)
    }

    // Stays "" until a non-blank PIN is given, because setAppLock never writes a blank PIN.
    val initialAppLockPin: String get() {
        return sharedPrefs.getString("app_lock_pin", "") ?: ""
    }

    val initialAppLockType: String get() {
        return sharedPrefs.getString("app_lock_type", "PIN") ?: "PIN"
    }

    val initialBackgroundAllowed: Boolean get() {
        return sharedPrefs.getBoolean("background_allowed", false)
    }

    val initialSoundEnabled: Boolean get() {
        return sharedPrefs.getBoolean("sound_enabled", true)
    }

    val initialVibrationEnabled: Boolean get() {
        return sharedPrefs.getBoolean("vibration_enabled", true)
    }

    val initialOfflineSmsSync: Boolean get() {
        return sharedPrefs.getBoolean("offline_sms_sync", true)
    }

    // SIM toggles default to enabled, and each one is stored and read on its own.
    val initialSim1Enabled: Boolean get() {
        return sharedPrefs.getBoolean("sim1_enabled", true)
    }

    val initialSim2Enabled: Boolean get() {
        return sharedPrefs.getBoolean("sim2_enabled", true)
    }

    // Synchronous writers to SharedPreferences only
    fun setMonitoringActiveSync(active: Boolean) {
        // When active is false this 0L is what gets stored, which clears the start time.
        var startTime = 0L
        if (active) {
            val existing = sharedPrefs.getLong("monitoring_start_time", 0L)
            // An existing start time is kept, so a repeated activation does not restart the clock:
            // existing = 5000 stays 5000, while existing = 0 takes the current time.
            startTime = if (existing == 0L) System.currentTimeMillis() else existing
        }
        // commit() blocks until the write reaches disk, so an initial* read right after sees it.
        // Its Boolean result is ignored.
        sharedPrefs.edit()
            .putBoolean("monitoring_active", active)
            .putLong("monitoring_start_time", startTime)
            .commit()
    }

    // Writes only SharedPreferences, so lastSyncTime keeps emitting its old value until a
    // DataStore write of this key happens.
    fun setLastSyncTimeSync(timestamp: Long) {
        sharedPrefs.edit().putLong("last_sync_time", timestamp).commit()
    }

    // Each flow maps the whole Preferences snapshot to one value and removes no duplicates, so a
    // collector can see the same value again when an unrelated key changes.
    val isMonitoringActive: Flow<Boolean> = safeData.map {
        it[KEY_MONITORING_ACTIVE] ?: false
    }

    val monitoringStartTime: Flow<Long> = safeData.map {
        it[KEY_MONITORING_START_TIME] ?: 0L
    }

    val lastSyncTime: Flow<Long> = safeData.map {
        it[KEY_LAST_SYNC_TIME] ?: 0L
    }

    val isBkashEnabled: Flow<Boolean> = safeData.map {
        it[KEY_PROVIDER_BKASH] ?: true
    }

    val isNagadEnabled: Flow<Boolean> = safeData.map {
        it[KEY_PROVIDER_NAGAD] ?: true
    }

    val isUpayEnabled: Flow<Boolean> = safeData.map {
        it[KEY_PROVIDER_UPAY] ?: true
    }

    val isRocketEnabled: Flow<Boolean> = safeData.map {
        it[KEY_PROVIDER_ROCKET] ?: true
    }

    val hasSeenWelcome: Flow<Boolean> = safeData.map {
        it[KEY_HAS_SEEN_WELCOME] ?: false
    }

    // A missing key yields "" for that field only, so a partly stored config comes out as a mix of
    // stored and empty fields.
    val firebaseConfig: Flow<FirebaseConfig> = safeData.map {
        FirebaseConfig(
            apiKey = it[KEY_FIREBASE_API_KEY] ?: "",
            authDomain = it[KEY_FIREBASE_AUTH_DOMAIN] ?: "",
            databaseURL = it[KEY_FIREBASE_DB_URL] ?: "",
            projectId = it[KEY_FIREBASE_PROJECT_ID] ?: "",
            storageBucket = it[KEY_FIREBASE_STORAGE_BUCKET] ?: "",
            messagingSenderId = it[KEY_FIREBASE_MESSAGING_SENDER_ID] ?: "",
            appId = it[KEY_FIREBASE_APP_ID] ?: ""
        )
    }

    val isAppLockEnabled: Flow<Boolean> = safeData.map {
        it[KEY_APP_LOCK_ENABLED] ?: false
    }

    val appLockType: Flow<String> = safeData.map {
        it[KEY_APP_LOCK_TYPE] ?: "PIN"
    }

    val appLockPin: Flow<String> = safeData.map {
        it[KEY_APP_LOCK_PIN] ?: ""
    }

    val isBackgroundAllowed: Flow<Boolean> = safeData.map {
        it[KEY_BACKGROUND_ALLOWED] ?: false
    }

    val isSoundEnabled: Flow<Boolean> = safeData.map {
        it[KEY_SOUND_ENABLED] ?: true
    }

    val isVibrationEnabled: Flow<Boolean> = safeData.map {
        it[KEY_VIBRATION_ENABLED] ?: true
    }

    val isOfflineSmsSyncEnabled: Flow<Boolean> = safeData.map {
        it[KEY_OFFLINE_SMS_SYNC] ?: true
    }

    val isSim1Enabled: Flow<Boolean> = safeData.map {
        it[KEY_SIM1_ENABLED] ?: true
    }

    val isSim2Enabled: Flow<Boolean> = safeData.map {
        it[KEY_SIM2_ENABLED] ?: true
    }

    // Uses the same start-time rule as setMonitoringActiveSync. SharedPreferences is committed
    // before DataStore, so if the DataStore edit fails it is only logged, and the initial* getters
    // already return the new values.
    suspend fun setMonitoringActive(active: Boolean) {
        // Synchronously update SharedPrefs
        var startTime = 0L
        if (active) {
            val existing = sharedPrefs.getLong("monitoring_start_time", 0L)
            startTime = if (existing == 0L) System.currentTimeMillis() else existing
        }
        sharedPrefs.edit()
            .putBoolean("monitoring_active", active)
            .putLong("monitoring_start_time", startTime)
            .commit()

        // Then update the Jetpack DataStore
        try {
            // Both keys are written in one edit transaction, so isMonitoringActive and
            // monitoringStartTime are read from the same snapshot.
            context.dataStore.edit {
                it[KEY_MONITORING_ACTIVE] = active
                it[KEY_MONITORING_START_TIME] = startTime
            }
        } catch (e: Exception) {
            Log.e("AppPreferences", "Failed to update dataStore", e)
        }
    }

    // Follows the same order as setMonitoringActive, but a DataStore failure is dropped without
    // being logged.
    suspend fun setLastSyncTime(timestamp: Long) {
        sharedPrefs.edit().putLong("last_sync_time", timestamp).commit()
        try {
            context.dataStore.edit { it[KEY_LAST_SYNC_TIME] = timestamp }
        } catch (e: Exception) {
            // DataStore failures are ignored; SharedPrefs already holds the value
        }
    }

    // The first when is an expression, so the compiler demands a branch for every PaymentProvider.
    // Unlike in setMonitoringActive, an exception from the DataStore edit is not caught and
    // reaches the caller after SharedPreferences has already changed.
    suspend fun setProviderEnabled(provider: PaymentProvider, enabled: Boolean) {
        // Asynchronously update the individual SharedPrefs key
        val spKey = when (provider) {
            PaymentProvider.BKASH -> "provider_bkash"
            PaymentProvider.NAGAD -> "provider_nagad"
            PaymentProvider.UPAY -> "provider_upay"
            PaymentProvider.ROCKET -> "provider_rocket"
        }
        // apply() updates the in-memory values at once and writes to disk later, so
        // initial*Enabled read right afterwards already returns the new flag.
        sharedPrefs.edit().putBoolean(spKey, enabled).apply()

        // Reactive synchronization with DataStore
        context.dataStore.edit { preferences ->
            when (provider) {
                PaymentProvider.BKASH -> preferences[KEY_PROVIDER_BKASH] = enabled
                PaymentProvider.NAGAD -> preferences[KEY_PROVIDER_NAGAD] = enabled
                PaymentProvider.UPAY -> preferences[KEY_PROVIDER_UPAY] = enabled
                PaymentProvider.ROCKET -> preferences[KEY_PROVIDER_ROCKET] = enabled
            }
        }
    }

    // Each field is trimmed before it is written, so " abc " is stored as "abc" in both stores,
    // and blank fields are stored as empty strings rather than removed.
    suspend fun saveFirebaseConfig(config: FirebaseConfig) {
        // Asynchronously update the SharedPrefs file
        sharedPrefs.edit()
            .putString("fb_api_key", config.apiKey.trim())
            .putString("fb_auth_domain", config.authDomain.trim())
            .putString("fb_db_url", config.databaseURL.trim())
            .putString("fb_project_id", config.projectId.trim())
            .putString("fb_storage_bucket", config.storageBucket.trim())
            .putString("fb_messaging_sender_id", config.messagingSenderId.trim())
            .putString("fb_app_id", config.appId.trim())
            .apply()

        // Update the DataStore
        context.dataStore.edit {
            it[KEY_FIREBASE_API_KEY] = config.apiKey.trim()
            it[KEY_FIREBASE_AUTH_DOMAIN] = config.authDomain.trim()
            it[KEY_FIREBASE_DB_URL] = config.databaseURL.trim()
            it[KEY_FIREBASE_PROJECT_ID] = config.projectId.trim()
            it[KEY_FIREBASE_STORAGE_BUCKET] = config.storageBucket.trim()
            it[KEY_FIREBASE_MESSAGING_SENDER_ID] = config.messagingSenderId.trim()
            it[KEY_FIREBASE_APP_ID] = config.appId.trim()
        }
    }

    // enabled and type are always overwritten, and type goes back to "PIN" when it is left out.
    // pin is written only when it is not blank, so setAppLock(false) keeps the old PIN in both
    // stores, and pin = "  " leaves it unchanged as well.
    suspend fun setAppLock(enabled: Boolean, pin: String = "", type: String = "PIN") {
        val spEditor = sharedPrefs.edit()
            .putBoolean("app_lock_enabled", enabled)
            .putString("app_lock_type", type)

        // This check and the one inside the DataStore edit have to stay the same, or the two
        // stores will hold different PINs.
        if (pin.isNotBlank()) {
            spEditor.putString("app_lock_pin", pin)
        }
        spEditor.apply()

        context.dataStore.edit {
            it[KEY_APP_LOCK_ENABLED] = enabled
            it[KEY_APP_LOCK_TYPE] = type
            if (pin.isNotBlank()) {
                it[KEY_APP_LOCK_PIN] = pin
            }
        }
    }

    // The setters from here to the end follow one pattern: apply() to SharedPreferences, then a
    // DataStore edit whose exceptions reach the caller.
    suspend fun setHasSeenWelcome(seen: Boolean) {
        sharedPrefs.edit().putBoolean("has_seen_welcome", seen).apply()
        context.dataStore.edit {
            it[KEY_HAS_SEEN_WELCOME] = seen
        }
    }

    suspend fun setBackgroundAllowed(allowed: Boolean) {
        sharedPrefs.edit().putBoolean("background_allowed", allowed).apply()
        context.dataStore.edit {
            it[KEY_BACKGROUND_ALLOWED] = allowed
        }
    }

    suspend fun setSoundEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean("sound_enabled", enabled).apply()
        context.dataStore.edit {
            it[KEY_SOUND_ENABLED] = enabled
        }
    }

    suspend fun setVibrationEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean("vibration_enabled", enabled).apply()
        context.dataStore.edit {
            it[KEY_VIBRATION_ENABLED] = enabled
        }
    }

    // The default true in initialOfflineSmsSync and in isOfflineSmsSyncEnabled holds until this
    // setter first stores a value.
    suspend fun setOfflineSmsSync(enabled: Boolean) {
        sharedPrefs.edit().putBoolean("offline_sms_sync", enabled).apply()
        context.dataStore.edit {
            it[KEY_OFFLINE_SMS_SYNC] = enabled
        }
    }

    suspend fun setSim1Enabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean("sim1_enabled", enabled).apply()
        context.dataStore.edit {
            it[KEY_SIM1_ENABLED] = enabled
        }
    }

    // The same pattern as setSim1Enabled applies here, and the only thing that separates the two
    // is the "sim2_enabled" key.
    suspend fun setSim2Enabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean("sim2_enabled", enabled).apply()
        context.dataStore.edit {
            it[KEY_SIM2_ENABLED] = enabled
        }
    }
}
