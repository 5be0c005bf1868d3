package com.lorradex.schoolschedule

import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import org.json.JSONObject

/**
 * Serves an allowlist of third-party https assets from a private in-app cache.
 *
 * Opt-in only: inert unless the typed config carries a "cdn" block. Only plain
 * https GETs to an allowlisted host or an allowlisted URL are taken over. Two
 * modes:
 *  - embedded: [fromConfig] maps allowlisted URL -> bundled asset, served
 *    straight from the APK with no network;
 *  - host/url (no embedded): the first request per asset downloads and stores
 *    it; later requests are served from disk.
 * Fail-safe: any download problem returns null and the request proceeds to the
 * network as usual.
 */
class CdnCache(
    private val dir: File,
    private val assets: AssetOpener,
    val urls: List<String>,
    hosts: List<String>,
    private val embeddedKeys: Map<String, String> = emptyMap(),
    private val embeddedTypes: Map<String, String> = emptyMap(),
    /** Ask before fetching the listed assets. */
    val confirmBeforeDownload: Boolean = false,
    val downloadLabel: String = "",
    val estimatedSizeMb: Int = 0,
) {

    /** Opens a bundled asset by name. */
    fun interface AssetOpener {
        @Throws(IOException::class)
        fun open(name: String): InputStream
    }

    companion object {
        private const val TAG = "CdnCache"
        private const val DIR_NAME = "lorradex_cdn"
        /** Asset directory holding the embedded files and their index.json. */
        const val ASSET_DIR = "lorradex_cdn"
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 30_000
        private const val HEX = "0123456789abcdef"

        /** Maximum number of allowlisted URLs and hosts read from the config. */
        private const val MAX_URLS = 60
        /** Maximum number of entries read from the embedded index. */
        private const val MAX_EMBEDDED = 200
        private const val MAX_FILE_BYTES = 40L * 1024 * 1024
        /** Query parameters that mark a URL as signed/expiring — never cached. */
        internal val SIGNED_QUERY_PARAMS = setOf(
            "key", "token", "apikey", "api_key", "access_token",
            "sig", "signature", "expires",
        )

        /**
         * Builds the cache from the typed WebView config, or null when the CDN
         * is switched off. With "embedded": true the bundled index maps
         * allowlisted URL -> bundled asset. Allowlisted entries that are not
         * embedded are fetched on first use and served from disk afterwards.
         */
        fun fromConfig(context: Context, webview: JSONObject?): CdnCache? {
            val cdn = webview?.optJSONObject("cdn") ?: return null
            val urls = ArrayList<String>()
            val hosts = ArrayList<String>()
            cdn.optJSONArray("urls")?.let { array ->
                for (i in 0 until minOf(array.length(), MAX_URLS)) {
                    val url = array.optString(i)
                    if (url.startsWith("https://")) {
                        urls.add(url)
                    }
                }
            }
            cdn.optJSONArray("hosts")?.let { array ->
                for (i in 0 until minOf(array.length(), MAX_URLS)) {
                    val host = array.optString(i)
                    if (host.isBlank().not()) hosts.add(host)
                }
            }
            val embeddedKeys = HashMap<String, String>()
            val embeddedTypes = HashMap<String, String>()
            if (cdn.optBoolean("embedded", false)) {
                readIndex(context, embeddedKeys, embeddedTypes)
            }
            // With nothing to serve from either source, the cache is switched off.
            if (urls.isEmpty() && hosts.isEmpty() && embeddedKeys.isEmpty()) return null
            // The opener keeps the application context rather than the one passed in, when one is
            // available.
            val appContext = context.applicationContext ?: context
            return CdnCache(
                File(context.noBackupFilesDir, DIR_NAME),
                AssetOpener { name -> appContext.assets.open(name) },
                urls,
                hosts,
                embeddedKeys,
                embeddedTypes,
                confirmBeforeDownload = cdn.optBoolean("confirm", false),
                downloadLabel = cdn.optString("label", ""),
                estimatedSizeMb = cdn.optInt("sizeMb", 0).coerceIn(0, 500),
            )
        }

        /** Reads lorradex_cdn/index.json (url -> key/type) into the maps. */
        private fun readIndex(
            context: Context,
            keys: HashMap<String, String>,
            types: HashMap<String, String>,
        ) {
            val text = try {
                context.assets.open("$ASSET_DIR/index.json").use { it.readBytes().toString(Charsets.UTF_8) }
            } catch (e: Exception) {
                Log.w(TAG, "Embedded CDN index unavailable", e)
                // An unreadable index leaves both maps empty, the same as having no embedded
                // block.
                keys.clear()
                types.clear()
                return
            }
            try {
                val map = JSONObject(text)
                val it = map.keys()
                // The limit counts accepted entries only; skipped entries don't use up any of the
                // 200.
                while (it.hasNext() && keys.size < MAX_EMBEDDED) {
                    val url = it.next()
                    val value = map.optJSONObject(url) ?: continue
                    val key = value.optString("key")
                    // Only https URLs whose key is 64 lowercase hex characters are kept. Such a
                    // name cannot contain '/' or '.', so the asset path stays directly under
                    // ASSET_DIR.
                    if (!url.startsWith("https://") || !isKey(key)) continue
                    keys[url] = key
                    val type = value.optString("type")
                    if (type.isNotBlank()) types[url] = type
                }
            } catch (e: Exception) {
                Log.w(TAG, "Embedded CDN index unavailable", e)
                // A parse error part way through drops any entries already read, so the index is
                // used whole or not at all.
                keys.clear()
                types.clear()
            }
        }

        /** Whether the key is a 64-character lowercase hex string (a SHA-256 digest). */
        internal fun isKey(key: String): Boolean =
            key.length == 64 && key.all { it in '0'..'9' || it in 'a'..'f' }

        /** Filesystem-safe cache key for a URL (whole URL incl. query). */
        fun keyOf(url: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(url.toByteArray(Charsets.UTF_8))
            val out = StringBuilder(digest.size * 2)
            for (b in digest) {
                // Byte is signed, so it is masked to 0..255; for example -1 becomes 255, which is
                // written as "ff".
                val v = b.toInt() and 0xFF
                // The high nibble comes first. 32 digest bytes give 64 lowercase hex characters,
                // the same shape isKey accepts.
                out.append(HEX[v ushr 4])
                out.append(HEX[v and 0x0F])
            }
            return out.toString()
        }

        /** MIME type guessed from the file extension of a name or URL path. */
        fun mimeOf(name: String): String =
            when (name.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
                "js", "mjs" -> "text/javascript"
                "css" -> "text/css"
                "json", "map" -> "application/json"
                "html", "htm" -> "text/html"
                "txt" -> "text/plain"
                "xml" -> "application/xml"
                "png" -> "image/png"
                "jpg", "jpeg" -> "image/jpeg"
                "gif" -> "image/gif"
                "webp" -> "image/webp"
                "svg" -> "image/svg+xml"
                "ico" -> "image/x-icon"
                "woff" -> "font/woff"
                "woff2" -> "font/woff2"
                "ttf" -> "font/ttf"
                "otf" -> "font/otf"
                "wasm" -> "application/wasm"
                "glb" -> "model/gltf-binary"
                "gltf" -> "model/gltf+json"
                "mp3" -> "audio/mpeg"
                "m4a" -> "audio/mp4"
                "ogg" -> "audio/ogg"
                "wav" -> "audio/wav"
                "mp4" -> "video/mp4"
                "webm" -> "video/webm"
                "pdf" -> "application/pdf"
                "zip" -> "application/zip"
                else -> "application/octet-stream"
            }

        /**
         * A null or empty query is never signed.
         */
        internal fun isSignedQuery(query: String?): Boolean =
            !query.isNullOrEmpty() && query.split('&').any {
                // Only the parameter name is compared, case-insensitively, and the value is
                // ignored. "a=1&Token=x" and a bare "sig" both count as signed.
                it.substringBefore('=').lowercase(Locale.ROOT) in SIGNED_QUERY_PARAMS
            }
    }

    /**
     * Hosts are lowercased to match the lowercased request host. Matching is exact, so subdomains
     * are not included.
     */
    private val hostSet: Set<String> = HashSet(hosts.map { it.lowercase(Locale.ROOT) })

    private fun bodyFile(url: String) = File(dir, keyOf(url))

    private fun respond(type: String, stream: InputStream): WebResourceResponse {
        // "text/css; charset=utf-8" gives mime "text/css" and charset "utf-8". With no charset
        // parameter, the charset is null.
        val mime = type.substringBefore(';').trim().ifEmpty { "application/octet-stream" }
        val charset = Regex("charset=([^;]+)").find(type)?.groups?.get(1)?.value?.trim()
        val headers = HashMap<String, String>()
        // Allow cross-origin reads and long-lived caching of the stored asset.
        headers["Access-Control-Allow-Origin"] = "*"
        // 31,536,000 seconds is 365 days.
        headers["Cache-Control"] = "max-age=31536000"
        return WebResourceResponse(mime, charset, 200, "OK", headers, stream)
    }

    private fun serve(url: String): WebResourceResponse? {
        val file = bodyFile(url)
        if (file.isFile.not()) return null
        // A missing or unreadable type file falls back to the extension of the URL path, with the
        // query removed.
        val type = runCatching { File(dir, keyOf(url) + ".type").readText() }.getOrNull()
            ?: mimeOf(url.substringBefore('?'))
        return try {
            respond(type, FileInputStream(file))
        } catch (_: IOException) {
            null
        }
    }

    /** A response backed by a bundled asset: the bytes live once in the APK. */
    private fun serveEmbedded(url: String): WebResourceResponse? {
        val name = embeddedAsset(url) ?: return null
        val type = embeddedTypes[url] ?: mimeOf(url.substringBefore('?'))
        return try {
            respond(type, assets.open(name))
        } catch (e: IOException) {
            // Returning null lets intercept go on to the host and URL checks for the same request.
            Log.w(TAG, "Embedded CDN file unreadable: $url (${e.message})")
            null
        }
    }

    /** The APK asset path for a URL baked by "embedded", or null. */
    internal fun embeddedAsset(url: String): String? =
        embeddedKeys[url]?.let { "$ASSET_DIR/$it" }

    fun download(url: String): Boolean {
        if (bodyFile(url).isFile) return true // another request already stored it
        dir.mkdirs()
        val key = keyOf(url)
        // Per-thread temp file in the same directory, so concurrent downloads of
        // the same URL don't share one and the rename stays on one filesystem.
        val tmp = File(dir, ".$key.${Thread.currentThread().id}.tmp")
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                instanceFollowRedirects = true
                requestMethod = "GET"
            }
            // Any status other than 200 is not stored, including 206 and 304. No temp file exists
            // yet at this point.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return false
            // A blank or absent server content type falls back to the URL's extension.
            val type = connection.contentType
                ?.takeUnless { it.isBlank() }
                ?: mimeOf(url.substringBefore('?'))
            connection.inputStream.use { input ->
                FileOutputStream(tmp).use { output ->
                    val buffer = ByteArray(32 * 1024)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The cap is checked before writing, so the temp file never exceeds
                        // 41,943,040 bytes (40 MiB). Exceeding it fails the download and deletes
                        // the temp file.
                        if (total > MAX_FILE_BYTES) throw IOException("too large")
                        output.write(buffer, 0, read)
                    }
                    output.fd.sync() // durable before any rename below
                }
            }
            // The type file is written before the body is renamed into place, so a visible body
            // normally already has its type. When it doesn't, serve falls back to the extension.
            File(dir, "$key.type").writeText(type)
            val finalFile = File(dir, key)
            // A successful rename leaves nothing to delete. If the rename fails but the body file
            // already exists, a parallel download of the same URL won, so this one still reports
            // success.
            if (tmp.renameTo(finalFile) || finalFile.isFile) {
                tmp.delete() // rename failed but another download already stored the file
                true
            } else throw IOException("rename failed")
        } catch (e: Exception) {
            Log.w(TAG, "CDN download failed: $url (${e.message})")
            tmp.delete()
            false
        } finally {
            connection?.disconnect()
        }
    }

    /** The eligible, allowlisted https request handled from cache, or null. */
    fun intercept(request: WebResourceRequest): WebResourceResponse? {
        if (request.method.equals("GET", ignoreCase = true).not()) return null
        val uri: Uri = request.url ?: return null
        if (uri.scheme?.equals("https", ignoreCase = true) != true) return null
        val url = uri.toString()
        // Embedded assets are served even when signed/ranged/off-host: their
        // bytes are bundled, no network request happens at all.
        serveEmbedded(url)?.let { return it }
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        // The request is handled if its host is listed or its full URL string exactly equals a
        // listed URL.
        if (hostSet.contains(host).not() && url !in urls) return null
        if (isSignedQuery(uri.encodedQuery)) return null // expiring URL: uncacheable
        // The header name is matched case-insensitively, whatever its value.
        if (request.requestHeaders?.keys?.any { it.equals("Range", ignoreCase = true) } == true) {
            return null // partial-content requests are left to the network
        }
        // The download runs on the calling thread and blocks until it finishes or times out. On
        // failure, null lets the request go to the network.
        return if (bodyFile(url).isFile || download(url)) serve(url) else null
    }

    /** Allowlisted URLs that are neither embedded nor stored on disk yet. */
    fun missing(): List<String> = urls.filterNot { it in embeddedKeys || bodyFile(it).isFile }
}
