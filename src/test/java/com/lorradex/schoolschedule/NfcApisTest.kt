/*
 * Tests the NFC bridge: reader mode start and stop, tags delivered as `nfcTag` events, NDEF writes
 * with locking and size limits, and direct decoding through `NfcNdefCodec`. `start` makes
 * Robolectric report NFC hardware, the system feature and an enabled adapter, then loads the page.
 * `FakeTag` answers the tag service through a dynamic proxy, so the platform's real `Ndef` code
 * runs against scripted replies. `hold` dispatches a tag and settles the looper. Results are
 * matched by callback id because events of one name accumulate across calls.
 */
package com.lorradex.schoolschedule

import android.content.pm.PackageManager
import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Bundle
import android.util.Base64
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

/** NFC reading and writing through the registered bridge, with a tag held to Robolectric's adapter. */
@RunWith(RobolectricTestRunner::class)
class NfcApisTest {
    private lateinit var h: AppHarness
    private lateinit var adapter: NfcAdapter

    /** An NDEF tag in the field: the tag service's side of connect, read, write and lock. */
    private class FakeTag(var message: NdefMessage?, val maxSize: Int = 512) {
        /**
         * Set only when `ndefMakeReadOnly` reaches the proxy, so the test can tell a real lock
         * from a reported one.
         */
        var lockedByApp = false
        /**
         * Answers by method name alone. For `ndefWrite` the message is argument 1, and the
         * returned 0 is the success status. Every other method not listed returns null.
         */
        private val service = Proxy.newProxyInstance(INfcTag::class.java.classLoader, arrayOf(INfcTag::class.java)) { _, method, args ->
            when (method.name) {
                "ndefRead" -> message
                "ndefWrite" -> 0.also { message = args[1] as NdefMessage }
                "ndefMakeReadOnly" -> 0.also { lockedByApp = true }
                "isNdef", "isPresent", "isTagUpToDate", "canMakeReadOnly", "ndefIsWritable" -> true
                "getMaxTransceiveLength", "connect", "reconnect", "getTimeout", "setTimeout", "formatNdef" -> 0
                else -> null
            }
        } as INfcTag

        fun tag(): Tag {
            // These extras are what `Ndef` reads for the cached message, capacity, writability and
            // tag type.
            val extras = Bundle().apply {
                putParcelable(Ndef.EXTRA_NDEF_MSG, message)
                putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize)
                putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE)
                putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2)
            }
            // Robolectric's BasicTagTechnology shadow connects without marking the tag connected,
            // which the real NDEF calls check: the tag comes already connected to NDEF.
            return Tag(byteArrayOf(0x04, 0xA1.toByte()), intArrayOf(NDEF_TECH), arrayOf(extras), 1, 0L, service)
                .apply { setConnectedTechnology(NDEF_TECH) }
        }
    }

    @Before
    fun start() {
        // Set before `loadPage`, so `NfcAdapter.getDefaultAdapter` has an adapter to return and
        // the app starts with NFC present.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        h = AppHarness().loadPage()
        adapter = NfcAdapter.getDefaultAdapter(h.activity)
        shadowOf(adapter).setEnabled(true)
    }

    /**
     * Picks the newest event for this callback id among those of that name. It throws if no such
     * event was sent.
     */
    private fun result(event: String, callbackId: String) = h.events(event).last { it.getString("callbackId") == callbackId }

    private fun hold(tag: FakeTag) {
        shadowOf(adapter).dispatchTagDiscovered(tag.tag())
        // Settling after the dispatch lets the app's tag handling post its event to the page
        // before the test reads it.
        h.settle()
    }

    @Test
    fun readingDeliversTheTagAndItsRecords() {
        // `nfcState` answers synchronously with "on" once the adapter is enabled.
        assertEquals("on", h.call { nfcState() })
        h.call { nfcStartReading("{\"techs\":[\"NfcA\",\"IsoDep\"]}", "r1") }
        assertTrue(result("nfcReadResult", "r1").getBoolean("success"))
        assertTrue(shadowOf(adapter).isInReaderMode)

        val json = "{\"lesson\":\"maths\"}".toByteArray()
        // Three records cover the text, URI and MIME paths. The MIME type is given in upper case
        // to check that it is lower-cased.
        hold(FakeTag(NdefMessage(NdefRecord.createTextRecord("fr", "Maths à 9h"), NdefRecord.createUri("https://school.example/t?d=1"),
            NdefRecord.createMime("application/JSON", json))))
        val tag = h.lastEvent("nfcTag")
        assertEquals("r1", tag.getString("callbackId"))
        assertEquals("04A1", tag.getString("id"))
        assertEquals("Ndef", tag.getJSONArray("techList").getString(0))
        assertEquals("ndef", tag.getString("type"))
        // 512 is the default `maxSize` of `FakeTag`.
        assertEquals(512, tag.getInt("maxSize"))
        assertTrue(tag.getBoolean("writable"))
        val records = tag.getJSONArray("records")
        assertEquals("Maths à 9h", records.getJSONObject(0).getString("text"))
        assertEquals("fr", records.getJSONObject(0).getString("lang"))
        assertEquals("T", records.getJSONObject(0).getString("type"))
        assertEquals("https://school.example/t?d=1", records.getJSONObject(1).getString("uri"))
        assertEquals("application/json", records.getJSONObject(2).getString("mime"))
        // MIME payloads reach the page as Base64 without line breaks.
        assertEquals(Base64.encodeToString(json, Base64.NO_WRAP), records.getJSONObject(2).getString("payload"))

        // A newer read supersedes the older one; once stopped, tags reach the page no more.
        h.call { nfcStartReading(null, "r2") }
        // Starting "r2" ends "r1" with a "superseded" error, keeping a single active read.
        assertEquals("superseded", result("nfcReadResult", "r1").getString("error"))
        h.call { nfcStopReading("r2") }
        assertFalse(shadowOf(adapter).isInReaderMode)
        hold(FakeTag(null))
        // Still the single event from the first tag: the tag held after stopping produced none.
        assertEquals(1, h.events("nfcTag").size)

        // "Felica" is refused, while "NfcA" and "IsoDep" were accepted in the first call.
        h.call { nfcStartReading("{\"techs\":[\"Felica\"]}", "r3") }
        assertEquals("invalid_argument", result("nfcReadResult", "r3").getString("error"))
        // With the adapter turned off, both the state and a new read report it.
        shadowOf(adapter).setEnabled(false)
        assertEquals("off", h.call { nfcState() })
        h.call { nfcStartReading(null, "r4") }
        assertEquals("disabled", result("nfcReadResult", "r4").getString("error"))
    }

    @Test
    fun writingIsProOnlyHereAndWritesTheNextTag() {
        val records = "[{\"type\":\"text\",\"text\":\"Room 12\"},{\"type\":\"uri\",\"uri\":\"https://school.example\"}]"
        // The page's bridge entry refuses writes. The calls to `nfc.writeNdef` below go straight
        // to the handler.
        h.call { nfcWriteNdef(records, "{}", "w1") }
        assertEquals("pro_required", result("nfcWriteResult", "w1").getString("error"))

        // The write itself, as a Pro build runs it: armed, answered by the next tag, then locked.
        h.call { nfc.writeNdef(records, "{\"lock\":true}", "w2") }
        assertTrue(shadowOf(adapter).isInReaderMode)
        // Only one write may be armed at a time.
        h.call { nfc.writeNdef(records, null, "w3") }
        assertEquals("busy", result("nfcWriteResult", "w3").getString("error"))
        val tag = FakeTag(null)
        hold(tag)
        val written = result("nfcWriteResult", "w2")
        assertTrue(written.toString(), written.getBoolean("success"))
        assertTrue(written.getBoolean("locked") && tag.lockedByApp)
        // A text record's payload begins with a status byte and a two-letter language code, hence
        // the text starting at index 3.
        assertEquals("Room 12", String(tag.message!!.records[0].payload).substring(3))
        assertEquals("https://school.example", tag.message!!.records[1].toUri().toString())
        // Reader mode is released once the write has been answered.
        assertFalse(shadowOf(adapter).isInReaderMode)

        // A capacity of 8 bytes cannot hold the two records, so the write fails before anything
        // reaches the tag, and `message` stays null.
        val small = FakeTag(null, maxSize = 8)
        h.call { nfc.writeNdef(records, null, "w4") }
        hold(small)
        assertEquals("too_large", result("nfcWriteResult", "w4").getString("error"))
        assertNull(small.message)

        h.call { nfc.writeNdef(records, null, "w5") }
        // Cancelling answers twice: the armed write "w5" fails with "cancelled", and the cancel
        // call "c1" itself succeeds.
        h.call { nfcCancelWrite("c1") }
        assertEquals("cancelled", result("nfcWriteResult", "w5").getString("error"))
        assertTrue(result("nfcWriteResult", "c1").getBoolean("success"))

        // In order: no records, a language containing a space, a MIME type without a slash, a
        // payload that is not Base64, an unknown record type, and text that is not JSON.
        for (bad in listOf("[]", "[{\"type\":\"text\",\"text\":\"x\",\"lang\":\"e n\"}]", "[{\"type\":\"mime\",\"mime\":\"plain\",\"payload\":\"eA==\"}]",
            "[{\"type\":\"mime\",\"mime\":\"text/plain\",\"payload\":\"%%\"}]", "[{\"type\":\"sms\"}]", "not json")) {
            h.call { nfc.writeNdef(bad, null, "bad") }
            // `bad` is the assertion message, so a failure names the input that got through.
            assertEquals(bad, "invalid_argument", h.lastEvent("nfcWriteResult").getString("error"))
        }
    }

    @Test
    fun recordsDecodeWithoutEverThrowing() {
        // Status byte 0x82 sets the UTF-16 flag and gives a language length of 2. Java's UTF-16
        // encoder puts a byte order mark before "Hi".
        val utf16 = byteArrayOf(0x82.toByte(), 'e'.code.toByte(), 'n'.code.toByte()) + "Hi".toByteArray(Charsets.UTF_16)
        val text = NfcNdefCodec.decode(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, ByteArray(0), utf16)
        assertEquals("Hi", text.text)
        assertEquals("en", text.lang)
        // A language length past the payload's end leaves text and lang unset.
        val short = NfcNdefCodec.decode(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, ByteArray(0), byteArrayOf(0x3f, 'e'.code.toByte()))
        assertNull(short.text)
        assertNull(short.lang)
        // Prefix code 0x05 stands for "tel:" in the NDEF URI record type.
        val tel = NfcNdefCodec.decode(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, ByteArray(0), byteArrayOf(0x05) + "+15550100".toByteArray())
        assertEquals("tel:+15550100", tel.uri)
        // 0x7f is not a defined prefix code, so no URI is produced.
        assertNull(NfcNdefCodec.decode(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, ByteArray(0), byteArrayOf(0x7f, 'x'.code.toByte())).uri)
        // For an absolute-URI record the URI is carried in the type field, not in the payload.
        assertEquals("urn:lesson:1", NfcNdefCodec.decode(NdefRecord.TNF_ABSOLUTE_URI, "urn:lesson:1".toByteArray(), ByteArray(0), ByteArray(0)).uri)
        // An empty record may not carry a payload: the fields stay unset and nothing throws.
        val empty = NfcNdefCodec.decode(NdefRecord.TNF_EMPTY, ByteArray(0), ByteArray(0), byteArrayOf(1))
        assertEquals(0, empty.tnf)
        assertNull(empty.uri)
        assertNull(empty.mime)
    }

    private companion object {
        const val NDEF_TECH = 6 // android.nfc.tech.TagTechnology.NDEF
    }
}
