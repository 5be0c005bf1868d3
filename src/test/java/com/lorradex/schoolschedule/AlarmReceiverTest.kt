package com.lorradex.schoolschedule

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** Scheduled reminders: armed with AlarmManager, kept in AlarmStore, shown when due, restored after a reboot. */
@RunWith(RobolectricTestRunner::class)
class AlarmReceiverTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val shown get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
    private val hour = 3_600_000L

    /** The system's part when an alarm is due: its broadcast reaches the receiver. */
    private fun fire(alarm: ShadowAlarmManager.ScheduledAlarm) = AlarmReceiver().onReceive(context, shadowOf(alarm.operation).savedIntent)

    private fun stored() = AlarmStore.all(context).associate { it.id to it.triggerAt }

    @Test
    fun dueReminderIsShownOnceAndForgotten() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val at = System.currentTimeMillis() + 60_000
        val outcome = AlarmReceiver.scheduleAlarm(context, "maths", "Maths", "Room 4", at)
        assertEquals(AlarmReceiver.Companion.ScheduleOutcome(success = true, exact = true), outcome)
        assertEquals("", outcome.warning)
        assertEquals(mapOf("maths" to at), stored())
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(at, alarm.triggerAtTime)

        fire(alarm)
        val note = shown.single()
        assertEquals("Maths Room 4", "${note.extras.getString(Notification.EXTRA_TITLE)} ${note.extras.getString(Notification.EXTRA_TEXT)}")
        assertTrue(stored().isEmpty())
    }

    @Test
    fun repeatingReminderIsArmedAgainFromWhenItFired() {
        AlarmReceiver.scheduleAlarm(context, "week", "Timetable", "", System.currentTimeMillis() + hour, 7 * 24 * hour)
        val first = alarms.peekNextScheduledAlarm()!!
        val firedFrom = System.currentTimeMillis()
        fire(first)
        val next = stored().getValue("week")
        assertTrue(next - firedFrom in 7 * 24 * hour..7 * 24 * hour + 5_000)
        assertEquals(next, alarms.scheduledAlarms.single().triggerAtTime)
        // Without POST_NOTIFICATIONS nothing is shown, yet the reminder stays armed.
        assertTrue(shown.isEmpty())
    }

    @Test
    fun rebootRestoresWhatIsStillDue() {
        val now = System.currentTimeMillis()
        AlarmStore.save(context, "later", "Later", "", now + hour, 0)
        AlarmStore.save(context, "missed", "Missed", "", now - hour, 0)
        AlarmStore.save(context, "hourly", "Hourly", "", now - 90 * 60_000L, hour)
        BootReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        // A missed one-shot is dropped; a missed repeat moves to its next cycle, skipping the ones missed.
        val expected = mapOf("later" to now + hour, "hourly" to now + 30 * 60_000L)
        assertEquals(expected, stored())
        assertEquals(expected.values.sorted(), alarms.scheduledAlarms.map { it.triggerAtTime }.sorted())

        // The app's restore broadcast re-arms the same way (the same ids replace their alarms) and shows nothing.
        AlarmReceiver().onReceive(context, Intent(AlarmReceiver.ACTION_RESTORE))
        assertEquals(2, alarms.scheduledAlarms.size)
        assertTrue(shown.isEmpty())
    }

    @Test
    fun withoutExactAlarmsTheReminderIsInexactAndCanBeCancelled() {
        val h = AppHarness().loadPage()
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertFalse(h.call { canScheduleExactAlarms() })
        val outcome = AlarmReceiver.scheduleAlarm(context, "soon", "Soon", "", System.currentTimeMillis() + 1_000)
        assertEquals(listOf(true, false, "inexact_alarm"), listOf(outcome.success, outcome.exact, outcome.warning))
        assertEquals(1, alarms.scheduledAlarms.size)
        AlarmReceiver.cancelAlarm(context, "soon")
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertTrue(stored().isEmpty())
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertTrue(h.call { canScheduleExactAlarms() })
    }
}
