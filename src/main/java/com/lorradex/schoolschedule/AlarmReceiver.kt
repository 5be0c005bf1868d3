package com.lorradex.schoolschedule

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

class AlarmReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "AlarmReceiver"
        private const val EXTRA_ID = "id"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_MESSAGE = "message"
        private const val EXTRA_REPEAT_INTERVAL_MS = "repeatIntervalMs"
        private const val CHANNEL_ID = "lorradex_scheduled_channel"

        /** Broadcast action that re-arms all stored alarms. */
        const val ACTION_RESTORE = "com.lorradex.template.RESTORE_ALARMS"

        /** Result of arming an alarm. `exact` tells whether an exact alarm was set or
         * the call fell back to an inexact one. */
        data class ScheduleOutcome(val success: Boolean, val exact: Boolean) {
            /**
             * Empty only when an exact alarm was set.
             */
            val warning: String
                get() = when {
                    !success -> "alarm_failed"
                    !exact -> "inexact_alarm"
                    else -> ""
                }
        }

        fun canScheduleExactAlarms(context: Context): Boolean {
            val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Before Android 12 there is no exact-alarm permission to check. A failing check
            // counts as not allowed.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    manager.canScheduleExactAlarms()
                } catch (e: Exception) {
                    false
                }
            } else {
                true
            }
        }

        fun scheduleAlarm(
            context: Context,
            id: String,
            title: String,
            message: String,
            timestamp: Long,
            repeatIntervalMs: Long = 0L
        ): ScheduleOutcome {
            // Persist first: the record survives a reboot even if the arm fails now,
            // and rescheduleAll() re-arms (and if needed corrects) it afterwards.
            AlarmStore.save(context, id, title, message, timestamp, repeatIntervalMs)
            return armAlarm(context, id, title, message, timestamp, repeatIntervalMs)
        }

        // Arms the alarm without touching the store; falls back to an inexact alarm
        // when exact alarms are not allowed.
        private fun armAlarm(
            context: Context,
            id: String,
            title: String,
            message: String,
            timestamp: Long,
            repeatIntervalMs: Long
        ): ScheduleOutcome {
            try {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val intent = Intent(context, AlarmReceiver::class.java).apply {
                    putExtra(EXTRA_ID, id)
                    putExtra(EXTRA_TITLE, title)
                    putExtra(EXTRA_MESSAGE, message)
                    putExtra(EXTRA_REPEAT_INTERVAL_MS, repeatIntervalMs)
                }
                // The request code is id.hashCode() and FLAG_UPDATE_CURRENT is set, so arming the
                // same id again replaces the earlier alarm and its extras.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    id.hashCode(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || canScheduleExactAlarms(context)) {
                    // The permission can be revoked between the check and this call. A
                    // SecurityException falls through to the inexact alarm below.
                    try {
                        alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            timestamp,
                            pendingIntent
                        )
                        return ScheduleOutcome(success = true, exact = true)
                    } catch (e: SecurityException) {
                    }
                }

                // Inexact: the system may deliver this later than timestamp.
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    timestamp,
                    pendingIntent
                )
                return ScheduleOutcome(success = true, exact = false)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to schedule alarm", e)
                // The stored record is kept, so a later rescheduleAll() retries it.
                return ScheduleOutcome(success = false, exact = false)
            }
        }

        /** Re-arms every stored reminder. `AlarmManager` drops all alarms when the
         * device reboots; the store is the only surviving record. */
        fun rescheduleAll(context: Context) {
            val now = System.currentTimeMillis()
            // AlarmStore already skips unparseable records at load.
            AlarmStore.all(context).forEach { rec ->
                val next = nextTriggerAt(rec.triggerAt, rec.repeatIntervalMs, now)
                if (next == null) {
                    AlarmStore.remove(context, rec.id)
                    return@forEach
                }
                if (next != rec.triggerAt) {
                    // Persist the advanced time first so a crash mid-arm cannot re-fire
                    // an already-shown recurring reminder.
                    AlarmStore.save(context, rec.id, rec.title, rec.message, next, rec.repeatIntervalMs)
                }
                // The outcome is ignored here. A failed arm leaves the record stored for the next
                // restore.
                armAlarm(context, rec.id, rec.title, rec.message, next, rec.repeatIntervalMs)
            }
        }

        /** Next time worth arming for a stored reminder, or null when it has fully run.
         * Recurring reminders whose time has passed advance to the next future cycle
         * instead of replaying the missed occurrences. Pure function. */
        internal fun nextTriggerAt(triggerAt: Long, repeatIntervalMs: Long, now: Long): Long? {
            if (repeatIntervalMs > 0L) {
                // Strictly later than now: a trigger equal to now advances one full interval.
                if (triggerAt > now) return triggerAt
                // First cycle that lands in the future; occurrences missed in between
                // are skipped.
                val cyclesMissed = (now - triggerAt) / repeatIntervalMs + 1
                return triggerAt + cyclesMissed * repeatIntervalMs
            }
            // One-shot alarm in the past: dropped rather than fired late.
            return if (triggerAt > now) triggerAt else null
        }

        fun cancelAlarm(context: Context, id: String) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Extras are left out: PendingIntent matching ignores extras, so the same class and
            // request code find the armed intent.
            val intent = Intent(context, AlarmReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                id.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            alarmManager.cancel(pendingIntent)
            // Also invalidates the PendingIntent itself, not only the alarm registration.
            pendingIntent.cancel()
            // Removing the record makes the cancellation survive process death too and
            // keeps rescheduleAll() from re-arming it.
            AlarmStore.remove(context, id)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A rebooted device must re-arm every reminder from the store: AlarmManager drops
        // all registrations on shutdown.
        if (Intent.ACTION_BOOT_COMPLETED == intent.action ||
            Intent.ACTION_MY_PACKAGE_REPLACED == intent.action ||
            ACTION_RESTORE == intent.action
        ) {
            rescheduleAll(context)
            // Restore broadcasts carry no reminder extras and must not fall through to the
            // notification path.
            return
        }

        // Without an id the broadcast is not one of ours, so it is ignored.
        val id = intent.getStringExtra(EXTRA_ID) ?: return
        val title = intent.getStringExtra(EXTRA_TITLE) ?: ""
        val message = intent.getStringExtra(EXTRA_MESSAGE) ?: ""
        val repeatIntervalMs = intent.getLongExtra(EXTRA_REPEAT_INTERVAL_MS, 0L)

        showNotification(context, id, title, message)

        if (repeatIntervalMs > 0L) {
            // The next occurrence counts from the moment this one fired, not from the stored
            // trigger time.
            val nextTrigger = System.currentTimeMillis() + repeatIntervalMs
            AlarmStore.save(context, id, title, message, nextTrigger, repeatIntervalMs)
            scheduleAlarm(context, id, title, message, nextTrigger, repeatIntervalMs)
        } else {
            // A one-shot reminder that has fired leaves no record behind, so it is not restored
            // after reboot.
            AlarmStore.remove(context, id)
        }
    }

    private fun showNotification(context: Context, id: String, title: String, message: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Only the notification is dropped here: onReceive still re-arms or removes the
            // reminder afterwards.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "Notification '$id' dropped: POST_NOTIFICATIONS not granted")
                return
            }
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                ShellTexts.text(context, R.string.scheduled_notification_channel),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            // Creating a channel that already exists does not create a second one, so this runs on
            // every notification.
            manager.createNotificationChannel(channel)
        }

        val notification = NotificationLook.apply(NotificationCompat.Builder(context, CHANNEL_ID), context)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()

        // The notification id is the reminder id's hash, so a repeat of the same reminder replaces
        // its previous notification.
        manager.notify(id.hashCode(), notification)
    }
}
