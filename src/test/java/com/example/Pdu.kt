package com.example

import java.io.ByteArrayOutputStream

/** Minimal 3GPP TS 23.040 SMS-DELIVER PDU builder (GSM 7-bit default alphabet, no SMSC). */
object Pdu {
    private const val GSM_BASIC =
        "@£\$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞ\u001BÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?" +
        "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà"

    fun septets(s: String): IntArray = IntArray(s.length) { i ->
        val idx = GSM_BASIC.indexOf(s[i]); require(idx >= 0) { "not GSM basic: ${s[i]}" }; idx
    }

    /** pack septets LSB-first; fillBits = padding bits before the first septet (after a UDH). */
    fun pack(sept: IntArray, fillBits: Int = 0): ByteArray {
        val totalBits = fillBits + sept.size * 7
        val out = ByteArray((totalBits + 7) / 8)
        sept.forEachIndexed { i, v ->
            val bit = fillBits + i * 7
            val b = bit / 8; val sh = bit % 8
            out[b] = (out[b].toInt() or ((v shl sh) and 0xFF)).toByte()
            if (sh > 1) out[b + 1] = (out[b + 1].toInt() or (v shr (8 - sh))).toByte()
        }
        return out
    }

    private fun bcd(digits: String): ByteArray {
        val d = if (digits.length % 2 == 1) digits + "F" else digits
        return ByteArray(d.length / 2) { i ->
            val lo = d[2 * i].digitToInt(16); val hi = d[2 * i + 1].digitToInt(16)
            ((hi shl 4) or lo).toByte()
        }
    }

    private fun address(addr: String): ByteArray {
        val o = ByteArrayOutputStream()
        if (addr.all { it.isDigit() || it == '+' }) {
            val intl = addr.startsWith("+"); val digits = addr.removePrefix("+")
            o.write(digits.length)                 // length in digits
            o.write(if (intl) 0x91 else 0x81)      // TON international / unknown, NPI ISDN
            o.write(bcd(digits))
        } else {
            val packed = pack(septets(addr))
            o.write((addr.length * 7 + 3) / 4)     // length in useful semi-octets
            o.write(0xD0)                          // TON alphanumeric
            o.write(packed)
        }
        return o.toByteArray()
    }

    /** Single-part SMS-DELIVER (body <= 160 septets) or one part of a concatenated SMS when udh given. */
    fun deliver(from: String, body: String, ref: Int = 0, part: Int = 0, total: Int = 0): ByteArray {
        val o = ByteArrayOutputStream()
        o.write(0x00)                                  // no SMSC address
        val udhi = total > 0
        o.write(0x04 or (if (udhi) 0x40 else 0))       // SMS-DELIVER, TP-MMS (no more msgs), TP-UDHI
        o.write(address(from))
        o.write(0x00)                                  // TP-PID
        o.write(0x00)                                  // TP-DCS: GSM 7-bit
        o.write(bcd("261216131005") + byteArrayOf(0x00)) // TP-SCTS 2026-12-16 13:10:05 (+0); bcd() swaps nibbles
        val sept = septets(body)
        if (!udhi) {
            o.write(sept.size); o.write(pack(sept))
        } else {
            val udh = byteArrayOf(0x05, 0x00, 0x03, ref.toByte(), total.toByte(), part.toByte()) // UDHL + IEI 00 concat 8-bit
            val udhBits = udh.size * 8; val fill = (7 - udhBits % 7) % 7
            o.write((udhBits + fill) / 7 + sept.size)  // UDL in septets incl. header
            val packed = pack(sept, fill)
            // header occupies the first udh.size bytes; the fill bits are the low bits of the next byte
            val ud = ByteArray(udh.size + packed.size)
            udh.copyInto(ud); packed.copyInto(ud, udh.size)
            o.write(ud)
        }
        return o.toByteArray()
    }
}
