/*
 * Turns Upay incoming-payment SMS text into a ParsedTransaction. It rejects outgoing messages by
 * keyword and accepts incoming ones. It then extracts the amount, the transaction ID and, when
 * present, a phone number, using one regex pass each. A missing sender number falls back to the
 * SMS sender or a generic label.
 */
package com.example.domain.parser

import com.example.data.model.ParsedTransaction
import com.example.data.model.PaymentProvider
import java.util.regex.Pattern

class UpayParser : ProviderParser {
    override val provider = PaymentProvider.UPAY

    /**
     * If any outgoing phrase appears, the body is invalid, and that check runs before the incoming
     * check.
     */
    private val outgoingKeywords = listOf(
        "cash out to",
        "fund transfer to",
        "payment to",
        "bill pay to",
        "sent to"
    )

    /**
     * Any one of these substrings is enough to accept the body as incoming, once no outgoing
     * phrase has matched.
     */
    private val incomingKeywords = listOf(
        "you have received",
        "received tk",
        "cash in",
        "payment received",
        "received",
        "credited",
        "txnid",
        "trxid"
    )

    /**
     * This is a containment match, so a sender ID with extra text around an approved ID still
     * counts.
     */
    override fun isApprovedSender(sender: String): Boolean {
        val cleanSender = sender.trim().lowercase()
        return provider.approvedSenders.any { 
            cleanSender.equals(it, ignoreCase = true) || cleanSender.contains(it.lowercase())
        }
    }

    override fun isValidPaymentSms(body: String): Boolean {
        val lowerBody = body.lowercase()
        // If it's an outgoing successful send/cash out/payment message, return false immediately
        if (outgoingKeywords.any { lowerBody.contains(it) }) {
            return false
        }
        // Must contain either incoming phrase or transaction identifiers
        return incomingKeywords.any { lowerBody.contains(it) } || lowerBody.contains("txnid") || lowerBody.contains("trxid")
    }

    override fun parse(sender: String, body: String): ParsedTransaction? {
        if (!isValidPaymentSms(body)) return null

        // Amount extraction
        val amountRegex = Pattern.compile("(?:Tk|TK|BDT|টাকা)\\.?\\s*([0-9,]+(?:\\.[0-9]{1,2})?)", Pattern.CASE_INSENSITIVE)
        val amountMatcher = amountRegex.matcher(body)
        var amount: String? = null
        if (amountMatcher.find()) {
            // Tries the currency-before-number form first; "BDT 2,000" becomes "2000" once the
            // commas are removed.
            amount = amountMatcher.group(1)?.replace(",", "")?.trim()
        } else {
            // Checked only when no currency-first amount exists, for example "75.50 Tk", which
            // gives "75.50".
            val reverseAmountRegex = Pattern.compile("\\b([0-9,]{1,8}(?:\\.[0-9]{1,2})?)\\s*(?:Tk|TK|BDT|টাকা)\\b", Pattern.CASE_INSENSITIVE)
            val reverseMatcher = reverseAmountRegex.matcher(body)
            if (reverseMatcher.find()) {
                amount = reverseMatcher.group(1)?.replace(",", "")?.trim()
            }
        }

        // Sender extraction
        val senderRegex = Pattern.compile("(?:from\\s*(?:A\\/C:)?|Customer:?|by)\\s*([+]?8801[3-9][0-9Xx*]{8}|01[3-9][0-9Xx*]{8})", Pattern.CASE_INSENSITIVE)
        // Unlike the Rocket pattern, this accepts no "-d" suffix; a masked "by 017XXXXXXXX" still
        // matches.
        val senderMatcher = senderRegex.matcher(body)
        var senderNumber: String? = null
        if (senderMatcher.find()) {
            senderNumber = senderMatcher.group(1)?.trim()
        }

        // Transaction ID extraction
        val trxRegex = Pattern.compile("(?:TrxID|Trx ID|TxnID|Txn Id|TxId|Transaction ID|Txn)\\s*[:=]?\\s*([A-Za-z0-9]{6,18})", Pattern.CASE_INSENSITIVE)
        // Labels start with TrxID, and the ID must be 6 to 18 alphanumerics; "TrxID 9Z8Y7X6W"
        // gives "9Z8Y7X6W".
        val trxMatcher = trxRegex.matcher(body)
        var transactionId: String? = null
        if (trxMatcher.find()) {
            transactionId = trxMatcher.group(1)?.trim()
        }

        // The sender number is optional, but the amount and transaction ID are both required.
        if (amount.isNullOrBlank() || transactionId.isNullOrBlank()) {
            return null
        }

        val finalSenderNumber = when {
            !senderNumber.isNullOrBlank() -> senderNumber
            // The display name passed during custom-text parsing is swapped for "Upay Customer".
            sender.isNotBlank() -> if (sender == provider.displayName) "Upay Customer" else sender
            else -> "Upay Customer"
        }

        return ParsedTransaction(
            provider = provider,
            amount = amount,
            senderNumber = finalSenderNumber,
            transactionId = transactionId,
            rawSms = body
        )
    }
}
