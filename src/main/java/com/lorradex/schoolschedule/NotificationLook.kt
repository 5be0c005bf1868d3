/*
 * Gives notifications a small icon and a tap action: the icon is a bitmap decoded from base64 in
 * the shell config's webViewSettings.notificationIcon, loaded once and cached, with the system
 * info icon as fallback, and tapping opens the app's launch activity.
 */
package com.lorradex.schoolschedule

import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import androidx.core.graphics.drawable.IconCompat

import androidx.core.app.NotificationCompat

import org.json.JSONObject

/**
 * Applies the configured custom notification small icon and an "open the app" tap intent
 * to a notification builder.
 */
object NotificationLook {
  @Volatile
  private var customIcon: Bitmap? = null

  /**
   * Set after the first attempt even when it fails, so a bad or missing icon is not retried.
   */
  @Volatile
  private var loaded = false

  private fun icon(context: Context): Bitmap? {
    if (!loaded) {
      // Any failure, from reading the config to bad base64, leaves the icon null.
      customIcon = try {
        val config = JSONObject(readShellConfigJson(context))
        val web = config.optJSONObject("webViewSettings")
        val encoded = web?.optString("notificationIcon") ?: ""
        if (encoded.isEmpty()) null
        else Base64.decode(encoded, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
      } catch (error: Exception) {
        null
      }
      loaded = true
    }
    return customIcon
  }

  private fun openAppIntent(context: Context): PendingIntent? {
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
    launch.addFlags(
      android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
        android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP or
        android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
    )
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
    return PendingIntent.getActivity(
      context,
      0,
      launch,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }

  fun apply(builder: NotificationCompat.Builder, context: Context): NotificationCompat.Builder {
    val bitmap = icon(context)
    if (bitmap != null) {
      builder.setSmallIcon(IconCompat.createWithBitmap(bitmap))
    } else {
      builder.setSmallIcon(android.R.drawable.ic_dialog_info)
    }
    // With no launch intent the notification gets no tap action.
    openAppIntent(context)?.let { builder.setContentIntent(it) }
    return builder
  }
}
