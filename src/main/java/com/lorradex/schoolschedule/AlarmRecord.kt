/*
 * One persisted reminder; repeatIntervalMs above zero makes it recurring.
 */
package com.lorradex.schoolschedule

internal data class AlarmRecord(
    val id: String,
    val title: String,
    val message: String,
    val triggerAt: Long,
    val repeatIntervalMs: Long
)
