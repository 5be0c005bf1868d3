/*
 * Maps each special-access kind string to its minimum API level, its manifest permission, a live
 * grant check and the system settings intent where the user can change it. KINDS lists every kind
 * that each lookup handles. isGranted uses minSdk to treat kinds absent on the device as granted,
 * and settingsIntent gives the page to open when a kind is not granted. Every lookup has an else
 * branch, so an unknown string yields 0, null, false or null instead of throwing.
 */
package com.lorradex.schoolschedule

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.os.Process
import android.provider.Settings

// The "special access" kinds granted from a system settings page rather
// than an in-app permission dialog (exact alarms, draw-over, write-settings,
// usage access, all-files, install-packages, battery & notification-policy
// exemptions, full-screen intent).
object SpecialAccess {
    const val EXACT_ALARM = "exact_alarm"
    const val OVERLAY = "overlay"
    const val WRITE_SETTINGS = "write_settings"
    const val USAGE_ACCESS = "usage_access"
    const val ALL_FILES = "all_files"
    const val INSTALL_PACKAGES = "install_packages"
    const val BATTERY_OPTIMIZATION = "battery_optimization"
    const val NOTIFICATION_POLICY = "notification_policy"
    const val FULL_SCREEN_INTENT = "full_screen_intent"

    /**
     * Holds all nine kinds, the same set every when below handles; a new kind must be added here
     * and to each lookup.
     */
    val KINDS = listOf(
        EXACT_ALARM,
        OVERLAY,
        WRITE_SETTINGS,
        USAGE_ACCESS,
        ALL_FILES,
        INSTALL_PACKAGES,
        BATTERY_OPTIMIZATION,
        NOTIFICATION_POLICY,
        FULL_SCREEN_INTENT
    )

    // Kinds added after a device's API level do not exist there.
    fun minSdk(kind: String): Int = when (kind) {
        EXACT_ALARM -> Build.VERSION_CODES.S
        // On API 22, overlay needs 23, so isGranted returns true without calling canDrawOverlays.
        OVERLAY, WRITE_SETTINGS, BATTERY_OPTIMIZATION, NOTIFICATION_POLICY -> Build.VERSION_CODES.M
        USAGE_ACCESS -> Build.VERSION_CODES.LOLLIPOP
        INSTALL_PACKAGES -> Build.VERSION_CODES.O
        ALL_FILES -> Build.VERSION_CODES.R
        FULL_SCREEN_INTENT -> Build.VERSION_CODES.UPSIDE_DOWN_CAKE
        else -> 0
    }

    /**
     * Manifest permission each kind relies on; unknown kinds give null.
     */
    fun permissionFor(kind: String): String? = when (kind) {
        WRITE_SETTINGS -> "android.permission.WRITE_SETTINGS"
        INSTALL_PACKAGES -> "android.permission.REQUEST_INSTALL_PACKAGES"
        OVERLAY -> "android.permission.SYSTEM_ALERT_WINDOW"
        USAGE_ACCESS -> "android.permission.PACKAGE_USAGE_STATS"
        ALL_FILES -> "android.permission.MANAGE_EXTERNAL_STORAGE"
        EXACT_ALARM -> "android.permission.SCHEDULE_EXACT_ALARM"
        BATTERY_OPTIMIZATION -> "android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"
        NOTIFICATION_POLICY -> "android.permission.ACCESS_NOTIFICATION_POLICY"
        FULL_SCREEN_INTENT -> "android.permission.USE_FULL_SCREEN_INTENT"
        else -> null
    }

    /**
     * Reads the app op for this app's own uid and package; any mode other than allowed, including
     * the default mode, counts as not granted.
     */
    private fun appOpAllowed(context: Context, op: String): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        @Suppress("DEPRECATION")
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOps.unsafeCheckOpNoThrow(op, Process.myUid(), context.packageName)
        } else {
            appOps.checkOpNoThrow(op, Process.myUid(), context.packageName)
        }
        return mode == AppOpsManager.MODE_ALLOWED
    }

    /**
     * Each branch calls an API present only from that kind's minSdk, which the early return
     * guarantees, so the lint NewApi warning is suppressed.
     */
    @SuppressLint("NewApi")
    fun isGranted(context: Context, kind: String): Boolean {
        // A kind newer than the device's API level does not exist there and counts as granted.
        // Unknown kinds get 0 from minSdk, so they are never skipped here and end as false below.
        if (Build.VERSION.SDK_INT < minSdk(kind)) return true
        return try {
            when (kind) {
                EXACT_ALARM ->
                    (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
                        .canScheduleExactAlarms()
                OVERLAY -> Settings.canDrawOverlays(context)
                WRITE_SETTINGS -> Settings.System.canWrite(context)
                USAGE_ACCESS ->
                    appOpAllowed(context, "android:get_usage_stats")
                ALL_FILES ->
                    Environment.isExternalStorageManager()
                INSTALL_PACKAGES ->
                    context.packageManager.canRequestPackageInstalls()
                BATTERY_OPTIMIZATION ->
                    (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
                        .isIgnoringBatteryOptimizations(context.packageName)
                NOTIFICATION_POLICY ->
                    (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                        .isNotificationPolicyAccessGranted
                FULL_SCREEN_INTENT ->
                    (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                        .canUseFullScreenIntent()
                else -> false
            }
        } catch (e: Exception) {
            // A probe failing is never a grant.
            false
        }
    }

    /**
     * InlinedApi is suppressed because the action constants are strings inlined at compile time,
     * so building the intent does not touch newer classes on older devices.
     */
    @SuppressLint("InlinedApi")
    fun settingsIntent(context: Context, kind: String): Intent? {
        // The else branch returns null from the whole function, so an unknown kind never builds an
        // intent.
        val action = when (kind) {
            EXACT_ALARM -> Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
            OVERLAY -> Settings.ACTION_MANAGE_OVERLAY_PERMISSION
            WRITE_SETTINGS -> Settings.ACTION_MANAGE_WRITE_SETTINGS
            USAGE_ACCESS -> Settings.ACTION_USAGE_ACCESS_SETTINGS
            ALL_FILES -> Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
            INSTALL_PACKAGES -> Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES
            BATTERY_OPTIMIZATION -> Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
            NOTIFICATION_POLICY -> Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS
            FULL_SCREEN_INTENT -> Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT
            else -> return null
        }
        // All kinds but usage access, battery optimization and notification
        // policy open the page for this package.
        val scoped = kind != USAGE_ACCESS && kind != BATTERY_OPTIMIZATION &&
            kind != NOTIFICATION_POLICY
        // Scoped intents carry data "package:" followed by this app's package name, which points
        // the settings page at this app.
        return Intent(action).apply {
            if (scoped) data = Uri.fromParts("package", context.packageName, null)
        }
    }
}
