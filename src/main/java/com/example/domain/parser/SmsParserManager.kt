package com.example.domain.parser

import com.example.data.model.PaymentProvider

class SmsParserManager {
    private val parsers = listOf(
        BkashParser(),
        NagadParser(),
        UpayParser(),
        RocketParser()
    )

    fun getParser(provider: PaymentProvider): ProviderParser = parsers.first { it.provider == provider }

    /**
     * Normalizes SMS text by converting Bengali numeric characters
     * to standard Latin ASCII digits (0-9).
     */
    fun normalizeSmsText(text: String): String {
        return text.map { char ->
            when (char) {
                '০' -> '0'
                '১' -> '1'
                '২' -> '2'
                '৩' -> '3'
                '৪' -> '4'
                '৫' -> '5'
                '৬' -> '6'
                '৭' -> '7'
                '৮' -> '8'
                '৯' -> '9'
                else -> char
            }
        }.joinToString("")
    }

    /**
     * Finds the parser whose approved senders match the given Sender ID.
     * Returns null if the Sender is unrecognized.
     */
    fun findParserForSender(sender: String): ProviderParser? {
        val trimmedSender = sender.trim()
        return parsers.firstOrNull { it.isApprovedSender(trimmedSender) }
    }

    /**
     * Parses an incoming SMS, detecting the provider from the SMS content if the sender ID is unrecognized.
     */
    fun parseIncomingSms(sender: String, body: String, isProviderEnabled: (PaymentProvider) -> Boolean): ParseResult {
        val normalizedBody = normalizeSmsText(body)
        val trimmedSender = sender.trim()
        val parser = findParserForSender(trimmedSender)
            ?: // If the Sender ID is not recognized, try matching by scanning the body of the message
            // But first check that the sender is a named ID, not a plain number, and that the body
            // contains indicators of a payment service
            parsers.firstOrNull { p ->
                val containsIndicators = when (p.provider) {
                    PaymentProvider.BKASH -> normalizedBody.lowercase().contains("bkash")
                    PaymentProvider.NAGAD -> normalizedBody.lowercase().contains("nagad")
                    PaymentProvider.ROCKET -> normalizedBody.lowercase().contains("rocket") || normalizedBody.lowercase().contains("dbbl") || normalizedBody.lowercase().contains("16216")
                    PaymentProvider.UPAY -> normalizedBody.lowercase().contains("upay") || normalizedBody.lowercase().contains("ucb")
                }
                trimmedSender.any { it.isLetter() } && containsIndicators && p.isValidPaymentSms(normalizedBody) && p.parse(trimmedSender, normalizedBody) != null
            }

        if (parser == null) {
            return ParseResult.UnrecognizedSender(trimmedSender)
        }

        if (!isProviderEnabled(parser.provider)) {
            return ParseResult.ProviderDisabled(parser.provider)
        }

        if (!parser.isValidPaymentSms(normalizedBody)) {
            return ParseResult.InvalidContent("SMS content does not match expected incoming payment pattern.")
        }

        val parsed = parser.parse(sender, normalizedBody)
        return if (parsed != null) {
            ParseResult.Success(parsed)
        } else {
            ParseResult.InvalidContent("Failed to extract Amount, Sender Number, or Transaction ID.")
        }
    }

    /**
     * Parses custom SMS text, auto-identifying the provider from the body.
     */
    fun parseCustomSms(body: String, isProviderEnabled: (PaymentProvider) -> Boolean): ParseResult {
        if (body.isBlank()) {
            return ParseResult.InvalidContent("SMS text cannot be empty.")
        }

        val normalizedBody = normalizeSmsText(body.trim())
        val lowerBody = normalizedBody.lowercase()

        // Try matching to a parser by evaluating content brand indicators first
        val matchedParser = parsers.firstOrNull { p ->
            val indicatorMatch = when (p.provider) {
                PaymentProvider.BKASH -> lowerBody.contains("bkash")
                PaymentProvider.NAGAD -> lowerBody.contains("nagad")
                PaymentProvider.ROCKET -> lowerBody.contains("rocket") || lowerBody.contains("dbbl") || lowerBody.contains("16216")
                PaymentProvider.UPAY -> lowerBody.contains("upay")
            }
            
            indicatorMatch && p.isValidPaymentSms(normalizedBody) && p.parse(p.provider.displayName, normalizedBody) != null
        } ?: // If no brand indicators are in the body, try matching any parser capable of parsing the structural fields
        parsers.firstOrNull { p ->
            p.isValidPaymentSms(normalizedBody) && p.parse(p.provider.displayName, normalizedBody) != null
        }

        if (matchedParser == null) {
            return ParseResult.InvalidContent("Could not identify a valid bKash, Nagad, Upay, or Rocket payment transaction pattern.")
        }

        if (!isProviderEnabled(matchedParser.provider)) {
            return ParseResult.ProviderDisabled(matchedParser.provider)
        }

        val parsed = matchedParser.parse(matchedParser.provider.displayName, normalizedBody)
        return if (parsed != null) {
            ParseResult.Success(parsed)
        } else {
            ParseResult.InvalidContent("Failed to extract required fields (Amount, Sender Number, or Transaction ID).")
        }
    }
}
