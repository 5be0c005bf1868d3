package com.lorradex.schoolschedule

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.util.Base64
import android.util.Log
import android.view.WindowManager
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class AndroidAPI(
    private val activity: WebViewActivity,
    private val isPro: Boolean,
    private val mainHandler: Handler
) {
    private val sensorManager by lazy {
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }

    private val locationManager by lazy {
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    private var pendingLocationCallbackId: String? = null

    private var singleLocationListener: LocationListener? = null

    private var locationTimeoutRunnable: Runnable? = null

    private val notificationManager by lazy {
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    private val clipboard by lazy {
        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    private val geocoder by lazy { Geocoder(context) }

    private val context: Context
        get() = activity

    // Tells the page that a Pro-only API was called when this build is not Pro.
    private fun ensurePro(): Boolean {
        if (!isPro) {
            // The page is told through an event; the caller gets false and should stop.
            emit("proRequired", JSONObject().apply { put("error", "This API requires Pro") })
        }
        return isPro
    }

    // Finds the best torch-enabled camera on the device. Returns the first
    // back-facing camera that reports FLASH_INFO_AVAILABLE, falling back to
    // any camera with flash, or null if none exists or the lookup fails.
    private fun findTorchCameraId(manager: CameraManager): String? {
        return try {
            val cameraIds = manager.cameraIdList
            // Prefer a back-facing camera (typically the main rear camera).
            for (id in cameraIds) {
                val characteristics = manager.getCameraCharacteristics(id)
                val hasFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ?: false
                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                if (hasFlash && facing == CameraCharacteristics.LENS_FACING_BACK) return id
            }
            // Fallback: any camera with a flash unit.
            for (id in manager.cameraIdList) {
                val characteristics = manager.getCameraCharacteristics(id)
                val hasFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ?: false
                if (hasFlash) return id
            }
            null
        } catch (ignored: Exception) {
            null
        }
    }

    private fun hasLocationPermissionNow(): Boolean {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
            hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    private fun hasStepPermissionNow(): Boolean {
        // Before Android 10 step data needs no runtime permission, so this is always true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || hasPermission(Manifest.permission.ACTIVITY_RECOGNITION)
    }

    private fun hasNotificationPermission(): Boolean {
        // Posting notifications needs no runtime permission before Android 13.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun normalizePermission(permission: String): String {
        val value = permission.trim()
        // "CAMERA" becomes "android.permission.CAMERA"; a name with a dot is kept as given, and an
        // empty name stays empty.
        if (value.isEmpty() || value.contains('.')) return value
        return "android.permission.$value"
    }

    /**
     * Case-sensitive substring match, so any sensor name containing "heartRate" counts.
     */
    private fun isHeartRate(sensor: String): Boolean = sensor.contains("heartRate")

    private fun enabledLocationProvider(): String? {
        // GPS is preferred over network; the passive provider is never chosen for a live request.
        return when {
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ->
                LocationManager.GPS_PROVIDER
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ->
                LocationManager.NETWORK_PROVIDER
            else -> null
        }
    }

    @SuppressLint("MissingPermission")
    private fun lastKnownLocation(): Location? {
        val candidates = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
        ).mapNotNull { provider ->
            try {
                locationManager.getLastKnownLocation(provider)
            } catch (ignored: SecurityException) {
                null
            }
        }
        // Picks the newest fix across GPS, network and passive providers; a provider that throws
        // SecurityException is skipped.
        val newest = candidates.maxByOrNull { it.time } ?: return null
        // Only a fix from the last 60 seconds is used; an older one leads to a live request
        // instead.
        return newest.takeIf { System.currentTimeMillis() - it.time <= 60_000L }
    }

    private fun retryGetLocation(callbackId: String) {
        getLocation(callbackId)
    }

    private fun rejectLocationWithoutPermission(callbackId: String) {
        emitLocationResult(callbackId, null, "permission_denied")
    }

    // Answers a single location request: a recent last known fix if there is one,
    // otherwise a one-shot update that gives up after 15 seconds.
    @SuppressLint("MissingPermission")
    private fun startSingleLocationRequest(callbackId: String) {
        // An older request still waiting gets a "superseded" result first; storing the new id
        // before this would lose the old callback without an answer.
        if (pendingLocationCallbackId != null) {
            finishSingleLocation(null, "superseded")
        }
        // Set before the try so every early exit and catch below can answer this id through
        // finishSingleLocation.
        pendingLocationCallbackId = callbackId
        try {
            val provider = enabledLocationProvider()
            if (provider == null) {
                finishSingleLocation(null, "provider_disabled")
                return
            }
            val lastKnown = lastKnownLocation()
            if (lastKnown != null) {
                finishSingleLocation(lastKnown, null, true)
                return
            }
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    finishSingleLocation(location, null)
                }
            }
            singleLocationListener = listener
            locationManager.requestSingleUpdate(provider, listener, null)
            // Posted only after requestSingleUpdate succeeds; if that call throws, the catch
            // answers at once and no timeout is left behind.
            val timeout = Runnable { finishSingleLocation(null, "timeout") }
            locationTimeoutRunnable = timeout
            mainHandler.postDelayed(timeout, 15_000L)
        } catch (e: SecurityException) {
            finishSingleLocation(null, "permission_revoked")
        } catch (e: Exception) {
            finishSingleLocation(null, e.message ?: "location_failed")
        }
    }

    /**
     * Safe to call more than once per request: the first call clears the pending id, so a late
     * timeout, a late fix or a second error returns here without emitting again.
     */
    private fun finishSingleLocation(location: Location?, error: String?, fromLastKnown: Boolean = false) {
        val callbackId = pendingLocationCallbackId ?: return
        pendingLocationCallbackId = null
        locationTimeoutRunnable?.let(mainHandler::removeCallbacks)
        locationTimeoutRunnable = null
        singleLocationListener?.let {
            try {
                locationManager.removeUpdates(it)
            } catch (ignored: Exception) {}
        }
        singleLocationListener = null
        emitLocationResult(callbackId, location, error, fromLastKnown)
    }

    // Reverse-geocodes a coordinate into one address line and a country code.
    private fun resolveAddress(latitude: Double, longitude: Double, callbackId: String) {
        try {
            val results = geocoder.getFromLocation(latitude, longitude, 1)
            if (results.isNullOrEmpty()) {
                emitAddressResult(callbackId, latitude, longitude, "", "", "no_result")
                return
            }
            val address = results[0]
            // maxAddressLineIndex is -1 when there are no lines, so 0..-1 is an empty range and
            // the locality is used instead.
            val lines = (0..address.maxAddressLineIndex).mapNotNull { index ->
                address.getAddressLine(index)?.takeIf { it.isNotBlank() }
            }
            // Falls back to the country of the address locale, then to an empty string.
            val countryCode = address.countryCode ?: address.locale?.country ?: ""
            val text = if (lines.isNotEmpty()) lines.joinToString(", ") else address.locality ?: ""
            emitAddressResult(callbackId, latitude, longitude, text, countryCode, null)
        } catch (e: IOException) {
            emitAddressResult(callbackId, latitude, longitude, "", "", "geocoder_unavailable", e.message)
        } catch (e: IllegalArgumentException) {
            emitAddressResult(callbackId, latitude, longitude, "", "", "invalid_argument", e.message)
        } catch (e: Exception) {
            emitAddressResult(callbackId, latitude, longitude, "", "", "geocode_failed", e.message)
        }
    }

    // Sends a cached audio recording to the page as Base64, up to 16 MiB.
    private fun readAudioFileBase64(fileName: String, callbackId: String) {
        val file = resolveCacheFile(fileName)
        if (file == null || !file.exists()) {
            emitAudioFileResult(callbackId, fileName, "", 0L, "not_found")
            return
        }
        // 16 MiB is 16,777,216 bytes; as Base64 that becomes about 22.4 million characters.
        if (file.length() > 16L * 1024 * 1024) {
            emitAudioFileResult(callbackId, fileName, "", file.length(), "file_too_large")
            return
        }
        try {
            // Reads the whole file into memory; a failure, such as a directory path, is reported
            // with its message.
            val encoded = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
            emitAudioFileResult(callbackId, fileName, encoded, file.length(), null)
        } catch (e: Exception) {
            emitAudioFileResult(callbackId, fileName, "", file.length(), e.message ?: "read_failed")
        }
    }

    // Resolves a name below the cache folder, or null if it would lead outside of it.
    private fun resolveCacheFile(fileName: String): File? {
        return try {
            val base = context.cacheDir.canonicalFile
            val candidate = File(base, fileName).canonicalFile
            // The separator is appended so a sibling like "cache2/x" does not pass the prefix
            // test; the cache folder itself also fails, so an empty name gives null.
            if (candidate.path.startsWith(base.path + File.separator)) candidate else null
        } catch (ignored: IOException) {
            null
        }
    }

    // Skips reserved names below the app files root; the root itself always passes.
    private fun isListedAppFile(root: File, file: File): Boolean {
        // The root is checked first because its relative path is empty.
        return file == root || !isReservedAppFileName(file.relativeTo(root).path)
    }

    private fun isRegularAppFile(file: File): Boolean = file.isFile

    // Runs a GET request, following up to five redirects by hand, and reports status and body to the page.
    private fun performHttpGet(url: String, callbackId: String) {
        try {
            var currentUrl = url
            var redirects = 0
            var connection: HttpURLConnection
            while (true) {
                val target = URL(currentUrl)
                connection = target.openConnection() as HttpURLConnection
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 15000
                connection.readTimeout = 30000
                try {
                    // Any failure reading the WebView's agent is ignored, so the request still
                    // goes out with the connection's default header.
                    connection.setRequestProperty("User-Agent", activity.webView.settings.userAgentString)
                } catch (ignored: Throwable) {}
                connection.connect()
                val code = connection.responseCode
                // After five followed redirects, a sixth 3xx response is reported as is. Other 3xx
                // codes such as 304 are never followed.
                if ((code !in 301..303 && code != 307 && code != 308) || redirects >= 5) break
                val location = connection.getHeaderField("Location")
                // A redirect without a Location header ends the loop, and that 3xx status is
                // reported.
                if (location.isNullOrBlank()) break
                // Resolves a relative Location header against the URL that sent it.
                val next = URL(target, location).toString()
                redirects++
                connection.disconnect()
                currentUrl = next
            }
            val responseCode = connection.responseCode
            val stream: InputStream? = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                // For error statuses inputStream can throw when errorStream is null; that lands in
                // the catch branch, which sends no status.
                connection.errorStream ?: connection.inputStream
            }
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            emit("httpResult", JSONObject().apply {
                put("callbackId", callbackId)
                put("status", connection.responseCode)
                put("body", body)
                put("success", connection.responseCode in 200..299)
            })
        } catch (e: Exception) {
            emit("httpResult", JSONObject().apply {
                put("callbackId", callbackId)
                put("success", false)
                put("error", e.message ?: "Network error")
            })
        }
    }

    private fun applyKeepScreenOn(enabled: Boolean) {
        try {
            if (enabled) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            // Reports the requested value, also on failure below.
            emitScreenSetting("keepScreenOn", if (enabled) 1.0f else 0.0f, true, null)
        } catch (e: Exception) {
            Log.w("AndroidAPI", "keepScreenOn failed: " + e.message)
            emitScreenSetting(
                "keepScreenOn",
                if (enabled) 1.0f else 0.0f,
                false,
                e.message ?: "keep_screen_on_failed"
            )
        }
    }

    private fun emitScreenSetting(setting: String, value: Float, success: Boolean, error: String?) {
        emit("screenSettingResult", JSONObject().apply {
            put("setting", setting)
            put("value", value)
            put("success", success)
            put("error", error ?: "")
        })
    }

    private fun emitLocationResult(callbackId: String, location: Location?, error: String?, fromLastKnown: Boolean = false) {
        emit("locationResult", JSONObject().apply {
            put("callbackId", callbackId)
            if (location != null) {
                put("success", true)
                put("latitude", location.latitude)
                put("longitude", location.longitude)
                put("accuracy", location.accuracy.toDouble())
                put("provider", location.provider)
                put("time", location.time)
                put("fromLastKnown", fromLastKnown)
            } else {
                put("success", false)
            }
            put("error", error ?: "")
        })
    }

    private fun emitLocationUpdate(callbackId: String, location: Location?, error: String?, status: String?) {
        emit("locationUpdate", JSONObject().apply {
            put("callbackId", callbackId)
            when {
                location != null -> {
                    put("success", true)
                    put("latitude", location.latitude)
                    put("longitude", location.longitude)
                    put("accuracy", location.accuracy.toDouble())
                    put("provider", location.provider)
                    put("time", location.time)
                }
                // With no location and no error this is a status-only update that still counts as
                // success.
                error == null -> put("success", true)
                else -> put("success", false)
            }
            put("status", status ?: "")
            put("error", error ?: "")
        })
    }

    private fun emitImageResult(
        callbackId: String,
        base64: String,
        width: Int,
        height: Int,
        bytes: Long,
        error: String?
    ) {
        emit("imageCompressResult", JSONObject().apply {
            put("callbackId", callbackId)
            // Success needs both no error and a non-empty image.
            put("success", error == null && base64.isNotEmpty())
            put("base64", base64)
            put("width", width)
            put("height", height)
            put("bytes", bytes)
            put("error", error ?: "")
        })
    }

    private fun emitSensorFailure(callbackId: String, sensor: String?, error: String?) {
        emit("sensorError", JSONObject().apply {
            put("callbackId", callbackId)
            // org.json removes a key whose value is null, so a null sensor or error leaves that
            // field out.
            put("sensor", sensor)
            put("error", error)
        })
    }

    private fun emitSpecialAccess(callbackId: String, kind: String, granted: Boolean, error: String?) {
        emit("specialAccessResult", JSONObject().apply {
            put("callbackId", callbackId)
            put("kind", kind)
            put("granted", granted)
            // A null error leaves the key out of the event.
            put("error", error)
        })
    }

    private fun emitTorchResult(enabled: Boolean, success: Boolean, error: String?) {
        emit("torchResult", JSONObject().apply {
            put("enabled", enabled)
            put("success", success)
            // Unlike the other events, a missing error is sent as JSON null rather than an empty
            // string.
            put("error", error ?: JSONObject.NULL)
        })
    }

    private fun emitShareResult(kind: String, success: Boolean, error: String?) {
        emit("shareResult", JSONObject().apply {
            put("kind", kind)
            put("success", success)
            put("error", error ?: "")
        })
    }
}
