/*
 * Uses every posted notification as a trigger to look for payment transactions, but only while
 * monitoring is active. It flattens the notification's text fields into one string and drops
 * anything without a provider keyword or number. On an IO coroutine it scans the SMS inbox, then
 * scans once more after a delay if nothing was found. Only if both scans find nothing and the
 * default SMS app posted the notification does it parse the notification text itself. A new
 * transaction from that parse is stored as pending, announced to the user, and synced when the
 * network is up.
 */
package com.example.service

import android.app.Notification
import android.provider.Telephony
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log

import com.example.EpayDeshiApplication
import com.example.data.model.PaymentProvider
import com.example.data.model.PaymentTransaction
import com.example.data.model.TransactionStatus
import com.example.domain.parser.ParseResult
import com.example.receiver.SmsReceiver
import com.example.ui.util.SoundVibrationManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class EpayNotificationListener : NotificationListenerService() {

    private val tag = "EpayNotificationListener"

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        super.onNotificationPosted(sbn)
        if (sbn == null) return

        val app = applicationContext as? EpayDeshiApplication ?: return
        // A synchronous flag read keeps this callback from suspending. When the flag is off, every
        // notification is ignored.
        if (!app.preferences.initialMonitoringActive) return

        val notification = sbn.notification ?: return
        val extras = notification.extras ?: return

        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.trim() ?: ""
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()?.trim() ?: ""
        val bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()?.trim() ?: ""
        val subText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString()?.trim() ?: ""
        
        // Inbox-style notifications carry their lines here; they are joined with newlines.
        val lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
            ?.joinToString("\n") { it.toString() } ?: ""

        // Big text is preferred over plain text, then text lines and sub text are appended, each
        // followed by a newline. For example, text "Tk 500 received" with sub text "bKash" gives
        // "Tk 500 received\nbKash" after trim.
        var fullText = ""
        if (bigText.isNotBlank()) {
            fullText += bigText + "\n"
        } else if (text.isNotBlank()) {
            fullText += text + "\n"
        }
        if (lines.isNotBlank()) {
            fullText += lines + "\n"
        }
        if (subText.isNotBlank()) {
            fullText += subText + "\n"
        }
        fullText = fullText.trim()

        // A notification with only a title is still checked, since the title alone may name the
        // provider.
        if (fullText.isBlank() && title.isBlank()) return

        // Lowercasing makes the keyword match case-insensitive. The space keeps the title's last
        // word apart from the body's first word.
        val combinedText = "$title $fullText".lowercase()

        // Step 1: Fast and lightweight filter to ignore non-payment notifications
        val isProviderRelated = combinedText.contains("bkash") ||
                combinedText.contains("nagad") ||
                combinedText.contains("rocket") ||
                combinedText.contains("dbbl") ||
                combinedText.contains("upay") ||
                combinedText.contains("ucb") ||
                combinedText.contains("16247") ||
                combinedText.contains("16167") ||
                combinedText.contains("16216") ||
                combinedText.contains("16268")

        // This is a plain substring match, so any notification mentioning these words or numbers
        // passes, not only payment messages.
        if (!isProviderRelated) return

        Log.d(tag, "Payment notification candidate from ${sbn.packageName}: title='$title', text='$fullText'")

        // Step 2: Launch coroutine to process and trigger re-scan
        app.applicationScope.launch(Dispatchers.IO) {
            try {
                // Scan the SMS inbox first
                val count1 = app.inboxScanner.scanRecentSms()
                if (count1 > 0) {
                    Log.d(tag, "Read $count1 transaction(s) directly from SMS inbox via notification trigger")
                } else {
                    // Try one more time after a short delay
                    delay(800L)
                    val count2 = app.inboxScanner.scanRecentSms()
                    if (count2 > 0) {
                        Log.d(tag, "Read $count2 transaction(s) from SMS inbox on second pass")
                    } else if (sbn.packageName == Telephony.Sms.getDefaultSmsPackage(applicationContext)) {
                        // Final fallback: parse the notification text itself, only when the
                        // default SMS app posted it
                        val sender = if (title.isNotBlank()) title else "Notification"
                        // The title stands in as sender. The lambda tells the parser whether each
                        // provider is enabled. The when has no else branch, so every
                        // PaymentProvider value needs a branch here.
                        val parseResult = app.parserManager.parseIncomingSms(sender, fullText) { provider ->
                            when (provider) {
                                PaymentProvider.BKASH -> app.preferences.initialBkashEnabled
                                PaymentProvider.NAGAD -> app.preferences.initialNagadEnabled
                                PaymentProvider.UPAY -> app.preferences.initialUpayEnabled
                                PaymentProvider.ROCKET -> app.preferences.initialRocketEnabled
                            }
                        }

                        if (parseResult is ParseResult.Success) {
                            val tx = parseResult.transaction
                            // Status is always PENDING, and createdAt is the processing time, not
                            // a time taken from the notification.
                            val finalTx = PaymentTransaction(
                                transactionId = tx.transactionId,
                                provider = tx.provider.displayName,
                                amount = tx.amount,
                                senderNumber = tx.senderNumber,
                                rawSms = tx.rawSms,
                                status = TransactionStatus.PENDING,
                                createdAt = System.currentTimeMillis()
                            )
                            // Returns false for a transaction already stored, for example by an
                            // inbox scan. Duplicates then trigger no sound, notification or sync.
                            val isNew = app.repository.insertIfNew(finalTx)
                            if (isNew) {
                                Log.d(tag, "Notification parsed NEW transaction: ${finalTx.transactionId} (${finalTx.provider})")
                                app.preferences.setLastSyncTime(System.currentTimeMillis())
                                SoundVibrationManager.playTransactionDetected(applicationContext)
                                SmsReceiver.showPaymentNotification(applicationContext, finalTx)
                                // Without a network the transaction is not synced here and stays
                                // stored locally as pending.
                                if (app.syncManager.isNetworkAvailable()) {
                                    app.syncManager.syncTransaction(finalTx)
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure in scanning, parsing or storing is only logged. The notification is
                // not processed again.
                Log.e(tag, "Error processing incoming notification", e)
            }
        }
    }
}
