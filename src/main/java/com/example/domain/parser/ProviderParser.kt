package com.example.domain.parser

import com.example.data.model.ParsedTransaction
import com.example.data.model.PaymentProvider

/**
 * One parser per PaymentProvider; each implementation runs isValidPaymentSms at the start of
 * parse.
 */
interface ProviderParser {
    val provider: PaymentProvider

    /**
     * Checks if the sender matches approved identifiers.
     */
    fun isApprovedSender(sender: String): Boolean

    /**
     * Validates if SMS is a payment receipt.
     */
    fun isValidPaymentSms(body: String): Boolean

    /**
     * Extracts amount, sender number, and transaction ID.
     * Returns ParsedTransaction if successful, otherwise null.
     */
    fun parse(sender: String, body: String): ParsedTransaction?
}
