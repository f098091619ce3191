/*
 * Holds app update status, defaulting to no update being available.
 */
package com.example.data.update

data class AppUpdateInfo(
    val isUpdateAvailable: Boolean = false,
    val currentVersion: String = "1.0.2",
    val latestVersion: String = "",
    val downloadLink: String = "",
    val updateMessage: String = ""
)
