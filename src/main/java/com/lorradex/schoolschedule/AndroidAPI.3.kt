package com.lorradex.schoolschedule

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.util.Base64
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider

import java.io.File
import java.io.IOException
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class AndroidAPI(
    private val activity: WebViewActivity,
    private val mainHandler: Handler
) {
    private var audioRecordingFile: File? = null
    private var mediaRecorder: MediaRecorder? = null

    // Kind and callback id of the special-access screen that is currently open.
    private var pendingSpecialAccess: Pair<String, String>? = null
    @Volatile private var lastAppFileErrorCode: String? = null

    private val notificationManager: NotificationManager by lazy {
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    private val sensorManager: SensorManager by lazy {
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }

    private fun runOnUiThread(action: () -> Unit) {
        mainHandler.post { action() }
    }

    private fun launchAppSettings() {
        try {
            val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
            intent.data = Uri.fromParts("package", context.packageName, null)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            emit("appSettingsResult", JSONObject().apply {
                put("screen", "app")
                put("success", true)
                put("error", "")
            })
        } catch (e: Exception) {
            emit("appSettingsResult", JSONObject().apply {
                put("screen", "app")
                put("success", false)
                put("error", e.message ?: "settings_unavailable")
            })
        }
    }

    private fun launchExactAlarmSettings() {
        try {
            val intent: Intent
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                intent = Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM")
                intent.data = Uri.fromParts("package", context.packageName, null)
            } else {
                intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                intent.data = Uri.fromParts("package", context.packageName, null)
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            emit("appSettingsResult", JSONObject().apply {
                put("screen", "exact_alarm")
                put("success", true)
                put("error", "")
            })
        } catch (e: Exception) {
            emit("appSettingsResult", JSONObject().apply {
                put("screen", "exact_alarm")
                put("success", false)
                put("error", e.message ?: "settings_unavailable")
            })
        }
    }

    private fun launchNotificationSettings() {
        try {
            val intent: Intent
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                intent.putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
            } else {
                intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                intent.data = Uri.fromParts("package", context.packageName, null)
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            emit("appSettingsResult", JSONObject().apply {
                put("screen", "notifications")
                put("success", true)
                put("error", "")
            })
        } catch (e: Exception) {
            emit("appSettingsResult", JSONObject().apply {
                put("screen", "notifications")
                put("success", false)
                put("error", e.message ?: "settings_unavailable")
            })
        }
    }

    private fun launchSpecialAccessSettings(kind: String, callbackId: String) {
        val intent = SpecialAccess.settingsIntent(context, kind)
        try {
            requireNotNull(intent)
            // A screen that is still pending gets its final state before it is replaced.
            pendingSpecialAccess?.let { (pendingKind, pendingCallbackId) ->
                emitSpecialAccess(
                    pendingCallbackId,
                    pendingKind,
                    SpecialAccess.isGranted(context, pendingKind),
                    "superseded"
                )
            }
            pendingSpecialAccess = kind to callbackId
            activity.startActivity(intent)
        } catch (e: Exception) {
            pendingSpecialAccess = null
            emitSpecialAccess(callbackId, kind, false, "launch_failed")
        }
    }

    private fun launchFilePicker(accept: String, callbackId: String) {
        activity.pickFile(accept, callbackId)
    }

    private fun postNotification(title: String, body: String, bigText: String = "") {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(
                    NotificationChannel(
                        "lorradex_channel",
                        ShellTexts.text(activity, R.string.notification_channel),
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                )
            }
            val builder = NotificationLook.apply(NotificationCompat.Builder(context, "lorradex_channel"), context)
                .apply {
                    setContentTitle(title)
                    setContentText(body)
                    setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    setAutoCancel(true)
                    if (bigText.isNotBlank()) {
                        setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
                    }
                }
            val notificationId = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
            notificationManager.notify(notificationId, builder.build())
            emit("notificationResult", JSONObject().apply {
                put("action", "post")
                put("notificationId", notificationId)
                put("success", true)
                put("error", "")
            })
        } catch (e: Exception) {
            Log.e("AndroidAPI", "showNotification failed", e)
            emit("notificationResult", JSONObject().apply {
                put("action", "post")
                put("success", false)
                put("error", e.message ?: "notification_failed")
            })
        }
    }

    private fun printPageNow() {
        val error = activity.printCurrentPage()
        emit("printResult", JSONObject().apply {
            put("success", error == null)
            put("status", if (error == null) "opened" else "failed")
            put("error", error ?: "")
        })
    }

    private fun launchNotificationPermissionRequest(callbackId: String) {
        activity.requestPermission("android.permission.POST_NOTIFICATIONS", callbackId)
    }

    private fun launchPermissionRequest(permission: String, callbackId: String) {
        activity.requestPermission(permission, callbackId)
    }

    private fun launchPermissionsRequest(permissions: List<String>, callbackId: String) {
        activity.requestPermissions(permissions.toTypedArray(), callbackId)
    }

    private fun requestPermissionsDetailedChecked(permissionsJson: String, callbackId: String, rationale: String?) {
        val requestedPermissions = try {
            val array = JSONArray(permissionsJson)
            (0 until array.length())
                .map { normalizePermission(array.optString(it)) }
                .filter { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }

        if (requestedPermissions.isNullOrEmpty()) {
            emit("permissionsDetailedResult", JSONObject().apply {
                put("callbackId", callbackId)
                put("results", JSONObject())
                put("error", "invalid_argument")
            })
            return
        }

        runOnUiThread {
            activity.permissionBroker.ensure(
                requestedPermissions,
                rationale?.trim()?.take(500)
            ) { results ->
                val resultsJson = JSONObject()
                for ((permission, status) in results) {
                    resultsJson.put(permission, status)
                }
                emit("permissionsDetailedResult", JSONObject().apply {
                    put("callbackId", callbackId)
                    put("results", resultsJson)
                    put("error", "")
                })
            }
        }
    }

    private fun parseSensorRate(optionsJson: String): Pair<String, Int>? {
        val value = if (optionsJson.isBlank()) "ui" else {
            try {
                JSONObject(optionsJson).optString("rate", "ui")
            } catch (_: Exception) {
                return null
            }
        }
        return when (value) {
            "fastest" -> value to SensorManager.SENSOR_DELAY_FASTEST
            "game" -> value to SensorManager.SENSOR_DELAY_GAME
            "ui" -> value to SensorManager.SENSOR_DELAY_UI
            "normal" -> value to SensorManager.SENSOR_DELAY_NORMAL
            else -> null
        }
    }

    private fun releaseRecorderQuietly(): Boolean {
        val recorder = mediaRecorder ?: return false
        mediaRecorder = null
        audioRecordingFile = null
        try {
            recorder.stop()
        } catch (_: Exception) {
        }
        try {
            recorder.release()
        } catch (_: Exception) {
        }
        return true
    }

    private fun writeImageToGallery(base64: String, displayName: String, callbackId: String) {
        try {
            val bitmap = base64ToBitmap(base64) ?: throw IllegalArgumentException("Invalid image data")
            val values = ContentValues()
            values.put("_display_name", displayName)
            values.put("mime_type", "image/png")
            val sdkInt = Build.VERSION.SDK_INT
            if (sdkInt >= Build.VERSION_CODES.Q) {
                // Hidden from other apps until the image is fully written.
                values.put("is_pending", 1)
                values.put("relative_path", Environment.DIRECTORY_PICTURES)
            }
            val contentResolver = context.contentResolver
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IOException("Failed to create MediaStore entry")
            contentResolver.openOutputStream(uri)?.use { stream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            }
            if (sdkInt >= Build.VERSION_CODES.Q) {
                values.clear()
                values.put("is_pending", 0)
                contentResolver.update(uri, values, null, null)
            }
            emit("gallerySaveResult", JSONObject().apply {
                put("callbackId", callbackId)
                put("success", true)
                put("uri", uri.toString())
            })
        } catch (e: Exception) {
            emit("gallerySaveResult", JSONObject().apply {
                put("callbackId", callbackId)
                put("success", false)
                put("error", if (e is IllegalArgumentException) "invalid_argument" else "save_failed")
                put("message", e.message ?: "")
            })
        }
    }

    private fun sensorTypeToInt(sensorType: String): Int = when (sensorType.lowercase(Locale.ROOT)) {
        "accelerometer" -> Sensor.TYPE_ACCELEROMETER
        "gyroscope" -> Sensor.TYPE_GYROSCOPE
        "magnetometer" -> Sensor.TYPE_MAGNETIC_FIELD
        "light" -> Sensor.TYPE_LIGHT
        "proximity" -> Sensor.TYPE_PROXIMITY
        "orientation" -> Sensor.TYPE_ROTATION_VECTOR
        "stepcounter" -> Sensor.TYPE_STEP_COUNTER
        else -> -1
    }

    private fun setAppFileError(code: String?) {
        lastAppFileErrorCode = code
    }

    private fun applyScreenBrightness(brightness: Float) {
        try {
            val attributes = activity.window.attributes
            attributes.screenBrightness = brightness
            activity.window.attributes = attributes
            emitScreenSetting("brightness", brightness, true, null)
        } catch (e: Exception) {
            Log.w("AndroidAPI", "setScreenBrightness failed: " + e.message)
            emitScreenSetting("brightness", brightness, false, e.message ?: "brightness_failed")
        }
    }

    private fun requestTorchPermission() {
        activity.requestPermission("android.permission.CAMERA", "torch")
    }

    private fun launchShareFile(path: String, mimeType: String?) {
        try {
            // Names with a slash are paths; plain names live in the app's files directory.
            val file = if ('/' in path) {
                File(path)
            } else {
                if (!isSafeAppFileName(path)) {
                    emitShareResult("file", false, "invalid_file_name")
                    return
                }
                File(context.filesDir, path)
            }
            if (!file.exists()) {
                emitShareResult("file", false, "not_found")
                return
            }
            val uriForFile = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
            val intent = Intent("android.intent.action.SEND")
            intent.type = mimeType?.takeUnless { it.isBlank() } ?: "*/*"
            intent.putExtra("android.intent.extra.STREAM", uriForFile)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(Intent.createChooser(intent, "Share"))
            emitShareResult("file", true, null)
        } catch (e: Exception) {
            emitShareResult("file", false, e.message ?: "share_failed")
        }
    }

    private fun writeAndShareBase64File(base64: String, fileName: String, mimeType: String) {
        try {
            // Accepts both plain base64 and data URLs.
            val bytes = Base64.decode(base64.substringAfter(",", base64), Base64.DEFAULT)
            if (bytes.isEmpty()) {
                emitShareResult("file", false, "empty_data")
                return
            }
            if (bytes.size > 16_777_216L) {
                emitShareResult("file", false, "file_too_large")
                return
            }
            val file = File(context.cacheDir, "shared_" + fileName.substringAfterLast('/', fileName))
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
            val uriForFile = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
            runOnUiThread {
                try {
                    val intent = Intent("android.intent.action.SEND")
                    intent.type = mimeType.takeUnless { it.isBlank() } ?: "*/*"
                    intent.putExtra("android.intent.extra.STREAM", uriForFile)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    context.startActivity(Intent.createChooser(intent, "Share"))
                    emitShareResult("file", true, null)
                } catch (e: Exception) {
                    emitShareResult("file", false, e.message ?: "launch_failed")
                }
            }
        } catch (e: Exception) {
            emitShareResult("file", false, e.message ?: "write_failed")
        }
    }

    private fun launchShareText(text: String) {
        try {
            val intent = Intent("android.intent.action.SEND")
            intent.type = "text/plain"
            intent.putExtra("android.intent.extra.TEXT", text)
            context.startActivity(Intent.createChooser(intent, "Share"))
            emitShareResult("text", true, null)
        } catch (e: Exception) {
            emitShareResult("text", false, e.message ?: "launch_failed")
        }
    }

    private fun requestNotificationPostPermission() {
        activity.requestPermission("android.permission.POST_NOTIFICATIONS", "notification")
    }
}
