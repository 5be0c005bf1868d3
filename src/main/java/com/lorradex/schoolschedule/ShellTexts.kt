package com.lorradex.schoolschedule

import android.content.Context
import android.util.Log
import org.json.JSONObject
import pdf.viewer.ShellTextStore

/**
 * Loads texts from the shell config into the shared text store. Custom `texts` apply only
 * to Pro builds; automatically extracted texts always apply.
 */
internal object ShellTexts {
  private const val MAX_LENGTH = 500
  /**
   * This is double-checked locking. loaded is set even after a failure, so a broken config is
   * never read again.
   */
  @Volatile private var loaded = false

  fun ensure(context: Context) {
    if (loaded) return
    synchronized(this) {
      if (loaded) return
      try {
        val config = JSONObject(readShellConfigJson(context.applicationContext ?: context))
        // Custom texts are only read when isPro is true. Non-Pro builds get only autoTexts.
        val custom = if (config.optBoolean("isPro", false)) {
          parse(config.optJSONObject("texts"))
        } else {
          emptyMap()
        }
        val overrides = merge(parse(config.optJSONObject("autoTexts")), custom)
        // An empty result leaves the store's existing texts untouched.
        if (overrides.isNotEmpty()) ShellTextStore.texts = overrides
      } catch (error: Exception) {
        Log.w("ShellTexts", "Custom texts unavailable", error)
      }
      loaded = true
    }
  }

  /**
   * Overlays custom text over automatically extracted text. Keys of the custom `*` map are
   * removed from every scanned scope before that scope's custom values are applied.
   */
  internal fun merge(
    auto: Map<String, Map<String, String>>,
    custom: Map<String, Map<String, String>>
  ): Map<String, Map<String, String>> {
    // With no scanned texts, custom is returned as it is, including its `*` scope.
    if (auto.isEmpty()) return custom
    val unedited = custom["*"].orEmpty()
    val merged = HashMap<String, Map<String, String>>()
    for ((scope, scanned) in auto) {
      // The scanned `*` scope is dropped. A custom `*` scope is still kept by the final loop.
      if (scope == "*") continue
      val scopeMap = HashMap(scanned)
      // For example, with auto {a: {k: x, m: y}} and custom {"*": {k: z}}, scope a keeps only m.
      for (stale in unedited.keys) scopeMap.remove(stale)
      custom[scope]?.let(scopeMap::putAll)
      if (scopeMap.isNotEmpty()) merged[scope] = scopeMap
    }
    // Custom scopes that the scan does not contain are kept unchanged.
    for ((scope, strings) in custom) if (scope !in merged) merged[scope] = strings
    return merged
  }

  fun text(context: Context, resourceId: Int, vararg args: Any): String {
    ensure(context)
    return ShellTextStore.text(context, resourceId, *args)
  }

  private fun parse(json: JSONObject?): Map<String, Map<String, String>> {
    if (json == null) return emptyMap()
    val result = HashMap<String, Map<String, String>>()
    val scopes = json.keys()
    while (scopes.hasNext()) {
      val scope = scopes.next()
      val values = json.optJSONObject(scope) ?: continue
      val mapped = HashMap<String, String>()
      val keys = values.keys()
      while (keys.hasNext()) {
        val key = keys.next()
        val value = values.optString(key, "")
        // Empty values are skipped. Others are cut to MAX_LENGTH characters.
        if (value.isNotEmpty()) mapped[key] = value.take(MAX_LENGTH)
      }
      if (mapped.isNotEmpty()) result[scope] = mapped
    }
    return result
  }
}
