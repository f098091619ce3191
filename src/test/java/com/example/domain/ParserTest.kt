/*
 * Drives SmsParserManager directly, with a predicate that enables every provider. Each test feeds
 * realistic SMS bodies and checks either the extracted transaction or the exact ParseResult
 * refusal. Because the refusal messages are compared as text, changing them in the parser breaks
 * these asserts.
 */
package com.example.domain

import com.example.data.model.PaymentProvider
import com.example.domain.parser.ParseResult
import com.example.domain.parser.SmsParserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ParserTest {
    private val parser = SmsParserManager()
    private val allOn: (PaymentProvider) -> Boolean = { true }

    /**
     * Casting to Success makes any refusal fail the test right here.
     */
    private fun parsed(sender: String, body: String) =
        (parser.parseIncomingSms(sender, body, allOn) as ParseResult.Success).transaction

    @Test
    fun eachProviderGivesAmountSenderAndTrxId() {
        // Each provider uses its own wording and its own id label (TrxID, TxnID or TxnId), and one
        // sender is a short numeric code.
        val cases = listOf(
            Triple("bKash", "You have received Tk 1,500.00 from 01712345678. Fee Tk 0.00. Balance Tk 2,000.00. TrxID BKA1234567 at 16/12/2026 10:00", PaymentProvider.BKASH),
            Triple("NAGAD", "Money Received. Amount: Tk 2,000.00 from 01812345678. TxnID: 7ABCD1234. Balance: Tk 5,000.00", PaymentProvider.NAGAD),
            Triple("upay", "You have received Tk 1,500.00 from 01912345678. TrxID: UP12345678. Balance Tk 1,200.00", PaymentProvider.UPAY),
            Triple("16216", "Tk 1,500.00 received from 01612345678-1. TxnId: RK98765432. Balance Tk 9,000.00", PaymentProvider.ROCKET)
        )
        // Amounts lose their thousands comma, so "1,500.00" becomes "1500.00". A sender number
        // with a -1 suffix keeps it.
        val expected = mapOf(
            PaymentProvider.BKASH to Triple("1500.00", "01712345678", "BKA1234567"),
            PaymentProvider.NAGAD to Triple("2000.00", "01812345678", "7ABCD1234"),
            PaymentProvider.UPAY to Triple("1500.00", "01912345678", "UP12345678"),
            PaymentProvider.ROCKET to Triple("1500.00", "01612345678-1", "RK98765432")
        )
        for ((sender, body, provider) in cases) {
            val tx = parsed(sender, body)
            assertEquals(provider, tx.provider)
            assertEquals(expected[provider], Triple(tx.amount, tx.senderNumber, tx.transactionId))
            // The untouched body is kept as the raw SMS.
            assertEquals(body, tx.rawSms)
        }
    }

    @Test
    fun outgoingAndIncompleteTextsAreRefused() {
        // A payment the owner sent, rather than received, is refused with the pattern message
        // before any field is extracted.
        val outgoing = parser.parseIncomingSms("bKash", "Payment to 01712345678 Tk 500.00 successful. Balance Tk 1,000.00. TrxID BKC1234567", allOn)
        assertEquals(ParseResult.InvalidContent("SMS content does not match expected incoming payment pattern."), outgoing)
        val noTrxId = parser.parseIncomingSms("bKash", "You have received Tk 500.00 from 01712345678.", allOn)
        // When the text matches the incoming pattern but has no transaction id, the result carries
        // the extraction message instead.
        assertEquals(ParseResult.InvalidContent("Failed to extract Amount, Sender Number, or Transaction ID."), noTrxId)
        // Custom text made only of whitespace counts as empty.
        assertEquals(ParseResult.InvalidContent("SMS text cannot be empty."), parser.parseCustomSms("   ", allOn))
    }

    @Test
    fun bengaliDigitsAreNormalised() {
        // Bengali digits in both the amount and the sender number are mapped to ASCII digits, and
        // the comma is then dropped as usual.
        val tx = parsed("bKash", "You have received Tk ১,৫০০.০০ from ০১৭১২৩৪৫৬৭৮. TrxID BKD1234567")
        assertEquals("1500.00", tx.amount)
        assertEquals("01712345678", tx.senderNumber)
    }

    @Test
    fun senderRulesPickTheParserOrRefuse() {
        // The body names a provider, but the sender decides which parser runs.
        val forged = "You have received Tk 100.00 from 01712345678 via bKash. TrxID BKE1234567"
        // A sender id with extra text after the provider name still selects that provider's
        // parser.
        assertEquals(PaymentProvider.BKASH, parsed("bKash-Info", forged).provider)
        // A plain phone number as sender is refused, even when the body names a provider, and so
        // is an unrelated message.
        assertEquals(ParseResult.UnrecognizedSender("01700000000"), parser.parseIncomingSms("01700000000", forged, allOn))
        assertEquals(ParseResult.UnrecognizedSender("01700000000"), parser.parseIncomingSms("01700000000", "Hello, your OTP is 1234", allOn))
        // When the predicate returns false for the recognised provider, the result is
        // ProviderDisabled instead of a transaction.
        val disabled = parser.parseIncomingSms("bKash", "You have received Tk 100.00 from 01712345678. TrxID BKF1234567") { it != PaymentProvider.BKASH }
        assertEquals(ParseResult.ProviderDisabled(PaymentProvider.BKASH), disabled)
    }

    @Test
    fun customSmsFindsItsProviderFromTheBody() {
        // Custom text has no sender, so the provider is found from the name written in the body.
        val text = "Cash In Tk 300.00 from 01812345678 successful. Nagad TxnID: NG1234567"
        val result = parser.parseCustomSms(text, allOn)
        assertTrue(result is ParseResult.Success)
        assertEquals(PaymentProvider.NAGAD, (result as ParseResult.Success).transaction.provider)
        // The enabled check applies to custom text as well.
        assertEquals(ParseResult.ProviderDisabled(PaymentProvider.NAGAD), parser.parseCustomSms(text) { it != PaymentProvider.NAGAD })
    }
}
