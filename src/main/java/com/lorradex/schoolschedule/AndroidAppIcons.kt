package com.lorradex.schoolschedule

import android.content.Context

/**
 * Small icons for notifications built without NotificationLook.
 */
object AndroidAppIcons {
    // The app's own icon, or the platform's info icon when the app declares none.
    fun requireNotificationIcon(context: Context): Int =
        context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_dialog_info
}
