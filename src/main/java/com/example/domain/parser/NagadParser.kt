/*
 * Turns an incoming Nagad SMS into a ParsedTransaction, following the same steps as the bKash
 * parser with Nagad keywords and ID labels. Outgoing keywords reject the message before any
 * extraction. A result is built only when both an amount and a transaction ID are found; otherwise
 * parse returns null.
 */
package com.example.domain.parser

import com.example.data.model.ParsedTransaction
import com.example.data.model.PaymentProvider
import java.util.regex.Pattern

class NagadParser : ProviderParser {
    override val provider: PaymentProvider = PaymentProvider.NAGAD

    /**
     * These are checked before the incoming keywords, so "sent to" rejects a body even if it also
     * says "received".
     */
    private val outgoingKeywords = listOf(
        "transferred to", "cash out to", "payment to", "bill pay to", "sent to"
    )

    private val incomingKeywords = listOf(
        "money received", "payment received", "cash in", "received", "credited", "has been received",
        "txnid", "trxid"
    )

    /**
     * Trimmed, case-insensitive exact comparison against the provider's approvedSenders.
     */
    override fun isApprovedSender(sender: String): Boolean {
        val cleanSender = sender.trim().lowercase()
        return provider.approvedSenders.any { approved ->
            cleanSender.equals(approved.trim(), ignoreCase = true)
        }
    }

    override fun isValidPaymentSms(body: String): Boolean {
        val lowerBody = body.lowercase()
        val isOutgoing = outgoingKeywords.any { lowerBody.contains(it) }
        if (isOutgoing) return false

        val hasIncoming = incomingKeywords.any { lowerBody.contains(it) }
        return hasIncoming || lowerBody.contains("txnid") || lowerBody.contains("trxid")
    }

    override fun parse(sender: String, body: String): ParsedTransaction? {
        if (!isValidPaymentSms(body)) return null

        var amount: String? = null
        // Amount after a currency word: "BDT 2,000" yields "2000". Commas are stripped and only
        // the first match counts.
        val amountRegex = Pattern.compile("(?:Tk|TK|BDT|টাকা)\\.?\\s*([0-9,]+(?:\\.[0-9]{1,2})?)", Pattern.CASE_INSENSITIVE)
        val amountMatcher = amountRegex.matcher(body)
        if (amountMatcher.find()) {
            amount = amountMatcher.group(1)?.replace(",", "")?.trim()
        } else {
            // Used only when the currency-first pattern finds nothing, catching an amount before
            // the currency such as "750 Tk".
            val fallbackAmountRegex = Pattern.compile("\\b([0-9,]{1,8}(?:\\.[0-9]{1,2})?)\\s*(?:Tk|TK|BDT|টাকা)\\b", Pattern.CASE_INSENSITIVE)
            val fallbackMatcher = fallbackAmountRegex.matcher(body)
            if (fallbackMatcher.find()) {
                amount = fallbackMatcher.group(1)?.replace(",", "")?.trim()
            }
        }

        var senderNumber: String? = null
        // Unlike the bKash pattern, "from" may be followed by "A/C:", so "from A/C: 01812345678"
        // captures the number. Masked X or * characters are allowed in the last eight positions.
        val senderRegex = Pattern.compile("(?:from\\s*(?:A\\/C:)?|Customer:?|by)\\s*([+]?8801[3-9][0-9Xx*]{8}|01[3-9][0-9Xx*]{8})", Pattern.CASE_INSENSITIVE)
        val senderMatcher = senderRegex.matcher(body)
        if (senderMatcher.find()) {
            senderNumber = senderMatcher.group(1)?.trim()
        }

        var transactionId: String? = null
        // "TxnID: 7QK2M9ZT" captures "7QK2M9ZT"; fewer than six alphanumerics after the label does
        // not match.
        val trxRegex = Pattern.compile("(?:TxnID|Txn Id|TrxID|TRX ID|TxId|Transaction ID|Txn)\\s*[:=]?\\s*([A-Za-z0-9]{6,18})", Pattern.CASE_INSENSITIVE)
        val trxMatcher = trxRegex.matcher(body)
        if (trxMatcher.find()) {
            transactionId = trxMatcher.group(1)?.trim()
        }

        // An amount and an ID are both required. A blank sender or the provider's display name
        // becomes "Nagad Customer" when the body has no number.
        if (!amount.isNullOrBlank() && !transactionId.isNullOrBlank()) {
            val finalSender = when {
                !senderNumber.isNullOrBlank() -> senderNumber
                sender.isNotBlank() -> if (sender == provider.displayName) "Nagad Customer" else sender
                else -> "Nagad Customer"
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
