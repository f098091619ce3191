package com.example.domain.scanner

import android.content.Context
import android.net.Uri
import android.provider.Telephony
import android.telephony.SubscriptionManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.example.EpayDeshiApplication
import com.example.data.model.PaymentProvider
import com.example.data.model.PaymentTransaction
import com.example.data.model.TransactionStatus
import com.example.domain.parser.ParseResult
import com.example.receiver.SmsReceiver
import com.example.ui.util.SoundVibrationManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Imports payment SMS from the device inbox into the repository, under the preferences that start
 * with "initial".
 */
class SmsInboxScanner(private val context: Context) {
    private val tag = "SmsInboxScanner"

    /**
     * Returns how many new transactions were inserted, not how many messages were read. Returns 0
     * early when the scan is off or READ_SMS is missing.
     */
    suspend fun scanRecentSms(): Int = withContext(Dispatchers.IO) {
        // If the application is not EpayDeshiApplication, there are no preferences or repository
        // to use, so nothing is scanned.
        val app = context.applicationContext as? EpayDeshiApplication ?: return@withContext 0
        
        // 1. Skip the scan unless initial monitoring is active
        if (!app.preferences.initialMonitoringActive) {
            return@withContext 0
        }

        // 2. Check for READ_SMS permission
        val hasPermission = ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_SMS) == android.content.pm.PackageManager.PERMISSION_GRANTED
        if (!hasPermission) {
            return@withContext 0
        }

        val inboxUri = Telephony.Sms.Inbox.CONTENT_URI 
            ?: Uri.parse("content://sms/inbox")
        
        val projection = arrayOf(
            Telephony.Sms._ID,
            Telephony.Sms.ADDRESS,
            Telephony.Sms.BODY,
            Telephony.Sms.DATE,
            Telephony.Sms.SUBSCRIPTION_ID
        )
        
        // Scan up to the 35 most recent messages
        val sortOrder = "${Telephony.Sms.DATE} DESC LIMIT 35"
        
        var insertedCount = 0
        try {
            // The 35-row limit is carried inside sortOrder, so messages arrive newest first and
            // only that many are read.
            val cursor = context.contentResolver.query(
                inboxUri,
                projection,
                null,
                null,
                sortOrder
            )
            
            cursor?.use {
                val addressIdx = it.getColumnIndex(Telephony.Sms.ADDRESS)
                val bodyIdx = it.getColumnIndex(Telephony.Sms.BODY)
                val dateIdx = it.getColumnIndex(Telephony.Sms.DATE)
                val subIdIdx = it.getColumnIndex(Telephony.Sms.SUBSCRIPTION_ID)
                
                // The SIM flags are read once per scan, not once per row.
                val isSim1Enabled = app.preferences.initialSim1Enabled
                val isSim2Enabled = app.preferences.initialSim2Enabled
                
                while (it.moveToNext()) {
                    val sender = if (addressIdx != -1) it.getString(addressIdx) else null
                    val body = if (bodyIdx != -1) it.getString(bodyIdx) else null
                    // A missing date column gives 0, which is later replaced by the current time.
                    val timestamp = if (dateIdx != -1) it.getLong(dateIdx) else 0L
                    
                    if (sender.isNullOrBlank() || body.isNullOrBlank()) {
                        continue
                    }
                    
                    // Dual-SIM filtering
                    if (subIdIdx != -1 && (!isSim1Enabled || !isSim2Enabled)) {
                        // This only runs when at least one SIM is disabled. With both enabled, no
                        // subscription lookup is needed.
                        val subId = it.getInt(subIdIdx)
                        val resolvedSlot = if (subId > 0) {
                            try {
                                val subManager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
                                // simSlotIndex counts from 0, so adding 1 gives slot 1 or 2. An
                                // inactive subscription, or a lookup error, gives -1.
                                subManager?.getActiveSubscriptionInfo(subId)?.simSlotIndex?.plus(1) ?: -1
                            } catch (e: Exception) {
                                -1
                            }
                        } else {
                            -1
                        }
                        val fallbackSlot = if (resolvedSlot != -1) resolvedSlot else {
                            // When the slot can't be resolved, subId 1 or lower counts as SIM 1
                            // and anything higher as SIM 2. For example, an inactive subId 3 maps
                            // to slot 2.
                            if (subId <= 1) 1 else 2
                        }
                        
                        if (fallbackSlot == 1 && !isSim1Enabled) continue
                        if (fallbackSlot == 2 && !isSim2Enabled) continue
                    }
                    
                    // Pass to parser
                    val parseResult = app.parserManager.parseIncomingSms(sender, body) { providerType ->
                        when (providerType) {
                            // This `when` covers every PaymentProvider, so a new provider must be
                            // added here too.
                            PaymentProvider.BKASH -> app.preferences.initialBkashEnabled
                            PaymentProvider.NAGAD -> app.preferences.initialNagadEnabled
                            PaymentProvider.ROCKET -> app.preferences.initialRocketEnabled
                            PaymentProvider.UPAY -> app.preferences.initialUpayEnabled
                        }
                    }
                    
                    if (parseResult is ParseResult.Success) {
                        val parsed = parseResult.transaction
                        // Use the SMS date, falling back to the current time
                        val transactionTimestamp = if (timestamp > 0) timestamp else System.currentTimeMillis()
                        
                        val entity = PaymentTransaction(
                            transactionId = parsed.transactionId,
                            provider = parsed.provider.displayName,
                            amount = parsed.amount,
                            senderNumber = parsed.senderNumber,
                            rawSms = parsed.rawSms,
                            status = TransactionStatus.PENDING,
                            createdAt = transactionTimestamp
                        )
                        
                        // Only a true result counts and triggers the sound, notification and sync,
                        // so a message already stored by an earlier scan has no effect.
                        val isNewlyInserted = app.repository.insertIfNew(entity)
                        if (isNewlyInserted) {
                            insertedCount++
                            Log.d(tag, "Discovered NEW transaction: ${entity.transactionId} from ${entity.provider} (${entity.amount} Tk)")
                            
                            // Update last sync time
                            app.preferences.setLastSyncTime(System.currentTimeMillis())
                            
                            // Play detection sound and vibration
                            SoundVibrationManager.playTransactionDetected(context)
                            
                            // Show the payment notification
                            SmsReceiver.showPaymentNotification(context, entity)
                            
                            // Sync the transaction if network is available
                            if (app.syncManager.isNetworkAvailable()) {
                                app.syncManager.syncTransaction(entity)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure ends the scan, but inserts made before it stay counted in the returned
            // total.
            Log.e(tag, "Error reading telephony SMS inbox", e)
        }
        
        insertedCount
    }
}
