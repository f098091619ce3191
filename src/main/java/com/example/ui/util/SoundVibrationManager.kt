/*
 * Plays short haptic and audio cues for app events. Each event handler calls vibrate, which
 * applies the vibration preference itself, and then plays a ToneGenerator tone only if the sound
 * preference allows it. Both preferences are read from the application object when it is an
 * EpayDeshiApplication; otherwise, or if reading throws, they count as enabled. vibrate chooses
 * its API by SDK level, and playTone runs on an IO coroutine so the caller doesn't wait for the
 * tone.
 */
package com.example.ui.util

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import com.example.EpayDeshiApplication

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object SoundVibrationManager {

    /**
     * Checks if sound alerts are allowed in preferences.
     */
    fun isSoundAllowed(context: Context): Boolean {
        return try {
            val app = context.applicationContext as? EpayDeshiApplication
            // A context whose application isn't an EpayDeshiApplication, or a null preferences
            // object, falls through to true, so sound is on by default; the catch also returns
            // true.
            app?.preferences?.initialSoundEnabled ?: true
        } catch (e: Exception) {
            true
        }
    }

    /**
     * Checks if vibration alerts are allowed in preferences.
     */
    fun isVibrationAllowed(context: Context): Boolean {
        return try {
            val app = context.applicationContext as? EpayDeshiApplication
            app?.preferences?.initialVibrationEnabled ?: true
        } catch (e: Exception) {
            true
        }
    }

    /**
     * Play a clean sound tone via ToneGenerator
     */
    fun playTone(toneType: Int, durationMs: Int) {
        // Each call starts its own IO coroutine and returns at once, with a separate ToneGenerator
        // per call.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // ToneGenerator takes volume as 0–100 of the stream's maximum, and STREAM_MUSIC
                // ties it to the media volume.
                val volume = 80
                val stream = AudioManager.STREAM_MUSIC
                val toneGen = ToneGenerator(stream, volume)
                toneGen.startTone(toneType, durationMs)
                
                // Wait for the tone to finish playing, then release
                delay(durationMs + 100L)
                // Releasing frees the generator's native resources; the extra 100 ms beyond the
                // tone length lets playback end first.
                toneGen.release()
            } catch (e: Exception) {
                // Ignore tone playing exceptions
            }
        }
    }

    /**
     * Standard vibration trigger function
     */
    fun vibrate(context: Context, pattern: LongArray, amplitudes: IntArray? = null) {
        // The vibration preference is checked here, so the event handlers below only check sound.
        if (!isVibrationAllowed(context)) return
        try {
            val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                // Falls back to VIBRATOR_SERVICE when no VibratorManager is returned; a null
                // vibrator turns the later vibrate calls into no-ops through ?.
                vibratorManager?.defaultVibrator ?: (context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // A one-element pattern is a single buzz of that many milliseconds, e.g.
                // longArrayOf(50) gives one 50 ms pulse.
                val effect = if (pattern.size == 1) {
                    val amp = amplitudes?.getOrNull(0) ?: VibrationEffect.DEFAULT_AMPLITUDE
                    VibrationEffect.createOneShot(pattern[0], amp)
                } else {
                    // createWaveform needs one amplitude per timing, so the default array matches
                    // the pattern length: off (0) for even timings, on for odd ones.
                    val amps = amplitudes ?: IntArray(pattern.size) { if (it % 2 == 0) 0 else VibrationEffect.DEFAULT_AMPLITUDE }
                    // Repeat index -1 plays once. For longArrayOf(0, 80, 40, 90) the default amps
                    // are [0, on, 0, on]: no wait, an 80 ms buzz, a 40 ms gap, then a 90 ms buzz.
                    VibrationEffect.createWaveform(pattern, amps, -1)
                }
                vibrator?.vibrate(effect)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Amplitudes are only applied from Android 12 on
                val effect = if (pattern.size == 1) {
                    VibrationEffect.createOneShot(pattern[0], VibrationEffect.DEFAULT_AMPLITUDE)
                } else {
                    // Without amplitudes the timings alternate off and on, starting with off, the
                    // same shape as the default array used on Android 12 and later.
                    VibrationEffect.createWaveform(pattern, -1)
                }
                vibrator?.vibrate(effect)
            } else {
                @Suppress("DEPRECATION")
                if (pattern.size == 1) {
                    vibrator?.vibrate(pattern[0])
                } else {
                    vibrator?.vibrate(pattern, -1)
                }
            }
        } catch (e: Exception) {
            // Ignore vibration exceptions
        }
    }

    // ── Convenience Event Handlers ────────────────────────────────────

    /**
     * Monitoring Toggled On
     */
    fun playMonitoringStart(context: Context) {
        vibrate(context, longArrayOf(50))
        if (isSoundAllowed(context)) {
            playTone(ToneGenerator.TONE_PROP_BEEP, 120)
        }
    }

    /**
     * Monitoring Toggled Off
     */
    fun playMonitoringStop(context: Context) {
        vibrate(context, longArrayOf(50))
        if (isSoundAllowed(context)) {
            playTone(ToneGenerator.TONE_PROP_PROMPT, 140)
        }
    }

    /**
     * Successful Device Sync
     */
    fun playSyncSuccess(context: Context) {
        vibrate(context, longArrayOf(30))
        if (isSoundAllowed(context)) {
            playTone(ToneGenerator.TONE_PROP_ACK, 160)
        }
    }

    /**
     * Failed Transaction Triggered
     */
    fun playTransactionFailed(context: Context) {
        vibrate(context, longArrayOf(0, 80, 40, 90))
        if (isSoundAllowed(context)) {
            playTone(ToneGenerator.TONE_PROP_NACK, 220)
        }
    }

    /**
     * PIN Set
     */
    fun playPinSet(context: Context) {
        vibrate(context, longArrayOf(25))
        if (isSoundAllowed(context)) {
            playTone(ToneGenerator.TONE_PROP_BEEP2, 90)
        }
    }

    /**
     * Wrong PIN Entry
     */
    fun playWrongPin(context: Context) {
        vibrate(context, longArrayOf(0, 60, 50, 60))
        if (isSoundAllowed(context)) {
            playTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, 200)
        }
    }

    /**
     * Soft Button click ticker
     */
    fun playButtonClick(context: Context) {
        // Clicks are haptic only; no tone plays even when sound is allowed.
        vibrate(context, longArrayOf(15))
    }

    /**
     * Transaction Detected
     */
    fun playTransactionDetected(context: Context) {
        // Starts at once with an 80 ms buzz, a 50 ms gap and another 80 ms buzz, the same shape as
        // playWrongPin's 60/50/60 but with longer pulses.
        vibrate(context, longArrayOf(0, 80, 50, 80))
        if (isSoundAllowed(context)) {
            playTone(ToneGenerator.TONE_PROP_BEEP2, 180)
        }
    }
}
