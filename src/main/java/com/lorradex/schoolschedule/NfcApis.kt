/*
 * Connects a web page's NFC commands to Android reader mode and answers each command through emit
 * as a result event keyed by its callback id. startReading, stopReading, writeNdef and cancelWrite
 * check their input and the device, then change a small shared state (the active read, the single
 * pending write, the resumed flag) under the lock object. syncReader turns that state into
 * reader-mode flags on the main thread after every change, including pause, resume and destroy.
 * Tags arrive in onTag on the reader callback thread, where a pending write takes the tag before
 * any read. The tag I/O runs there, and the results are posted back through runOnUi.
 */
package com.lorradex.schoolschedule

import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.NfcAdapter.FLAG_READER_NFC_A
import android.nfc.NfcAdapter.FLAG_READER_NFC_B
import android.nfc.NfcAdapter.FLAG_READER_NFC_F
import android.nfc.NfcAdapter.FLAG_READER_NFC_V
import android.nfc.NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * emit gets an event name and its JSON payload. runOnUi is the route by which each command, and
 * each result that follows a tag, reaches syncReader and the emitted events.
 */
internal class NfcApis(
    private val activity: WebViewActivity,
    private val emit: (String, JSONObject) -> Unit,
    private val runOnUi: (() -> Unit) -> Unit
) {
    /** The in-flight `writeNdef`, completed by the next discovered tag. */
    class WriteSession(
        val callbackId: String,
        val message: NdefMessage,
        val lockAfter: Boolean
    ) {
        /**
         * Set on the UI thread only once the expiry is posted. It stays null until then, so a
         * cancel or completion that runs earlier has nothing to remove.
         */
        var timeout: Runnable? = null
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Lock for readId, readFlags, readNdef, writeSession and resumed, which both the UI thread and
     * the reader callback thread read and write.
     */
    private val state = Any()

    /** callbackId of the active `startReading`, or null. Guarded by [state]. */
    private var readId: String? = null
    /** Techs/ndef choice of the active reader; reader mode toggles only when it
     *  actually changes, so flag churn from overlapping commands is harmless. */
    private var readFlags = DEFAULT_FLAGS
    /**
     * False asks for a raw read: syncReader may add the skip-NDEF flag, and readTag then does not
     * open Ndef.
     */
    private var readNdef = true

    /**
     * At most one pending write. onTag, cancelWrite and onDestroy each take it and null it under
     * the lock, and onWriteTimeout clears it only if it is still the same session, so just one of
     * them settles a given session.
     */
    private var writeSession: WriteSession? = null

    /** True between onResume and onPause. */
    private var resumed = false
    /**
     * readerOn and readerMode record what was last applied to the adapter. Only syncReader touches
     * them, and it uses them to skip redundant enable calls.
     */
    private var readerOn = false
    private var readerMode = 0

    /** Looked up on first use; null when the platform has no adapter. */
    private val adapter: NfcAdapter? by lazy(ApiStateSupplier(2, this) as () -> NfcAdapter?)

    /**
     * The FEATURE_NFC check comes first, so on devices without that feature the lazy adapter is
     * never looked up.
     */
    private fun supportedAdapter(): NfcAdapter? {
        if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)) return null
        return adapter
    }

    /**
     * An exception counts as off, so commands report "disabled" and syncReader turns reader mode
     * off instead of throwing.
     */
    private fun isEnabled(adapter: NfcAdapter): Boolean = try {
        adapter.isEnabled
    } catch (_: Exception) {
        false
    }

    /**
     * Unlike isEnabled, an exception here maps to "unsupported" rather than "off".
     */
    fun availability(): String {
        // No hardware is not an error: the answer is simply "unsupported".
        val adapter = supportedAdapter() ?: return "unsupported"
        return try {
            if (adapter.isEnabled) "on" else "off"
        } catch (_: Exception) {
            "unsupported"
        }
    }

    /**
     * The checks run in order (options JSON, techs, hardware, declared permission, enabled), and
     * the first that fails answers with its error and leaves the state unchanged. For example,
     * techs ["NfcA","Foo"] fails at flagOf("Foo") as invalid_argument before the hardware is ever
     * checked.
     */
    fun startReading(optionsJson: String?, callbackId: String) {
        val options = parse(optionsJson)
        if (options == null) {
            emitRead(callbackId, "invalid_argument")
            return
        }
        val flags = flagsFor(options.optJSONArray("techs"))
        if (flags == null) {
            emitRead(callbackId, "invalid_argument")
            return
        }
        // When "ndef" is absent, the read includes the NDEF contents.
        val wantNdef = options.optBoolean("ndef", true)
        val adapter = supportedAdapter()
        if (adapter == null) {
            emitRead(callbackId, "unsupported")
            return
        }
        if (!activity.permissionBroker.isDeclared(NFC_PERMISSION)) {
            emitRead(callbackId, "not_declared")
            return
        }
        if (!isEnabled(adapter)) {
            emitRead(callbackId, "disabled")
            return
        }
        // The state is swapped inside runOnUi, so the syncReader that follows sees the new read
        // together with its flags.
        runOnUi {
            val displaced: String? = synchronized(state) {
                val previous = readId
                readId = callbackId
                readFlags = flags
                readNdef = wantNdef
                previous
            }
            // A newer read supersedes the older one; the older callback is
            // closed so it never stays pending.
            if (displaced != null && displaced != callbackId) {
                emitRead(displaced, "superseded")
            }
            // Reader mode is brought in line before success is emitted for the new read.
            syncReader()
            emitRead(callbackId, "")
        }
    }

    /**
     * Always answered with success. It clears whichever read is active, even one started under
     * another callback id, or none at all.
     */
    fun stopReading(callbackId: String) {
        runOnUi {
            synchronized(state) { readId = null }
            syncReader()
            emitRead(callbackId, "")
        }
    }

    /**
     * The records are validated before the options, and after that the same device checks run as
     * in startReading.
     */
    fun writeNdef(recordsJson: String?, optionsJson: String?, callbackId: String) {
        val records = buildRecords(recordsJson)
        if (records == null) {
            emitWrite(callbackId, "invalid_argument")
            return
        }
        val options = parse(optionsJson)
        if (options == null) {
            emitWrite(callbackId, "invalid_argument")
            return
        }
        val lockAfter = options.optBoolean("lock", false)
        val adapter = supportedAdapter()
        if (adapter == null) {
            emitWrite(callbackId, "unsupported")
            return
        }
        if (!activity.permissionBroker.isDeclared(NFC_PERMISSION)) {
            emitWrite(callbackId, "not_declared")
            return
        }
        if (!isEnabled(adapter)) {
            emitWrite(callbackId, "disabled")
            return
        }
        val session = WriteSession(callbackId, NdefMessage(records.toTypedArray()), lockAfter)
        // The slot is claimed atomically. A second write while one is pending gets "busy", and the
        // first is left untouched.
        val rejected = synchronized(state) {
            if (writeSession != null) {
                true
            } else {
                writeSession = session
                false
            }
        }
        if (rejected) {
            emitWrite(callbackId, "busy")
            return
        }
        // A tag or a cancel may have taken the session before this block runs. In that case no
        // timeout is posted.
        runOnUi {
            val stillPending = synchronized(state) { writeSession == session }
            if (stillPending) {
                val timeout = ApiEventRunnable(this, session, 4)
                session.timeout = timeout
                mainHandler.postDelayed(timeout, WRITE_TIMEOUT_MS)
            }
            // A pending write widens reader mode to every tech family (see syncReader).
            syncReader()
        }
    }

    /**
     * Detaches whichever write is pending, whatever its callback id. Then it passes that session,
     * possibly null, and this call's id to a block run through runOnUi.
     */
    fun cancelWrite(callbackId: String) {
        val session = synchronized(state) {
            writeSession.also { writeSession = null }
        }
        runOnUi(ApiInvokeThunk(session, this, callbackId, 3) as () -> Unit)
    }

    /**
     * Up to two results go out: "cancelled" for the detached write's own callback, then success
     * for the cancel call.
     */
    fun cancelWriteOnUi(session: WriteSession?, callbackId: String) {
        // The in-flight write is torn down from this side; reader mode
        // restores and its timeout must not fire afterwards.
        if (session != null) {
            // If the timeout has already run, onWriteTimeout found writeSession changed and did
            // nothing, so the write is never reported twice.
            session.timeout?.let(mainHandler::removeCallbacks)
            emitWrite(session.callbackId, "cancelled")
        }
        syncReader()
        // This call is always answered with success, even when no write
        // was pending.
        emitWrite(callbackId, "")
    }

    // --- Tag delivery ----------------------------------------------------

    private fun onTag(tag: Tag) {
        // A pending write takes the tag first, so that tag is not reported to an active read.
        try {
            val session = synchronized(state) {
                writeSession.also { writeSession = null }
            }
            if (session != null) {
                // The write I/O runs here on the callback thread. Only the settled error and
                // locked values are handed on through runOnUi.
                val (error, locked) = writeTag(tag, session)
                runOnUi(ContactsNfcTask(session, this, error, locked) as () -> Unit)
                return
            }
            val reading = synchronized(state) {
                // readId and readNdef are read under one lock so that both belong to the same
                // read.
                readId?.let { it to readNdef }
            } ?: return
            val (callbackId, readNdefContents) = reading
            val details = readTag(tag, readNdefContents, callbackId)
            runOnUi(ApiInvokeThunk(this, details, callbackId, 9) as () -> Unit)
        } catch (t: Exception) {
            // Native callback boundary: never crash on unexpected tech quirks.
            Log.w(TAG, "nfc tag callback failed", t)
        }
    }

    /**
     * Clears the pending timeout and emits the write result, including whether the tag ended up
     * locked.
     */
    fun completeWrite(session: WriteSession, error: String, locked: Boolean) {
        session.timeout?.let(mainHandler::removeCallbacks)
        emitWrite(session.callbackId, error, locked)
        // A completed write ends reader mode only if no read is
        // still armed (syncReader sees that both are cleared).
        syncReader()
    }

    fun emitTagIfReading(details: JSONObject, callbackId: String) {
        // Re-check on the UI thread: the reading may have been stopped
        // between posting the read and delivering the tag.
        val stillActive = synchronized(state) { readId == callbackId }
        // The tag goes out as an "nfcTag" event. Its details carry the callback id of the read.
        if (stillActive) emit("nfcTag", details)
    }

    /**
     * WriteSession does not override equals, so == is identity here: a timeout left over from an
     * older session cannot expire a newer one.
     */
    fun onWriteTimeout(session: WriteSession) {
        val expired = synchronized(state) {
            if (writeSession == session) {
                writeSession = null
                true
            } else {
                false
            }
        }
        if (!expired) return
        emitWrite(session.callbackId, "timeout")
        syncReader()
    }

    // --- Reader mode -----------------------------------------------------

    /** Enable/disable reader mode to match the current attempts. Main thread. */
    private fun syncReader() {
        val adapter = supportedAdapter() ?: return
        // Example: a read with techs ["NfcA"] and ndef false, with no write, gives NFC_A |
        // SKIP_NDEF_CHECK. With a write also pending, it gives NFC_A | DEFAULT_FLAGS, which is
        // DEFAULT_FLAGS without the skip flag.
        val flags: Int? = synchronized(state) {
            val hasRead = readId != null
            val hasWrite = writeSession != null
            // While paused, or with nothing armed, the result is null, which disables reader mode.
            if (!resumed || (!hasRead && !hasWrite)) {
                null
            } else {
                // A write listens on every tech; a read that skips NDEF lets
                // the platform skip its NDEF check.
                var mode = if (hasRead) readFlags else DEFAULT_FLAGS
                if (hasWrite) mode = mode or DEFAULT_FLAGS
                if (hasRead && !readNdef && !hasWrite) mode = mode or FLAG_READER_SKIP_NDEF_CHECK
                mode
            }
        }
        try {
            // An adapter that has been switched off is handled like null flags, so reader mode is
            // turned off.
            if (flags != null && isEnabled(adapter)) {
                // Re-enabling happens only when reader mode is off or the flags have changed.
                if (!readerOn || flags != readerMode) {
                    adapter.enableReaderMode(activity, readerCallback, flags, null)
                    readerMode = flags
                    readerOn = true
                }
            } else if (readerOn) {
                adapter.disableReaderMode(activity)
                readerOn = false
            }
        } catch (t: Exception) {
            Log.w(TAG, "nfc reader mode failed", t)
            // With readerOn false, the next syncReader that has flags calls enableReaderMode
            // again.
            readerOn = false
        }
    }

    /**
     * The same callback object is passed on every enable, and every tag goes to onTag.
     */
    private val readerCallback = NfcAdapter.ReaderCallback { onTag(it) }

    /**
     * A read or write armed while paused survives, and reader mode comes back here.
     */
    fun onResume() {
        synchronized(state) { resumed = true }
        syncReader()
    }

    /**
     * Reader mode goes off, but the read and the write stay armed.
     */
    fun onPause() {
        synchronized(state) { resumed = false }
        syncReader()
    }

    /**
     * Clears the read and the write without emitting any result to their callbacks, and cancels
     * the write timeout.
     */
    fun onDestroy() {
        val session = synchronized(state) {
            resumed = false
            readId = null
            writeSession.also { writeSession = null }
        }
        session?.timeout?.let(mainHandler::removeCallbacks)
        syncReader()
    }

    // --- Tag work (reader-binder thread; no UI) ----------------------------

    /** Returns (error, lockedEffect). */
    private fun writeTag(tag: Tag, session: WriteSession): Pair<String, Boolean> {
        // Ndef is tried first, and NdefFormatable when the tag has no Ndef. Any exception,
        // including one from connect, becomes write_failed with locked false.
        return try {
            val ndef = Ndef.get(tag)
            if (ndef != null) writeNdef(ndef, session) else writeFormatable(tag, session)
        } catch (t: Exception) {
            Log.w(TAG, "nfc write failed", t)
            "write_failed" to false
        }
    }

    private fun writeNdef(ndef: Ndef, session: WriteSession): Pair<String, Boolean> {
        // connect() may throw (e.g. still in the field) — the whole write is
        // contained so the UI state always settles with a terminal result.
        ndef.connect()
        try {
            // The size check uses the serialized message against the tag's capacity. A 200-byte
            // message on a tag whose maxSize is 137 gives too_large, and nothing is written.
            if (!ndef.isWritable) return "read_only" to false
            if (session.message.toByteArray().size > ndef.maxSize) return "too_large" to false
            ndef.writeNdefMessage(session.message)
            if (session.lockAfter) {
                // "locked" reports the permanence effect that actually occurred.
                return if (ndef.makeReadOnly()) "" to true else "write_failed" to false
            }
            return "" to false
        } finally {
            // Close errors are swallowed so they cannot replace the result already returned from
            // the try.
            try {
                ndef.close()
            } catch (_: Exception) {
            }
        }
    }

    /** Tag has no NDEF structure yet: it is formatted with the message. */
    private fun writeFormatable(tag: Tag, session: WriteSession): Pair<String, Boolean> {
        // A tag with neither Ndef nor NdefFormatable gives not_ndef without connecting.
        val formatable = NdefFormatable.get(tag) ?: return "not_ndef" to false
        // Same containment as writeNdef: connect/format can throw mid-field.
        formatable.connect()
        try {
            if (session.lockAfter) {
                // formatReadOnly formats and locks in one step, so returning from it means the tag
                // is locked.
                formatable.formatReadOnly(session.message)
                return "" to true
            }
            formatable.format(session.message)
            return "" to false
        } finally {
            try {
                formatable.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Every tech class name is cut to its last segment, e.g. "android.nfc.tech.NfcA" becomes
     * "NfcA". type stays "raw" unless the Ndef read completes.
     */
    private fun readTag(tag: Tag, readNdefContents: Boolean, callbackId: String): JSONObject {
        val techs = JSONArray()
        for (tech in tag.techList) techs.put(tech.substringAfterLast('.'))
        val records = JSONArray()
        var type = "raw"
        var maxSize = 0
        var writable = false
        var error = ""
        val ndef = if (readNdefContents) Ndef.get(tag) else null
        if (ndef != null) {
            try {
                ndef.connect()
                // ndefMessage can be null for an empty tag. The records then stay empty, yet the
                // type still becomes "ndef".
                ndef.ndefMessage?.records?.forEach { record ->
                    records.put(recordJson(NfcNdefCodec.decode(record.tnf, record.type, record.id, record.payload)))
                }
                maxSize = ndef.maxSize
                writable = ndef.isWritable
                type = "ndef"
            } catch (t: Exception) {
                Log.w(TAG, "nfc read failed", t)
                // On failure, type stays "raw" and maxSize and writable keep their defaults of 0
                // and false. Records decoded before the exception remain in the array.
                error = "read_failed"
            } finally {
                try {
                    ndef.close()
                } catch (_: Exception) {
                }
            }
        }
        // success is derived from error being empty. A read that skips NDEF therefore reports
        // success with type "raw".
        return JSONObject().apply {
            put("callbackId", callbackId)
            put("id", hex(tag.id))
            put("techList", techs)
            put("type", type)
            put("records", records)
            put("maxSize", maxSize)
            put("writable", writable)
            put("success", error.isEmpty())
            put("error", error)
        }
    }

    /**
     * The optional text, lang, uri and mime fields appear only when the decoded value is non-null.
     */
    private fun recordJson(decoded: NfcNdefCodec.Decoded): JSONObject = JSONObject().apply {
        put("tnf", decoded.tnf)
        put("type", decoded.type)
        put("id", hex(decoded.id))
        // Payload bytes go out as base64.
        put("payload", Base64.encodeToString(decoded.payload, Base64.NO_WRAP))
        decoded.text?.let { put("text", it) }
        decoded.lang?.let { put("lang", it) }
        decoded.uri?.let { put("uri", it) }
        decoded.mime?.let { put("mime", it) }
    }

    // --- Encoding helpers ----------------------------------------------------

    /** [{type:"text",text,lang?}|{type:"uri",uri}|{type:"mime",mime,payload:b64}]
     *  → records, or null when any entry is invalid. Invalid entries fail the
     *  whole write (invalid_argument) rather than silently writing a partial
     *  message. */
    private fun buildRecords(recordsJson: String?): List<NdefRecord>? {
        // A null or malformed JSON array makes the whole call invalid.
        val array = try {
            recordsJson?.let(::JSONArray)
        } catch (_: Exception) {
            null
        } ?: return null
        // Between 1 and 16 entries are allowed, so an empty array is rejected.
        if (array.length() !in 1..MAX_RECORDS) return null
        val records = mutableListOf<NdefRecord>()
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: return null
            // The platform factories throw on unencodable input; that settles
            // the call as invalid_argument instead of unwinding the caller.
            val record = try {
                // optString returns "" for a missing key, so an entry without a type falls to else
                // and fails the write.
                when (obj.optString("type")) {
                    "text" -> {
                        val text = obj.optString("text")
                        // lang defaults to "en" when absent or blank. It must match LANG, so
                        // "en-US" passes and "en_US" fails on the underscore.
                        val lang = obj.optString("lang", "en").trim().ifEmpty { "en" }
                        if (text.isEmpty() || text.length > MAX_TEXT || !LANG.matches(lang)) null
                        else NdefRecord.createTextRecord(lang, text)
                    }
                    "uri" -> {
                        val raw = obj.optString("uri").trim()
                        if (raw.isEmpty() || raw.length > MAX_URI) null
                        else NdefRecord.createUri(raw)
                    }
                    "mime" -> {
                        val mime = obj.optString("mime").trim()
                        // A payload that cannot be decoded returns null from buildRecords at once.
                        val payload = decodeBase64(obj.optString("payload")) ?: return null
                        // The MIME type must contain '/', as in "text/plain", and be at most 255
                        // characters.
                        if (mime.isEmpty() || mime.length > MAX_MIME || !mime.contains('/')) null
                        else NdefRecord.createMime(mime, payload)
                    }
                    else -> null
                }
            } catch (_: IllegalArgumentException) {
                null
            } ?: return null
            records.add(record)
        }
        return records
    }

    /** Base64 decode with an optional data-URL prefix stripped and a payload
     *  cap; null when the input is too large or not valid base64. */
    private fun decodeBase64(raw: String?): ByteArray? {
        // A data URL such as "data:application/json;base64,AAAA" leaves just "AAAA". comma > 0
        // requires a comma after the prefix.
        var s = raw?.trim() ?: ""
        val comma = s.indexOf(',')
        if (s.startsWith("data:") && comma > 0) s = s.substring(comma + 1)
        // length * 3 / 4 estimates the decoded size, e.g. 4 chars give 3 bytes, and it is capped
        // at 16 MiB. Doing the product in Long keeps it from overflowing Int.
        if (s.length.toLong() * 3 / 4 > 16_777_216L) return null
        return try {
            Base64.decode(s, Base64.DEFAULT)
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /**
     * Absent or empty techs mean all four families. Each name is ORed in, and one unknown name
     * fails the whole list.
     */
    private fun flagsFor(techs: JSONArray?): Int? {
        if (techs == null || techs.length() == 0) return DEFAULT_FLAGS
        var flags = 0
        for (i in 0 until techs.length()) {
            flags = flags or (flagOf(techs.optString(i)) ?: return null)
        }
        return flags
    }

    /**
     * "IsoDep" maps to A | B. "Ndef" and "NdefFormatable" map to every family, since no single
     * family is chosen for them.
     */
    private fun flagOf(tech: String): Int? = when (tech.trim()) {
        "NfcA", "MifareUltralight", "MifareClassic" -> FLAG_READER_NFC_A
        "NfcB" -> FLAG_READER_NFC_B
        "NfcF" -> FLAG_READER_NFC_F
        "NfcV" -> FLAG_READER_NFC_V
        "Ndef", "NdefFormatable" -> DEFAULT_FLAGS
        "IsoDep" -> FLAG_READER_NFC_A or FLAG_READER_NFC_B
        else -> null // unknown technology name → invalid_argument at the call
    }

    /**
     * Null or blank input gives an empty object, so every option takes its default. Malformed JSON
     * gives null, which callers report as invalid_argument.
     */
    private fun parse(json: String?): JSONObject? = try {
        if (json.isNullOrBlank()) JSONObject() else JSONObject(json)
    } catch (_: Exception) {
        null
    }

    /**
     * The per-byte strings are joined with no separator.
     */
    private fun hex(bytes: ByteArray): String = bytes.joinToString("", transform = ValueConverter(4) as (Byte) -> CharSequence)

    /**
     * An empty error string marks success. Any other value is the error code.
     */
    private fun emitRead(callbackId: String, error: String) {
        emit("nfcReadResult", JSONObject().apply {
            put("callbackId", callbackId)
            put("success", error.isEmpty())
            put("error", error)
        })
    }

    /**
     * locked defaults to false. Only completeWrite passes it explicitly.
     */
    internal fun emitWrite(callbackId: String, error: String, locked: Boolean = false) {
        emit("nfcWriteResult", JSONObject().apply {
            put("callbackId", callbackId)
            put("success", error.isEmpty())
            put("locked", locked)
            put("error", error)
        })
    }

    companion object {
        /**
         * Any exception from the platform lookup becomes null, the same as a device with no
         * adapter.
         */
        @JvmStatic
        fun getDefaultAdapter(apis: NfcApis): NfcAdapter? =
            try {
                NfcAdapter.getDefaultAdapter(apis.activity)
            } catch (_: Exception) {
                null
            }

        /**
         * Both startReading and writeNdef require this permission to be declared, or they answer
         * "not_declared".
         */
        const val NFC_PERMISSION = "android.permission.NFC"

        private const val TAG = "AndroidAPI"
        /**
         * All four NFC families, without the skip-NDEF flag. It is used for writes and for reads
         * with no techs.
         */
        private const val DEFAULT_FLAGS =
            FLAG_READER_NFC_A or FLAG_READER_NFC_B or FLAG_READER_NFC_F or FLAG_READER_NFC_V
        private const val MAX_RECORDS = 16
        private const val MAX_TEXT = 10_000
        private const val MAX_URI = 2_000
        private const val MAX_MIME = 255
        /**
         * A pending write expires after 60 seconds without a tag.
         */
        private const val WRITE_TIMEOUT_MS = 60_000L
        /**
         * 1 to 63 letters, digits or hyphens.
         */
        private val LANG = Regex("[A-Za-z0-9-]{1,63}")
    }
}
