/*
 * Outcome of processing one SMS: a parsed transaction, or the reason none was produced: an
 * unrecognized sender, a disabled provider, or invalid content.
 */
package com.example.domain.parser

import com.example.data.model.ParsedTransaction
import com.example.data.model.PaymentProvider

sealed class ParseResult {
    data class Success(val transaction: ParsedTransaction) : ParseResult()
    data class UnrecognizedSender(val sender: String) : ParseResult()
    data class ProviderDisabled(val provider: PaymentProvider) : ParseResult()
    data class InvalidContent(val reason: String) : ParseResult()
}
