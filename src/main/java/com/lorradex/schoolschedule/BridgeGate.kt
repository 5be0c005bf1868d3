/*
 * Decides whether a call into the AndroidAPI JavaScript bridge may run. Native callers and an
 * unenforced gate always pass. Until onDocumentStartScriptInstalled is called, a call passes only
 * when the last main-frame URL given to onMainFrameUrl matches the origins. After that call, a
 * call passes only on the thread that entered with the right token within 30 seconds;
 * documentStartScript's proxy makes that entry by wrapping each bridge method in enter(token) and
 * exit(). Once scoped mode is on, nothing here turns it off.
 */
package com.lorradex.schoolschedule

import android.util.Log
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

class BridgeGate(
    private val origins: TrustedOrigins,
    private val isNativeCaller: () -> Boolean,
    val enforced: Boolean = true,
    private val token: String = newToken(),
) {
    /**
     * Last URL from onMainFrameUrl; allows reads it only while scriptScoped is false.
     */
    @Volatile
    private var mainFrameUrl: String? = null

    /**
     * Thread that last entered with a valid token; it is null after exit or after an enter with a
     * wrong token.
     */
    @Volatile
    private var openThread: Thread? = null

    @Volatile
    private var openedAtNanos: Long = 0L

    @Volatile
    var scriptScoped: Boolean = false
        private set

    /**
     * Method names already logged as blocked, so each name is warned about at most once per gate.
     */
    private val loggedDenials = ConcurrentHashMap.newKeySet<String>()

    fun onMainFrameUrl(url: String?) {
        mainFrameUrl = url
    }

    fun onDocumentStartScriptInstalled() {
        scriptScoped = true
    }

    fun allows(method: String): Boolean {
        if (!enforced || isNativeCaller()) {
            return true
        }
        val trusted = when {
            scriptScoped -> {
                // 30_000_000_000 ns is 30 seconds, so a call made 31 s after enter fails even on
                // the entering thread.
                openThread === Thread.currentThread() &&
                    System.nanoTime() - openedAtNanos < OPEN_WINDOW_NANOS
            }
            else -> origins.matches(mainFrameUrl)
        }
        // add returns false for a name already in the set, so only the first denial per method is
        // logged. A RuntimeException from Log is swallowed and the denial still stands.
        if (!trusted && loggedDenials.add(method)) {
            try {
                Log.w(TAG, "AndroidAPI.$method blocked: caller is not the app's own origin")
            } catch (e: RuntimeException) {
            }
        }
        return trusted
    }

    // Opens the call window for the current thread only when the token matches.
    fun enter(token: String?) {
        // MessageDigest.isEqual compares the whole byte arrays. A null or wrong token sets
        // openThread to null, which also closes any window left open by an earlier enter.
        val valid = token != null &&
            MessageDigest.isEqual(token.toByteArray(), this.token.toByteArray())
        openedAtNanos = System.nanoTime()
        openThread = if (valid) Thread.currentThread() else null
    }

    /**
     * The proxy calls this from a finally block, so the window closes even when the wrapped method
     * throws.
     */
    fun exit() {
        openThread = null
    }

    val documentStartRules: Set<String>
        get() = origins.documentStartRules()

    /**
     * With enforcement off every URL counts as a match; otherwise origins.matches decides.
     */
    fun isTrustedPage(url: String?): Boolean = !enforced || origins.matches(url)

    /**
     * Embeds the token and wraps every function property of window.AndroidAPI in enter/exit calls,
     * caching one wrapper per name. It hides the enter and exit methods from page code and sets a
     * non-writable __lorraDexBridgeGate flag so a second run returns early. If plain assignment to
     * window.AndroidAPI does not stick, it falls back to defineProperty.
     */
    val documentStartScript: String
        get() = """
            (function() {
                if (window.__lorraDexBridgeGate) return;
                var raw = window.AndroidAPI;
                if (!raw || typeof raw.lorraDexGateEnter !== 'function') return;
                var token = '$token';
                var wrapped = {};
                var api = new Proxy(raw, {
                    get: function(target, name) {
                        if (name === 'lorraDexGateEnter' || name === 'lorraDexGateExit') return undefined;
                        var value = target[name];
                        if (typeof name !== 'string' || typeof value !== 'function') return value;
                        if (!wrapped[name]) {
                            wrapped[name] = function() {
                                target.lorraDexGateEnter(token);
                                try { return value.apply(target, arguments); }
                                finally { target.lorraDexGateExit(); }
                            };
                        }
                        return wrapped[name];
                    }
                });
                window.AndroidAPI = api;
                if (window.AndroidAPI !== api) {
                    try {
                        Object.defineProperty(window, 'AndroidAPI', { value: api, writable: true, configurable: true });
                    } catch (_) {}
                }
                Object.defineProperty(window, '__lorraDexBridgeGate', { value: true });
            })();
        """.trimIndent()

    companion object {
        // Bridge method names the script calls around each wrapped call; the proxy returns
        // undefined for both.
        const val ENTER = "lorraDexGateEnter"
        const val EXIT = "lorraDexGateExit"
        private const val TAG = "BridgeGate"
        private const val OPEN_WINDOW_NANOS = 30_000_000_000L

        @Suppress("UNCHECKED_CAST")
        private fun newToken(): String {
            // 24 bytes from SecureRandom, each mapped through the cast ValueConverter and joined
            // with no separator.
            val bytes = ByteArray(24)
            SecureRandom().nextBytes(bytes)
            return bytes.joinToString("", transform = ValueConverter(1) as (Byte) -> CharSequence)
        }

        fun formatHexByte(byte: Byte): String = "%02x".format(byte)
    }
}
