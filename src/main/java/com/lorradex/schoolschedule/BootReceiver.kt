/*
 * Calls AlarmReceiver.rescheduleAll with the context for any broadcast it receives, whatever the
 * intent's action.
 */
package com.lorradex.schoolschedule

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AlarmReceiver.rescheduleAll(context)
    }
}
