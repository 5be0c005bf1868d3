package com.lorradex.schoolschedule

import android.content.Context
import android.util.Log
import org.json.JSONObject

/**
 * Durable mirror of the alarms registered with the system.
 *
 * AlarmManager drops every registration on reboot; with this store the boot/update
 * receiver can re-arm all reminders (scheduleAlarm is idempotent per id —
 * PendingIntent.FLAG_UPDATE_CURRENT).
 *
 * Keys are the alarm ids. AlarmReceiver reads repeats straight from the PendingIntent
 * extras at fire time, not from here.
 */
internal object AlarmStore {
    private const val PREFS = "lorradex_alarms"

    fun save(context: Context, id: String, title: String, message: String, triggerAt: Long, repeatIntervalMs: Long) {
        try {
            val json = JSONObject().apply {
                put("title", title)
                put("message", message)
                put("triggerAt", triggerAt)
                // Stored under "repeat". all() reads back the same key.
                put("repeat", repeatIntervalMs)
            }
            // apply() writes asynchronously. Failures here are only logged and the caller is not
            // told.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(id, json.toString()).apply()
        } catch (e: Exception) {
            Log.e("AlarmStore", "save failed: ${e.message}")
        }
    }

    fun remove(context: Context, id: String) {
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(id).apply()
        } catch (e: Exception) {
            Log.e("AlarmStore", "remove failed: ${e.message}")
        }
    }

    // One corrupt record must not wipe every other reminder: parse failures are skipped
    // per entry, not swallowed at the whole-load level.
    fun all(context: Context): List<AlarmRecord> {
        return try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).all.entries.mapNotNull { (id, raw) ->
                try {
                    // A non-string value throws and is skipped with the other corrupt entries.
                    val json = JSONObject(raw as String)
                    AlarmRecord(
                        id = id,
                        title = json.optString("title"),
                        message = json.optString("message"),
                        triggerAt = json.optLong("triggerAt"),
                        repeatIntervalMs = json.optLong("repeat")
                    )
                } catch (e: Exception) {
                    Log.w("AlarmStore", "skipping corrupt record '$id': ${e.message}")
                    null
                }
            }
        } catch (e: Exception) {
            // A failure reading the whole file yields an empty list, so nothing is re-armed.
            Log.e("AlarmStore", "kayitli hatirlatmalar okunamadi: ${e.message}")
            emptyList()
        }
    }
}
