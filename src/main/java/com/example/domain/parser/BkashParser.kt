/*
 * Turns an incoming bKash SMS into a ParsedTransaction. parse first calls isValidPaymentSms to
 * drop outgoing messages, then uses regexes to pull the amount, counterpart number and transaction
 * ID. It returns null unless both amount and ID are found. isApprovedSender is a separate check
 * against the provider's sender list.
 */
package com.example.domain.parser

import com.example.data.model.ParsedTransaction
import com.example.data.model.PaymentProvider
import java.util.regex.Pattern

class BkashParser : ProviderParser {
    override val provider: PaymentProvider = PaymentProvider.BKASH

    /**
     * If any of these appears in the lowercased body, the SMS is rejected, even when incoming
     * words also appear.
     */
    private val outgoingKeywords = listOf(
        "payment to", "send money to", "cash out to", "pay bill to", "recharge to", "transferred to"
    )

    private val incomingKeywords = listOf(
        "you have received", "received payment", "cash in", "deposit of", "received tk",
        "money received", "payment received", "received", "credited", "has been received",
        "trxid", "bdt"
    )

    override fun isApprovedSender(sender: String): Boolean {
        val cleanSender = sender.trim().lowercase()
        // The sender must equal an approved entry after trimming, ignoring case; a partial match
        // is not enough.
        return provider.approvedSenders.any { approved ->
            cleanSender.equals(approved.trim(), ignoreCase = true)
        }
    }

    override fun isValidPaymentSms(body: String): Boolean {
        val lowerBody = body.lowercase()
        val isOutgoing = outgoingKeywords.any { lowerBody.contains(it) }
        if (isOutgoing) return false

        val hasIncoming = incomingKeywords.any { lowerBody.contains(it) }
        return hasIncoming || lowerBody.contains("trxid")
    }

    override fun parse(sender: String, body: String): ParsedTransaction? {
        if (!isValidPaymentSms(body)) return null

        var amount: String? = null
        // The currency comes first: "Tk 1,500.00" captures "1,500.00", which is stored as
        // "1500.00". Only the first match is used.
        val amountRegex = Pattern.compile("(?:Tk|TK|BDT|টাকা)\\.?\\s*([0-9,]+(?:\\.[0-9]{1,2})?)", Pattern.CASE_INSENSITIVE)
        val amountMatcher = amountRegex.matcher(body)
        if (amountMatcher.find()) {
            amount = amountMatcher.group(1)?.replace(",", "")?.trim()
        } else {
            // Tried only when no amount was found after a currency word, for forms like "500 Tk",
            // which gives "500".
            val fallbackAmountRegex = Pattern.compile("\\b([0-9,]{1,8}(?:\\.[0-9]{1,2})?)\\s*(?:Tk|TK|BDT|টাকা)\\b", Pattern.CASE_INSENSITIVE)
            val fallbackMatcher = fallbackAmountRegex.matcher(body)
            if (fallbackMatcher.find()) {
                amount = fallbackMatcher.group(1)?.replace(",", "")?.trim()
            }
        }

        var senderNumber: String? = null
        // Takes 01X or an optional + then 8801X, followed by eight digits, X or *, so masked
        // numbers such as "from 017XXXX5678" match.
        val senderRegex = Pattern.compile("(?:from|by|Customer:?|A\\/C:?)\\s*([+]?8801[3-9][0-9Xx*]{8}|01[3-9][0-9Xx*]{8})", Pattern.CASE_INSENSITIVE)
        val senderMatcher = senderRegex.matcher(body)
        if (senderMatcher.find()) {
            senderNumber = senderMatcher.group(1)?.trim()
        }

        var transactionId: String? = null
        // The ID must be 6 to 18 letters or digits; "TrxID: AB12CD34" captures "AB12CD34".
        val trxRegex = Pattern.compile("(?:TrxID|TxnID|TxId|TRX ID|Trx Id|Transaction ID|Trx)\\s*[:=]?\\s*([A-Za-z0-9]{6,18})", Pattern.CASE_INSENSITIVE)
        val trxMatcher = trxRegex.matcher(body)
        if (trxMatcher.find()) {
            transactionId = trxMatcher.group(1)?.trim()
        }

        // The counterpart number is optional. Without it, the SMS sender is used, or a generic
        // label when that sender is blank or equals the provider's display name.
        if (!amount.isNullOrBlank() && !transactionId.isNullOrBlank()) {
            val finalSender = when {
                !senderNumber.isNullOrBlank() -> senderNumber
                sender.isNotBlank() -> if (sender == provider.displayName) "bKash Customer" else sender
                else -> "bKash Customer"
            }

            return ParsedTransaction(
                provider = provider,
                amount = amount,
                senderNumber = finalSender,
                transactionId = transactionId,
                rawSms = body
            )
        }
        return null
    }
}
