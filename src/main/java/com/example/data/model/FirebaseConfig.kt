/*
 * Holds the fields needed to set up a Firebase project and builds them from pasted JSON. fromJson
 * reads either the nested google-services.json layout or a flat object. When the database URL or
 * auth domain is missing, it fills a default from the project ID. It returns null when parsing
 * fails or when a flat object lacks every identifying field. isValid then checks that at least a
 * database URL or project ID is present.
 */
package com.example.data.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Firebase configuration model representing a direct Firebase project setup.
 */
data class FirebaseConfig(
    val apiKey: String = "",
    val authDomain: String = "",
    val databaseURL: String = "",
    val projectId: String = "",
    val storageBucket: String = "",
    val messagingSenderId: String = "",
    val appId: String = ""
) {
    /**
     * Either field alone is enough, and apiKey and appId are not checked, so a config holding only
     * a projectId passes.
     */
    fun isValid(): Boolean {
        return databaseURL.isNotBlank() || projectId.isNotBlank()
    }

    companion object {
        /**
         * Parses a Firebase configuration JSON string.
         * Supports both standard google-services.json and flat JSON configurations.
         */
        fun fromJson(raw: String): FirebaseConfig? {
            return try {
                val trimmed = raw.trim()
                // JSONObject throws on malformed or non-object text, and the catch at the end
                // turns that into null.
                val json = JSONObject(trimmed)
                
                // Check if it's google-services.json structure
                if (json.has("project_info")) {
                    val projectInfo = json.getJSONObject("project_info")
                    val projectId = projectInfo.optString("project_id", "").trim()
                    var databaseURL = projectInfo.optString("firebase_url", "").trim()
                    if (databaseURL.isEmpty() && projectId.isNotEmpty()) {
                        databaseURL = "https://$projectId-default-rtdb.firebaseio.com"
                    }
                    val storageBucket = projectInfo.optString("storage_bucket", "").trim()
                    val messagingSenderId = projectInfo.optString("project_number", "").trim()
                    
                    var appId = ""
                    var apiKey = ""
                    if (json.has("client")) {
                        val clientArray = json.getJSONArray("client")
                        if (clientArray.length() > 0) {
                            // Only the first client entry and its first API key are read, and any
                            // further clients are ignored.
                            val client = clientArray.getJSONObject(0)
                            if (client.has("client_info")) {
                                appId = client.getJSONObject("client_info").optString("mobilesdk_app_id", "").trim()
                            }
                            if (client.has("api_key")) {
                                val apiKeyArray = client.getJSONArray("api_key")
                                if (apiKeyArray.length() > 0) {
                                    apiKey = apiKeyArray.getJSONObject(0).optString("current_key", "").trim()
                                }
                            }
                        }
                    }
                    
                    // Unlike the flat branch, this path never returns null, even if every field
                    // came out empty.
                    return FirebaseConfig(
                        apiKey = apiKey,
                        authDomain = if (projectId.isNotEmpty()) "$projectId.firebaseapp.com" else "",
                        databaseURL = databaseURL,
                        projectId = projectId,
                        storageBucket = storageBucket,
                        messagingSenderId = messagingSenderId,
                        appId = appId
                    )
                } else {
                    // Flat structure; accepts both camelCase and snake_case keys
                    val projectId = json.optString("projectId", json.optString("project_id", "")).trim()
                    // Nested optString defaults make the camelCase key win, then database_url,
                    // then firebase_url.
                    var databaseURL = json.optString("databaseURL", json.optString("database_url", json.optString("firebase_url", ""))).trim()
                    if (databaseURL.isEmpty() && projectId.isNotEmpty()) {
                        databaseURL = "https://$projectId-default-rtdb.firebaseio.com"
                    }
                    val apiKey = json.optString("apiKey", json.optString("api_key", "")).trim()
                    // An explicit authDomain or auth_domain beats the derived
                    // projectId.firebaseapp.com default.
                    val authDomain = json.optString("authDomain", json.optString("auth_domain", if (projectId.isNotEmpty()) "$projectId.firebaseapp.com" else "")).trim()
                    val storageBucket = json.optString("storageBucket", json.optString("storage_bucket", "")).trim()
                    val messagingSenderId = json.optString("messagingSenderId", json.optString("messaging_sender_id", json.optString("project_number", ""))).trim()
                    val appId = json.optString("appId", json.optString("app_id", json.optString("mobilesdk_app_id", ""))).trim()
                    
                    // Auth domain, storage bucket, sender ID and app ID don't count here, so a
                    // flat object with only those fields is rejected.
                    if (projectId.isEmpty() && databaseURL.isEmpty() && apiKey.isEmpty()) {
                        null
                    } else {
                        FirebaseConfig(
                            apiKey = apiKey,
                            authDomain = authDomain,
                            databaseURL = databaseURL,
                            projectId = projectId,
                            storageBucket = storageBucket,
                            messagingSenderId = messagingSenderId,
                            appId = appId
                        )
                    }
                }
            } catch (e: Exception) {
                // Any exception, such as project_info or client holding the wrong JSON type,
                // yields null rather than propagating.
                null
            }
        }
    }
}
