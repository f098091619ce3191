/*
 * Pushes locally stored payment transactions to a Realtime Database through its REST API using
 * OkHttp PUT requests, and writes each outcome back to the repository as a status plus a message.
 * syncTransaction handles one item: it checks connectivity and the stored config, builds a
 * per-provider URL through buildFirebaseUrl, getBaseUrl and normalizeProviderFolder, and after a
 * successful write also stores a copy under a flat path. performManualSync loads the repository's
 * pending or failed items, calls syncTransaction on each in turn, and sums the results into a
 * SyncResult. testConnection applies the same base-URL rules to a shallow GET and never writes to
 * the repository. Calls share the OkHttpClient and the last-sync timestamp in AppPreferences.
 */
package com.example.data.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.example.data.local.AppPreferences
import com.example.data.model.FirebaseConfig
import com.example.data.model.PaymentTransaction
import com.example.data.model.TransactionStatus
import com.example.domain.repository.TransactionRepository
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * SyncManager pushes locally stored payment transactions to a Firebase Realtime Database
 * through its REST API.
 *
 * Key Highlights:
 * - Checks if network is connected via ConnectivityManager before syncing.
 * - Saves under /transactions/{provider}/{transactionId} and also under the flat
 *   /transactions/{transactionId} path.
 */
class SyncManager(
    private val context: Context,
    private val repository: TransactionRepository,
    private val appPreferences: AppPreferences
) {
    private val tag = "SyncManager"

    /**
     * Every request from this instance goes through this one client. Connect, read and write are
     * each capped at 15 seconds, and a timeout is raised as an IOException, which syncTransaction
     * records as PENDING.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Verifies if the device is physically connected to the internet.
     */
    fun isNetworkAvailable(): Boolean {
        // If the service, the active network or its capabilities are missing, the method returns
        // false instead of throwing.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        // This only checks that the network declares internet capability. It does not test whether
        // the database host can be reached, so unreachable hosts fail later inside the request.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Synchronizes a single payment transaction to Firebase.
     * Routes the write under the provider sub-folder: transactions/{provider}/{transactionId}
     *
     * @return Boolean indicating success.
     */
    suspend fun syncTransaction(transaction: PaymentTransaction): Boolean = withContext(Dispatchers.IO) {
        // Offline, config and URL problems leave the item PENDING. FAILED is kept for server
        // rejections and unexpected errors.
        if (!isNetworkAvailable()) {
            repository.updateStatus(transaction.transactionId, TransactionStatus.PENDING, "No internet connection")
            return@withContext false
        }

        // The config is read again for every transaction. A manual sync of 3 items therefore reads
        // it 4 times: once up front and once per item.
        val config = appPreferences.firebaseConfig.first()
        if (!config.isValid()) {
            repository.updateStatus(transaction.transactionId, TransactionStatus.PENDING, "Firebase configuration not set in Settings")
            return@withContext false
        }

        // Write under provider sub-folder: transactions/bkash/TXN001.json
        val firebaseUrl = buildFirebaseUrl(config, transaction.provider, transaction.transactionId)
        // A blank URL means getBaseUrl found neither a database URL nor a project id.
        if (firebaseUrl.isBlank()) {
            repository.updateStatus(transaction.transactionId, TransactionStatus.PENDING, "Invalid Firebase URL")
            return@withContext false
        }

        // Build the JSON payload matching the provider folder schema
        val jsonBody = JSONObject().apply {
            put("transactionId", transaction.transactionId)
            put("amount", transaction.amount)
            put("senderNumber", transaction.senderNumber)
            // The remote status is always the literal COMPLETED, whatever local status the
            // transaction had.
            put("status", "COMPLETED")
            put("receivedAt", transaction.createdAt)
        }

        // The flat copy adds provider and a verifiedBy marker, because its path no longer contains
        // the provider folder.
        val legacyBody = JSONObject().apply {
            put("transactionId", transaction.transactionId)
            put("amount", transaction.amount)
            put("senderNumber", transaction.senderNumber)
            put("provider", transaction.provider)
            put("status", "COMPLETED")
            put("receivedAt", transaction.createdAt)
            put("verifiedBy", "SamplePay-Server-Sync")
        }

        try {
            val request = Request.Builder()
                .url(firebaseUrl)
                .put(jsonBody.toString().toRequestBody(jsonMediaType))
                .build()

            // use closes the response on every branch. Only this provider-path PUT decides the
            // returned Boolean and the local status.
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // Also write to the legacy flat path; failures there are ignored
                    val legacyUrl = buildLegacyFirebaseUrl(config, transaction.transactionId)
                    if (legacyUrl.isNotBlank()) {
                        try {
                            val legacyRequest = Request.Builder()
                                .url(legacyUrl)
                                .put(legacyBody.toString().toRequestBody(jsonMediaType))
                                .build()
                            // The flat-path response is closed without checking its code, so a
                            // non-2xx reply there is ignored as well.
                            httpClient.newCall(legacyRequest).execute().close()
                        } catch (e: Exception) {
                            Log.d(tag, "Optional legacy sync ignored: ${e.message}")
                        }
                    }

                    // Status and last-sync time are updated only after the provider-path write
                    // succeeds, whatever happened to the flat copy.
                    repository.updateStatus(transaction.transactionId, TransactionStatus.COMPLETED, null)
                    // Save last sync time
                    appPreferences.setLastSyncTime(System.currentTimeMillis())
                    Log.d(tag, "Transaction ${transaction.transactionId} (${transaction.provider}) synced successfully to provider node!")
                    true
                } else {
                    // Only 401 gets the rules hint. Every other code, including 403, gets the
                    // generic code-and-message text.
                    val errorMsg = when (response.code) {
                        401 -> "HTTP 401: Unauthorized (Firebase Rules Locked. Set '.write': true in Firebase Console Rules or add Database Secret in Settings)"
                        else -> "HTTP ${response.code}: ${response.message}"
                    }
                    Log.w(tag, "Sync failed for ${transaction.transactionId}: $errorMsg")
                    // A server rejection is marked FAILED, while the network errors below stay
                    // PENDING.
                    repository.updateStatus(transaction.transactionId, TransactionStatus.FAILED, errorMsg)
                    false
                }
            }
        } catch (e: IOException) {
            // IOException covers timeouts and dropped connections. It must be caught before the
            // general Exception branch, or that branch would take it and mark the item FAILED.
            Log.e(tag, "Network exception during sync", e)
            val errorMsg = "Network error: ${e.localizedMessage ?: "Connection timed out"}"
            repository.updateStatus(transaction.transactionId, TransactionStatus.PENDING, errorMsg)
            false
        } catch (e: Exception) {
            // Any other error, such as an invalid URL that Request.Builder rejects, marks the item
            // FAILED.
            Log.e(tag, "Unexpected error during sync", e)
            val errorMsg = e.localizedMessage ?: "Unknown error"
            repository.updateStatus(transaction.transactionId, TransactionStatus.FAILED, errorMsg)
            false
        }
    }

    /**
     * Performs manual sync for all PENDING or FAILED transactions in the queue.
     * Refused if there is no active internet.
     */
    suspend fun performManualSync(): SyncResult = withContext(Dispatchers.IO) {
        // Network and config are checked once up front, so an offline or unconfigured device
        // returns without changing any transaction's status.
        if (!isNetworkAvailable()) {
            return@withContext SyncResult.Failure("No internet connection available. Please check your network.")
        }

        val config = appPreferences.firebaseConfig.first()
        if (!config.isValid()) {
            return@withContext SyncResult.Failure("Firebase configuration is missing. Configure it in Settings > Firebase.")
        }

        val pendingList = repository.getPendingOrFailedTransactions()
        if (pendingList.isEmpty()) {
            // An empty queue still counts as a completed sync and updates the timestamp.
            appPreferences.setLastSyncTime(System.currentTimeMillis())
            return@withContext SyncResult.Success(0, "All transactions are already verified and synchronized.")
        }

        var successCount = 0
        var failCount = 0

        // Items are synced one after another. Each call checks the network again and writes its
        // own status, so a disconnect partway through turns the remaining items PENDING without
        // stopping the loop.
        for (txn in pendingList) {
            val isSuccess = syncTransaction(txn)
            if (isSuccess) {
                successCount++
            } else {
                failCount++
            }
        }

        // Example: with 3 items where 2 succeed, the timestamp is set here, after each successful
        // syncTransaction has already set it. The result is then Failure reporting 2 synced and 1
        // failed.
        if (successCount > 0) {
            appPreferences.setLastSyncTime(System.currentTimeMillis())
        }

        if (failCount == 0) {
            SyncResult.Success(successCount, "Successfully verified and synced $successCount transaction(s).")
        } else {
            SyncResult.Failure("Synced $successCount transaction(s), but $failCount failed. Check your Firebase settings or permissions.")
        }
    }

    /**
     * Tests Firebase connectivity and database rules with a shallow GET request.
     */
    suspend fun testConnection(config: FirebaseConfig): Result<String> = withContext(Dispatchers.IO) {
        if (!isNetworkAvailable()) {
            return@withContext Result.failure(Exception("No active internet connection."))
        }

        val testUrl = if (config.databaseURL.isNotBlank()) {
            var baseUrl = config.databaseURL.trim().trimEnd('/')
            if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
                baseUrl = "https://$baseUrl"
            }
            // shallow=true makes the REST API return only the top-level keys, which keeps the
            // response small. A non-blank apiKey is sent as the auth query parameter.
            if (config.apiKey.isNotBlank()) {
                "$baseUrl/.json?shallow=true&auth=${config.apiKey.trim()}"
            } else {
                "$baseUrl/.json?shallow=true"
            }
        } else if (config.projectId.isNotBlank()) {
            "https://${config.projectId.trim()}-default-rtdb.firebaseio.com/.json?shallow=true"
        } else {
            return@withContext Result.failure(Exception("Please provide at least Database URL or Project ID."))
        }

        try {
            val request = Request.Builder()
                .url(testUrl)
                .get()
                .build()

            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    Result.success("Connection successful! Database is accessible (HTTP ${response.code}).")
                } else {
                    val errLabel = when (response.code) {
                        // 403 gets the same locked-rules message as 401.
                        401, 403 -> "HTTP 401 Unauthorized: Host found, but Realtime Database rules are locked. In Firebase Console > Realtime Database > Rules, set '.write': true or provide your Database Secret in Settings."
                        else -> "Server returned HTTP ${response.code}: ${response.message}"
                    }
                    Result.failure(Exception(errLabel))
                }
            }
        } catch (e: Exception) {
            // Unlike syncTransaction, every exception type is reported the same way and no status
            // is written.
            Result.failure(Exception("Connection failed: ${e.localizedMessage ?: "Unknown network error"}"))
        }
    }

    /**
     * Produces base/transactions/folder/id.json, with ?auth=key appended when apiKey is set. For
     * example, provider " XYZ " and id T1 give base/transactions/xyz/T1.json. An empty string
     * means there is no base URL, and syncTransaction treats that as an invalid URL.
     */
    fun buildFirebaseUrl(config: FirebaseConfig, rawProvider: String, transactionId: String): String {
        val baseUrl = getBaseUrl(config)
        if (baseUrl.isBlank()) return ""

        val folder = normalizeProviderFolder(rawProvider)
        val safeUrl = "$baseUrl/transactions/$folder/$transactionId.json"

        return if (config.apiKey.isNotBlank()) {
            "$safeUrl?auth=${config.apiKey.trim()}"
        } else {
            safeUrl
        }
    }

    /**
     * Builds the same URL as buildFirebaseUrl, but without the provider folder, for the flat copy
     * written after a successful provider-path write.
     */
    fun buildLegacyFirebaseUrl(config: FirebaseConfig, transactionId: String): String {
        val baseUrl = getBaseUrl(config)
        if (baseUrl.isBlank()) return ""

        val safeUrl = "$baseUrl/transactions/$transactionId.json"
        return if (config.apiKey.isNotBlank()) {
            "$safeUrl?auth=${config.apiKey.trim()}"
        } else {
            safeUrl
        }
    }

    /**
     * databaseURL takes priority when both fields are set. A projectId on its own is expanded to
     * the default-instance host. With neither, the result is an empty string, which both URL
     * builders pass on.
     */
    fun getBaseUrl(config: FirebaseConfig): String {
        return when {
            config.databaseURL.isNotBlank() -> {
                var baseUrl = config.databaseURL.trim().trimEnd('/')
                if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
                    baseUrl = "https://$baseUrl"
                }
                baseUrl
            }
            config.projectId.isNotBlank() -> {
                "https://${config.projectId.trim()}-default-rtdb.firebaseio.com"
            }
            else -> ""
        }
    }

    /** Maps raw provider strings like "bKash", "Nagad" to lowercase folder names for Firebase. */
    fun normalizeProviderFolder(provider: String): String {
        // Matching is by substring in a fixed order, so a string containing several keys maps to
        // the first one checked, and one folder accepts either of two substrings. Unknown
        // providers pass through as the trimmed lowercase string.
        val lower = provider.trim().lowercase()
        return when {
            lower.contains("bkash") -> "bkash"
            lower.contains("nagad") -> "nagad"
            lower.contains("upay") -> "upay"
            lower.contains("rocket") || lower.contains("dbbl") -> "rocket"
            else -> lower
        }
    }
}
