package com.lorradex.schoolschedule

import android.nfc.NdefRecord

/**
 * Reads one NDEF record into the fields NfcApis reports: well-known text records give text and
 * lang, well-known URI and absolute-URI records give uri, MIME records give mime. Never throws;
 * anything malformed leaves those fields null.
 */
internal object NfcNdefCodec {
    class Decoded(
        val tnf: Int,
        val type: String,
        val id: ByteArray,
        val payload: ByteArray,
        val text: String?,
        val lang: String?,
        val uri: String?,
        val mime: String?,
    )

    fun decode(tnf: Short, type: ByteArray, id: ByteArray, payload: ByteArray): Decoded {
        val wellKnown = tnf == NdefRecord.TNF_WELL_KNOWN
        var text: String? = null
        var lang: String? = null
        // Text payload: a status byte (bit 7 set = UTF-16, low 6 bits = language code length),
        // the language code, then the text.
        if (wellKnown && type.contentEquals(NdefRecord.RTD_TEXT) && payload.isNotEmpty()) {
            val status = payload[0].toInt()
            val langLength = status and 0x3f
            if (1 + langLength <= payload.size) {
                lang = String(payload, 1, langLength, Charsets.US_ASCII)
                val charset = if (status and 0x80 != 0) Charsets.UTF_16 else Charsets.UTF_8
                text = String(payload, 1 + langLength, payload.size - 1 - langLength, charset)
            }
        }
        // The platform expands the URI prefix byte and checks the record's shape; an invalid
        // record throws here and leaves uri and mime null.
        val record = try {
            NdefRecord(tnf, type, id, payload)
        } catch (_: Exception) {
            null
        }
        val isUri = tnf == NdefRecord.TNF_ABSOLUTE_URI || wellKnown && type.contentEquals(NdefRecord.RTD_URI)
        val uri = if (isUri) record?.toUri()?.toString() else null
        val mime = if (tnf == NdefRecord.TNF_MIME_MEDIA) record?.toMimeType() else null
        return Decoded(tnf.toInt(), String(type, Charsets.US_ASCII), id, payload, text, lang, uri, mime)
    }
}
