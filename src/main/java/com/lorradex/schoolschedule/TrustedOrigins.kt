package com.lorradex.schoolschedule

import android.net.Uri

/** The origins (scheme, host, port) whose pages may call the bridge. Blank or unparseable URLs are skipped. */
class TrustedOrigins(urls: Collection<String>) {
    private val origins: Set<String> = urls.mapNotNull(::originOf).toSet()

    fun matches(url: String?): Boolean = originOf(url)?.let { it in origins } ?: false

    /** The same origins as document-start rules, `scheme://host[:port]`. */
    fun documentStartRules(): Set<String> = origins

    companion object {
        /** `scheme://host[:port]`, lower-cased, default ports dropped; null for non-network URLs. */
        fun originOf(url: String?): String? {
            if (url.isNullOrBlank()) return null
            val uri = Uri.parse(url.trim())
            val scheme = uri.scheme?.lowercase() ?: return null
            if (scheme != "http" && scheme != "https") return null
            val host = uri.host?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
            val port = uri.port.takeUnless { it == -1 || (scheme == "https" && it == 443) || (scheme == "http" && it == 80) }
            return if (port == null) "$scheme://$host" else "$scheme://$host:$port"
        }
    }
}
