/*
 * Rate-limits an action: take() succeeds only if minIntervalMs has passed since the last success
 * and fewer than maxPerDay successes fall on the current date. Its counters live in the prefsName
 * preferences and change only on success.
 */
package com.lorradex.schoolschedule

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class ActionQuota(
    private val prefsName: String,
    private val minIntervalMs: Long,
    private val maxPerDay: Int
) {
    fun take(context: Context): Boolean {
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val today = SimpleDateFormat(DAY_KEY_FORMAT, Locale.US).format(Date(now))
        val count = if (prefs.getString("day", null) == today) {
            prefs.getInt("count", 0)
        } else {
            0
        }
        val last = prefs.getLong("last", 0L)
        // A last time of 0 or a clock set backwards gives a difference outside 0 until
        // minIntervalMs, so the call is not blocked.
        if (now - last in 0 until minIntervalMs) return false
        if (count >= maxPerDay) return false
        prefs.edit()
            .putString("day", today)
            .putInt("count", count + 1)
            .putLong("last", now)
            .apply()
        return true
    }

    private companion object {
        const val DAY_KEY_FORMAT = "yyyyMMdd"
    }
}
