package com.lorradex.schoolschedule

import android.content.res.AssetManager
import android.net.Uri
import android.webkit.WebResourceResponse

import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream

class LocalAssetServer(private val assets: AssetManager) {
  /**
   * Lowercase path to real path; null until the first case-insensitive lookup builds it.
   */
  @Volatile
  private var caseIndex: Map<String, String>? = null

  fun rangeResponse(url: Uri, range: String?): WebResourceResponse? {
    if (range.isNullOrBlank()) return null
    val path = url.path ?: return null
    val assetPath = resolve(path) ?: return null
    val mime = CdnCache.mimeOf(assetPath.substringAfterLast('/', assetPath))
    if (mime == "text/html") return null

    val input = try {
      assets.open(assetPath, AssetManager.ACCESS_RANDOM)
    } catch (e: IOException) {
      return null
    }
    return try {
      // The length is taken from available() on the freshly opened stream, read as the asset's
      // full size.
      val total = input.available().toLong()
      val parsed = parseRange(range, total)
      if (parsed == null) {
        input.close()
        return null
      }
      val start = parsed.first
      val end = parsed.last
      // A negative start is parseRange's -1..-1 mark for an unsatisfiable range, answered with 416
      // and the total size.
      if (start < 0) {
        input.close()
        return WebResourceResponse(
          mime, null, 416, "Range Not Satisfiable",
          mapOf("Content-Range" to "bytes */$total", "Accept-Ranges" to "bytes"),
          ByteArrayInputStream(ByteArray(0))
        )
      }
      // A start past the end throws IOException, caught below as null.
      skipFully(input, start)
      // Ends are inclusive: bytes 0-99 is 100 bytes.
      val length = end - start + 1
      WebResourceResponse(
        mime, null, 206, "Partial Content",
        mapOf(
          "Content-Range" to "bytes $start-$end/$total",
          "Content-Length" to length.toString(),
          "Accept-Ranges" to "bytes",
          "Cache-Control" to "no-cache"
        ),
        BoundedInputStream(input, length)
      )
    } catch (e: IOException) {
      // On success the stream is handed to the response instead, so it is closed only here on
      // failure.
      try { input.close() } catch (_: IOException) {}
      null
    }
  }

  fun resolve(path: String): String? {
    val normalized = candidatePath(path) ?: return null
    if (exists(normalized)) return normalized
    if (normalized.startsWith("www/")) {
      // Fall back to the flat www/assets folder by file name.
      val name = normalized.substringAfterLast('/', normalized)
      if (name.isNotEmpty() && !name.startsWith(".")) {
        val flat = "www/assets/$name"
        if (exists(flat)) return flat
      }
      // Case-insensitive lookup as a last resort.
      val lower = normalized.lowercase()
      index()[lower]?.let { return it }
    }
    return null
  }

  private fun exists(path: String): Boolean = try {
    assets.open(path).close()
    true
  } catch (e: IOException) {
    false
  }

  private fun index(): Map<String, String> {
    caseIndex?.let { return it }
    val map = HashMap<String, String>()
    try {
      walk("www", map)
    } catch (e: Exception) {
      // ignore
    }
    caseIndex = map
    return map
  }

  /**
   * Depth-first: an entry listing children is treated as a directory, anything else as a file;
   * putIfAbsent keeps the first of two paths that differ only in case, and the walk stops at
   * MAX_INDEXED.
   */
  private fun walk(dir: String, out: HashMap<String, String>) {
    if (out.size >= MAX_INDEXED) return
    val names = assets.list(dir) ?: return
    for (name in names) {
      val child = "$dir/$name"
      val sub = assets.list(child)
      if (sub != null && sub.isNotEmpty()) {
        walk(child, out)
      } else {
        out.putIfAbsent(child.lowercase(), child)
      }
      if (out.size >= MAX_INDEXED) return
    }
  }

  private fun skipFully(input: InputStream, count: Long) {
    var remaining = count
    while (remaining > 0) {
      val skipped = input.skip(remaining)
      // skip may return 0 before the end, so one read tells a stall from end of stream.
      if (skipped <= 0) {
        if (input.read() < 0) throw IOException("range start past end")
        remaining--
      } else {
        remaining -= skipped
      }
    }
  }

  /**
   * Caps reads at the range length, e.g. with 100 left a 4096-byte read gets at most 100, then -1.
   */
  class BoundedInputStream(
    input: InputStream,
    private var remaining: Long
  ) : FilterInputStream(input) {
    override fun read(): Int {
      if (remaining <= 0) return -1
      val value = super.read()
      if (value >= 0) remaining--
      return value
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
      if (remaining <= 0) return -1
      val read = super.read(buffer, offset, minOf(length.toLong(), remaining).toInt())
      if (read > 0) remaining -= read.toLong()
      return read
    }

    override fun available(): Int = minOf(super.available().toLong(), remaining).toInt()
  }

  companion object {
    private const val ASSETS_PREFIX = "/assets/"
    private const val PROXY_PREFIX = "/__cleartext_proxy__"
    private const val MAX_INDEXED = 20_000

    /**
     * Rejects empty, proxy and backslash paths and any .. segment; /assets/a.png becomes a.png,
     * /index.html becomes www/index.html, and a trailing slash gives null.
     */
    fun candidatePath(path: String): String? {
      if (path.isEmpty() || path.startsWith(PROXY_PREFIX)) return null
      if (path.split('/').contains("..")) return null
      if (path.contains('\\')) return null
      val normalized = if (path.startsWith(ASSETS_PREFIX)) {
        path.removePrefix(ASSETS_PREFIX)
      } else {
        "www/${path.removePrefix("/")}"
      }
      if (normalized.isEmpty() || normalized.endsWith("/")) return null
      return normalized
    }

    /**
     * Null means malformed (no bytes= prefix, no hyphen, bad number, end before start); -1..-1
     * means unsatisfiable. With total 1000: -200 gives 800..999, -5000 gives 0..999, 500- gives
     * 500..999, 900-2000 gives 900..999.
     */
    fun parseRange(header: String, total: Long): LongRange? {
      val trimmed = header.trim()
      if (!trimmed.startsWith("bytes=", ignoreCase = true)) return null
      val first = trimmed.substring(6).split(',').first().trim()
      val hyphen = first.indexOf('-')
      if (hyphen < 0) return null
      val startText = first.substring(0, hyphen).trim()
      val endText = first.substring(hyphen + 1).trim()
      // Checked after the syntax so a malformed header still gets null for an empty asset.
      if (total <= 0) return -1L..-1L

      val start: Long
      val end: Long
      if (startText.isEmpty()) {
        val suffix = endText.toLongOrNull() ?: return null
        if (suffix <= 0) return -1L..-1L
        start = maxOf(0L, total - suffix)
        end = total - 1
      } else {
        start = startText.toLongOrNull() ?: return null
        if (start >= total) return -1L..-1L
        end = if (endText.isEmpty()) total - 1 else endText.toLongOrNull() ?: return null
        if (end < start) return null
        return start..minOf(end, total - 1)
      }
      return start..end
    }
  }
}
