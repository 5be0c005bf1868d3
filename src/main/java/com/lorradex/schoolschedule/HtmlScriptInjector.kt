package com.lorradex.schoolschedule

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.SequenceInputStream
import java.util.Collections

object HtmlScriptInjector {
    private const val PREFIX_BYTES = 65536
    private val head = Regex("<head(?:\\s[^>]*)?>")

    // Inserts the script right after the <head> tag found in the first 64 KiB,
    // else after a UTF-8 BOM, else at the very start.
    fun inject(input: InputStream, scriptTag: String): InputStream {
        val buffer = ByteArray(PREFIX_BYTES)
        var size = 0
        while (size < PREFIX_BYTES) {
            val read = input.read(buffer, size, PREFIX_BYTES - size)
            if (read < 0) break
            // A zero-length read falls back to a single-byte read so the loop always makes
            // progress or ends.
            if (read == 0) {
                val byte = input.read()
                if (byte < 0) break
                buffer[size++] = byte.toByte()
                continue
            }
            size += read
        }
        // Single-byte decoding keeps character offsets equal to byte offsets.
        val text = String(buffer, 0, size, Charsets.ISO_8859_1)
        // The match is case-sensitive, and "<header" never matches. For "<html><head>", the insert
        // point is 12.
        val insertAt = head.find(text)?.range?.last?.plus(1) ?: run {
            if (size >= 3 && buffer[0] == 0xEF.toByte() && buffer[1] == 0xBB.toByte() && buffer[2] == 0xBF.toByte()) 3
            else 0
        }
        val prefix = ByteArrayInputStream(buffer, 0, insertAt)
        val suffix = ByteArrayInputStream(buffer, insertAt, size - insertAt)
        // Buffered bytes come first, then the untouched rest of the input; the script is always
        // written as UTF-8.
        return SequenceInputStream(Collections.enumeration(listOf(prefix, ByteArrayInputStream(scriptTag.toByteArray(Charsets.UTF_8)), suffix, input)))
    }
}
