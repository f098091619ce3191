/*
 * Wraps the AndroidX biometric library for the app lock. canAuthenticateWithBiometrics checks
 * whether weak-class biometrics can be used on the device. promptBiometric shows a prompt and
 * reports each outcome through the two callbacks it is given.
 */
package com.example.security

import android.content.Context

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.example.data.local.AppPreferences

/**
 * Manages App Lock logic, including the Biometric authentication prompt.
 */
class AppLockManager(val preferences: AppPreferences) {

    fun canAuthenticateWithBiometrics(context: Context): Boolean {
        val biometricManager = BiometricManager.from(context)
        // Only BIOMETRIC_SUCCESS gives true. Any other status gives false, such as missing
        // hardware or no enrolled biometrics.
        return biometricManager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK
        ) == BiometricManager.BIOMETRIC_SUCCESS
    }

    fun promptBiometric(activity: FragmentActivity, onSuccess: () -> Unit, onError: (String) -> Unit) {
        // The main executor makes onSuccess and onError run on the UI thread.
        val executor = ContextCompat.getMainExecutor(activity)
        val biometricPrompt = BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                onSuccess()
            }

            // Tapping the "Use PIN" negative button also arrives here, as an error, so the caller
            // sees it as onError with the library's message.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                onError(errString.toString())
            }

            // Fires for each rejected attempt while the prompt stays open, so onError can run
            // several times before a final success or error.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                onError("Biometric authentication failed.")
            }
        })

        // A negative button text is required when device credentials are not allowed; build throws
        // without it.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Unlock EpayDeshi")
            .setSubtitle("Confirm your identity to access monitoring")
            .setNegativeButtonText("Use PIN")
            .build()

        biometricPrompt.authenticate(promptInfo)
    }
}
