package com.lorradex.schoolschedule

import android.content.Context

/** Reads the shell config JSON, preferring the encrypted runtime cache over the plain config.json. */
fun readShellConfigJson(context: Context): String {
    // If runtime.cache is missing or cannot be decrypted, plain config.json is read; an error
    // there reaches the caller.
    return try {
        context.assets.open("www/runtime.cache").use { stream ->
            String(ConfigCrypto.decryptConfig(stream), Charsets.UTF_8)
        }
    } catch (_: Exception) {
        context.assets.open("www/config.json").bufferedReader().use { it.readText() }
    }
}
