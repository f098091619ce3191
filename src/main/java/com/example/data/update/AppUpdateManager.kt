/*
 * Checks a remote JSON database for a newer app release and reports the outcome as an
 * AppUpdateInfo. checkForUpdate reads the stored config from AppPreferences and builds an https
 * base URL from it. It fetches the root node and reads the version, link and message from several
 * alternative keys. If no link turns up, it fetches a separate download_link node. The companion's
 * isNewerVersion compares the versions, and any exception becomes a "no update" result carrying
 * the installed version.
 */
package com.example.data.update

import android.content.Context
import android.util.Log
import com.example.data.local.AppPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class AppUpdateManager(
    private val context: Context,
    private val appPreferences: AppPreferences
) {
    private val tag = "AppUpdateManager"
    /**
     * The installed version comes from the package manager. If the lookup throws or versionName is
     * null, a fixed literal is used instead, so this value is never null.
     */
    val currentVersionName: String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0.2"
    } catch (e: Exception) {
        "1.0.2"
    }

    /**
     * Connect and read are each capped at 12 seconds. A stalled server then raises an exception,
     * which the outer catch turns into a no-update result.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    /**
     * Runs on Dispatchers.IO because execute() blocks the calling thread. Exceptions from the
     * network or from parsing are caught and returned as AppUpdateInfo(false, currentVersionName)
     * instead of being thrown to the caller.
     */
    suspend fun checkForUpdate(): AppUpdateInfo = withContext(Dispatchers.IO) {
        try {
            // first() takes the currently stored config once rather than observing later changes.
            val config = appPreferences.firebaseConfig.first()
            var dbUrl = "https://sample-app-default-rtdb.firebasedatabase.example"
            if (config.databaseURL.isNotBlank()) {
                var url = config.databaseURL.trim().trimEnd('/')
                if (url.startsWith("http://", ignoreCase = true)) {
                    url = "https://" + url.substring("http://".length)
                } else if (!url.startsWith("https://", ignoreCase = true)) {
                    url = "https://$url"
                }
                dbUrl = url
            }

            // A blank key adds no query. Otherwise the trimmed key is sent as the auth parameter
            // on both the root request and the secondary request.
            val apiKeyParam = if (config.apiKey.isNotBlank()) "?auth=${config.apiKey.trim()}" else ""
            val url = "$dbUrl/.json$apiKeyParam"

            val request = Request.Builder()
                .url(url)
                .get()
                .build()

            // use closes the response on every exit from the block, including the early returns.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(tag, "Failed to check update from Firebase RTDB: HTTP ${response.code}")
                    return@withContext AppUpdateInfo(false, currentVersionName)
                }

                val responseBody = response.body?.string()?.trim()
                // An empty body, or the literal text null, is treated as having no update data.
                if (responseBody.isNullOrBlank() || responseBody == "null") {
                    return@withContext AppUpdateInfo(false, currentVersionName)
                }

                var latestVer = ""
                var downloadUrl = ""
                var updateMsg = ""

                // Only an object body is parsed here. A root that is a string or an array leaves
                // all three fields blank and falls through to the secondary lookup.
                if (responseBody.startsWith("{")) {
                    val json = JSONObject(responseBody)
                    // Parse latest_version
                    latestVer = json.optString("latest_version", "").ifBlank {
                        json.optString("version", "").ifBlank {
                            json.optString("version_code", "").ifBlank {
                                json.optString("versionName", "")
                            }
                        }
                    }.trim()

                    // Parse download_link (can be a string or an object)
                    val linkElement = json.opt("download_link")
                    // Nested version and message values fill only fields that are still blank.
                    // updateMsg is always blank at this point, so the check below always runs.
                    if (linkElement is JSONObject) {
                        downloadUrl = linkElement.optString("url", "").ifBlank {
                            linkElement.optString("link", "").ifBlank {
                                linkElement.optString("download_url", "")
                            }
                        }.trim()
                        if (latestVer.isBlank()) {
                            latestVer = linkElement.optString("version", "").ifBlank {
                                linkElement.optString("latest_version", "")
                            }.trim()
                        }
                        if (updateMsg.isBlank()) {
                            updateMsg = linkElement.optString("message", "").ifBlank {
                                linkElement.optString("update_message", "")
                            }.trim()
                        }
                    } else if (linkElement != null) {
                        // Any non-object value, such as a plain string or a number, is used
                        // through its text form.
                        downloadUrl = linkElement.toString().trim()
                    }

                    // The top-level url and link keys are fallbacks used only when download_link
                    // produced nothing.
                    if (downloadUrl.isBlank()) {
                        downloadUrl = json.optString("url", "").ifBlank {
                            json.optString("link", "")
                        }.trim()
                    }

                    if (updateMsg.isBlank()) {
                        updateMsg = json.optString("update_message", "").ifBlank {
                            json.optString("message", "").ifBlank {
                                json.optString("changelog", "")
                            }
                        }.trim()
                    }
                }

                // If download_link was not found in the main JSON, try checking its separate node /download_link.json
                if (downloadUrl.isBlank()) {
                    // Failures in this second fetch are caught locally, so values already parsed
                    // from the root still produce a result.
                    try {
                        val secondUrl = "$dbUrl/download_link.json$apiKeyParam"
                        val secondRequest = Request.Builder()
                            .url(secondUrl)
                            .get()
                            .build()
                        httpClient.newCall(secondRequest).execute().use { secondResponse ->
                            if (secondResponse.isSuccessful) {
                                val secondBody = secondResponse.body?.string()?.trim()
                                if (!secondBody.isNullOrBlank() && secondBody != "null") {
                                    // A body that does not start with a brace is treated as a JSON
                                    // string: the surrounding quotes are stripped, so "\"abc\""
                                    // becomes abc.
                                    if (!secondBody.startsWith("{")) {
                                        // It is a raw plain string
                                        downloadUrl = secondBody.trim('"').trim()
                                    } else {
                                        // It is an object
                                        val downloadJson = JSONObject(secondBody)
                                        downloadUrl = downloadJson.optString("url", "").ifBlank {
                                            downloadJson.optString("download_link", "")
                                        }.trim()
                                        if (latestVer.isBlank()) {
                                            latestVer = downloadJson.optString("version", "").trim()
                                        }
                                        if (updateMsg.isBlank()) {
                                            updateMsg = downloadJson.optString("message", "").trim()
                                        }
                                    }
                                }
                            }
                        }
                    } catch (secondEx: Exception) {
                        Log.w(tag, "Secondary /download_link check exception: ${secondEx.message}")
                    }
                }


                // Standard semantic version comparison
                val isNewer = isNewerVersion(currentVersionName, latestVer)
                // An update is reported only when the version is newer and the link is non-blank
                // and not the word Pending in any letter case.
                val shouldUpdate = isNewer && downloadUrl.isNotBlank() && !downloadUrl.equals("Pending", ignoreCase = true)

                Log.d(tag, "Checked Firebase Update: current=${currentVersionName.trim().removePrefix("v").removePrefix("V")}, latest=${latestVer.trim().removePrefix("v").removePrefix("V")}, isNewer=$isNewer, shouldUpdate=$shouldUpdate, link=$downloadUrl")

                // latestVersion falls back to the installed version when none was found.
                // downloadLink may be blank whenever isUpdateAvailable is false.
                return@withContext AppUpdateInfo(
                    isUpdateAvailable = shouldUpdate,
                    currentVersion = currentVersionName,
                    latestVersion = latestVer.ifBlank { currentVersionName },
                    downloadLink = downloadUrl,
                    updateMessage = updateMsg.ifBlank { "A new update for SamplePay is available. Please update the application to continue using the service." }
                )
            }
        } catch (e: Exception) {
            // Also reached when a malformed body makes the JSONObject constructor throw.
            Log.e(tag, "Exception during Firebase update check: ${e.message}")
            return@withContext AppUpdateInfo(false, currentVersionName)
        }
    }

    companion object {
        /**
         * Compares dotted numeric versions part by part after trimming and removing a leading v or
         * V. It returns true only when latest is strictly greater.
         */
        fun isNewerVersion(current: String, latest: String): Boolean {
            val cleanCurrent = current.trim().removePrefix("v").removePrefix("V")
            val cleanLatest = latest.trim().removePrefix("v").removePrefix("V")
            // Case-insensitive equal strings, a blank latest, or Pending short-circuit to false
            // before any parsing.
            if (cleanLatest.isBlank() || cleanLatest.equals("Pending", ignoreCase = true) || cleanCurrent.equals(cleanLatest, ignoreCase = true)) return false

            // Non-numeric segments are dropped rather than counted as zero, which shifts later
            // parts. For example, "1.2-beta.3" becomes [1, 3].
            val curParts = cleanCurrent.split(".").mapNotNull { it.toIntOrNull() }
            val latParts = cleanLatest.split(".").mapNotNull { it.toIntOrNull() }

            // If either side has no numeric part at all, the result is false.
            if (curParts.isEmpty() || latParts.isEmpty()) return false

            // The shorter list is padded with zeros. Current 1.2 against latest 1.2.1 compares 0
            // with 1 at the third part and returns true. Against 1.2.0 every part is equal, so it
            // returns false.
            val length = maxOf(curParts.size, latParts.size)
            for (i in 0 until length) {
                val curV = curParts.getOrElse(i) { 0 }
                val latV = latParts.getOrElse(i) { 0 }
                if (latV > curV) return true
                if (latV < curV) return false
            }
            return false
        }
    }
}
