/*
 * Turns incoming SMS broadcasts into payment records. It joins the message parts and checks the
 * monitoring switch and per-SIM settings on the main thread. It then hands the rest to a
 * background coroutine. That coroutine parses the text with the per-provider enable flags and
 * stores a new match as a PENDING transaction. It then alerts the user and either syncs at once or
 * sets the offline status. The broadcast is kept alive with goAsync, and its pending result is
 * always finished in the finally block. Notification building lives in the companion object, so
 * other code can post the same alert.
 */
package com.example.receiver

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SubscriptionManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.example.EpayDeshiApplication
import com.example.MainActivity
import com.example.R
import com.example.data.model.PaymentProvider
import com.example.data.model.PaymentTransaction
import com.example.data.model.TransactionStatus
import com.example.domain.parser.ParseResult
import com.example.service.MonitoringService
import com.example.ui.util.SoundVibrationManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Reads the app's settings and services through the EpayDeshiApplication instance. If the
 * application context is some other class, every SMS is dropped.
 */
class SmsReceiver : BroadcastReceiver() {
    private val tag = "EpayDeshiSmsReceiver"

    /**
     * Each early return here runs before goAsync, so these paths need no call to finish.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return

        // A multi-part SMS arrives as several PDUs. An empty or null array means there is nothing
        // to process.
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        if (messages.isNullOrEmpty()) return

        // Read sender address (sender number)
        val sender = messages[0].displayOriginatingAddress ?: return
        
        // Concatenate multi-part SMS bodies
        val fullBodyBuilder = StringBuilder()
        // Parts are appended in array order, and a null body adds nothing. For example, parts "Tk
        // 500 rec" and "eived" give "Tk 500 received".
        for (msg in messages) {
            fullBodyBuilder.append(msg.displayMessageBody ?: "")
        }
        val fullBody = fullBodyBuilder.toString()

        Log.d(tag, "SMS received from sender: $sender")

        // A failed cast drops the message without logging.
        val app = context.applicationContext as? EpayDeshiApplication ?: return

        // Check if monitoring is active
        if (!app.preferences.initialMonitoringActive) {
            Log.d(tag, "Monitoring is currently OFF. Ignoring incoming SMS from $sender.")
            return
        }

        // Extract subscription details (SIM slot 1 or 2)
        // Tries bundle keys ("subscription", "android.telephony.extra.SUBSCRIPTION_INDEX")
        // and resolves via SubscriptionManager if needed.
        val subId = intent.getIntExtra("subscription", intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, -1))
        
        // Try vendor-specific slot keys
        val legacySlotIndex = intent.getIntExtra("simId", intent.getIntExtra("slot", intent.getIntExtra("phone", -1)))
        // Vendor slot extras are zero-based and take precedence: slot 0 maps to SIM 1, and slot 1
        // maps to SIM 2. Only when those are absent is a subscription ID of 1 or 2 taken directly
        // as the slot number.
        val legacySimSlot = when {
            legacySlotIndex == 0 -> 1
            legacySlotIndex == 1 -> 2
            subId == 1 -> 1
            subId == 2 -> 2
            else -> -1
        }

        // Any other subscription ID is looked up through SubscriptionManager. For example, an ID
        // of 5 whose simSlotIndex is 1 gives slot 2. A missing subscription or any exception from
        // the lookup leaves the slot unknown (-1).
        val detectedSimSlot = if (legacySimSlot != -1) {
            legacySimSlot
        } else if (subId != -1) {
            // Resolve slot index via SubscriptionManager
            try {
                val sm = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
                val subInfo = sm?.getActiveSubscriptionInfo(subId)
                if (subInfo != null) {
                    subInfo.simSlotIndex + 1 // Convert zero-indexed simSlotIndex to 1-indexed slot
                } else {
                    -1
                }
            } catch (e: Exception) {
                -1
            }
        } else {
            -1
        }

        // The SIM filters are read once here and are not read again inside the coroutine.
        val sim1Enabled = app.preferences.initialSim1Enabled
        val sim2Enabled = app.preferences.initialSim2Enabled

        // Filter by chosen physical SIM card
        if (detectedSimSlot == 1 && !sim1Enabled) {
            Log.d(tag, "SMS arrived on SIM 1, but SIM 1 reading is disabled in Settings. Skipping.")
            return
        }
        if (detectedSimSlot == 2 && !sim2Enabled) {
            Log.d(tag, "SMS arrived on SIM 2, but SIM 2 reading is disabled in Settings. Skipping.")
            return
        }
        // An unknown slot is rejected only when both SIMs are disabled. If either SIM is enabled,
        // an SMS with an undetectable slot still goes through.
        if (detectedSimSlot == -1 && !sim1Enabled && !sim2Enabled) {
            Log.d(tag, "Both SIM 1 and SIM 2 reading are disabled in Settings. Skipping.")
            return
        }

        // Move asynchronous Room insertion and sync to background
        val pendingResult = goAsync()

        // Work runs in the application-wide scope on the IO dispatcher. It is not tied to this
        // receiver instance, which the system may discard once onReceive returns.
        app.applicationScope.launch(Dispatchers.IO) {
            try {
                // Monitoring is checked again because the setting may change between the
                // main-thread check and the start of this coroutine.
                if (app.preferences.initialMonitoringActive) {
                    // Start the monitoring service
                    MonitoringService.startService(context)

                    // The lambda tells the parser whether each provider is enabled. The when
                    // covers all four providers, so a new PaymentProvider entry will not compile
                    // here until it is mapped.
                    val parseResult = app.parserManager.parseIncomingSms(
                        sender,
                        fullBody,
                        { provider ->
                            when (provider) {
                                PaymentProvider.BKASH -> app.preferences.initialBkashEnabled
                                PaymentProvider.NAGAD -> app.preferences.initialNagadEnabled
                                PaymentProvider.UPAY -> app.preferences.initialUpayEnabled
                                PaymentProvider.ROCKET -> app.preferences.initialRocketEnabled
                            }
                        }
                    )

                    // Only Success has side effects. The other three results are only logged.
                    when (parseResult) {
                        is ParseResult.Success -> {
                            val parsedTrx = parseResult.transaction
                            Log.d(tag, "Valid payment detected! Provider: ${parsedTrx.provider.displayName}, Amount: ${parsedTrx.amount}, TrxID: ${parsedTrx.transactionId}")

                            // Save locally as PENDING
                            val entity = PaymentTransaction(
                                transactionId = parsedTrx.transactionId,
                                provider = parsedTrx.provider.displayName,
                                amount = parsedTrx.amount,
                                senderNumber = parsedTrx.senderNumber,
                                rawSms = parsedTrx.rawSms,
                                status = TransactionStatus.PENDING
                            )

                            // A false result is treated as a duplicate. In that case the sync
                            // time, alert, notification and sync are all skipped.
                            val isNew = app.repository.insertIfNew(entity)
                            if (isNew) {
                                // Update last sync time to current timestamp
                                app.preferences.setLastSyncTime(System.currentTimeMillis())

                                // Play sound/vibration alert & show notification
                                SoundVibrationManager.playTransactionDetected(context)
                                // The notification is posted before any network work, so the user
                                // is alerted even if the sync later fails.
                                showPaymentNotification(context, entity)

                                // Attempt auto-sync if internet is available
                                val isOfflineSyncEnabled = app.preferences.initialOfflineSmsSync
                                // The offline setting matters only when no network is available.
                                // When online, the transaction is synced regardless of that
                                // setting.
                                val isOnline = app.syncManager.isNetworkAvailable()

                                if (isOnline) {
                                    app.syncManager.syncTransaction(entity)
                                } else {
                                    if (isOfflineSyncEnabled) {
                                        // Offline sync is enabled: keep status as PENDING
                                        Log.i(tag, "Offline mode active: Saved to Room DB. Will auto-sync when internet restores.")
                                        // The status stays PENDING. Only the status message
                                        // changes, so the record is still waiting to be synced.
                                        app.repository.updateStatus(
                                            entity.transactionId,
                                            TransactionStatus.PENDING,
                                            "Saved locally in Room. Waiting for internet connection to sync..."
                                        )
                                    } else {
                                        // Offline sync is disabled: mark as FAILED immediately
                                        Log.i(tag, "Offline mode disabled: Transaction marked failed due to no internet.")
                                        // With offline sync disabled, the transaction is marked
                                        // FAILED right away instead of being left pending.
                                        app.repository.updateStatus(
                                            entity.transactionId,
                                            TransactionStatus.FAILED,
                                            "No internet connection (Offline SMS Sync is disabled)"
                                        )
                                    }
                                }
                            } else {
                                Log.d(tag, "Duplicate transaction: ${parsedTrx.transactionId} already recorded in Room DB. Skipping.")
                            }
                        }

                        is ParseResult.ProviderDisabled -> {
                            Log.d(tag, "Provider ${parseResult.provider.displayName} is currently disabled.")
                        }

                        is ParseResult.UnrecognizedSender -> {
                            Log.d(tag, "Sender $sender is not an approved MFS provider or recognizable payment pattern. Ignored.")
                        }

                        is ParseResult.InvalidContent -> {
                            Log.d(tag, "SMS from $sender rejected: ${parseResult.reason}")
                        }
                    }
                } else {
                    Log.d(tag, "Monitoring is inactive. Ignoring incoming SMS.")
                }
            } catch (e: Exception) {
                // Exceptions are logged and swallowed, so a failure in parsing, storage or sync
                // never crashes the receiver.
                Log.e(tag, "Error processing incoming SMS", e)
            } finally {
                // finish must run on every path, including errors. Without it, the system keeps
                // the broadcast pending until it times out.
                pendingResult.finish()
            }
        }
    }

    companion object {
        /**
         * Notifications are posted under this channel ID. On Android 8 and later a channel with
         * this ID must exist, or the notification is not shown.
         */
        private const val CHANNEL_ID = "epaydeshi_payment_alerts_channel"

        /**
         * Can also be called outside onReceive. It only needs a context and a transaction that is
         * already built.
         */
        fun showPaymentNotification(context: Context, transaction: PaymentTransaction) {
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            // The transaction ID's hash is the request code, so each transaction gets its own
            // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of a PendingIntent that
            // shares the same code.
            val pendingIntent = PendingIntent.getActivity(
                context,
                transaction.transactionId.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // The title and text show the provider, amount, sender and transaction ID from the
            // stored entity. Tapping the notification opens MainActivity and dismisses the
            // notification.
            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle("${transaction.provider} Payment Received: Tk ${transaction.amount}")
                .setContentText("From ${transaction.senderNumber} • TrxID: ${transaction.transactionId}")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)

            // The same hash is used as the notification ID, so posting for the same transaction ID
            // replaces the earlier notification. If the manager is unavailable, nothing is posted.
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            notificationManager?.notify(transaction.transactionId.hashCode(), builder.build())
        }
    }

}
