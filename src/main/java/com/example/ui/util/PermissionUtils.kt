package com.example.ui.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat

object PermissionUtils {
    /**
     * Helper function to request permissions from a native Compose environment.
     * It extracts the Activity context to trigger the standard system prompt.
     */
    fun requestPermissions(context: Context, permissions: Array<String>, requestCode: Int) {
        val activity = findActivity(context)
        // Without an owning activity the request is silently dropped.
        if (activity != null) {
            // Only the low 16 bits are kept, as activity request codes must fit 16 bits; 0x10001
            // becomes 1, and the result callback sees the masked value.
            ActivityCompat.requestPermissions(activity, permissions, requestCode and 0xFFFF)
        }
    }

    /**
     * Walks the chain of context wrappers to find the owning activity.
     */
    fun findActivity(context: Context): Activity? {
        var currentContext = context
        // Activity is itself a ContextWrapper, so it is checked before unwrapping; an application
        // context ends the walk with null.
        while (currentContext is ContextWrapper) {
            if (currentContext is Activity) {
                return currentContext
            }
            currentContext = currentContext.baseContext
        }
        return null
    }

    /**
     * Checks if this app is currently enabled as a system-wide Notification Listener.
     */
    fun isNotificationListenerEnabled(context: Context): Boolean {
        return try {
            val enabledListeners = NotificationManagerCompat.getEnabledListenerPackages(context)
            enabledListeners.contains(context.packageName)
        } catch (e: Exception) {
            // Any failure reports the listener as disabled.
            false
        }
    }

    /**
     * Opens the Notification Listener access settings, falling back to the general system settings.
     */
    fun openNotificationListenerSettings(context: Context) {
        try {
            val intent = Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS").apply {
                // NEW_TASK lets a non-activity context start the screen.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            try {
                val fallback = Intent("android.settings.SETTINGS").apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(fallback)
            } catch (e2: Exception) {
                // Ignore
            }
        }
    }
}
