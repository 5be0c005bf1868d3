package com.lorradex.schoolschedule

import android.Manifest
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.SensorManager
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.location.Geocoder
import android.location.LocationListener
import android.location.LocationManager
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Base64
import java.io.File
import org.json.JSONObject

class AndroidAPI(
    private val activity: WebViewActivity,
    private val isPro: Boolean,
    private val adMobBridge: AdMobBridge?,
    private val gate: BridgeGate
) {

    companion object {
        private const val TAG = "AndroidAPI"
        const val INTERFACE_NAME = "AndroidAPI"
        /**
         * 16 * 1024 * 1024 = 16,777,216 bytes.
         */
        const val MAX_BASE64_FILE_BYTES = 16L * 1024L * 1024L
        private const val HIGH_SAMPLING_RATE_SENSORS = "android.permission.HIGH_SAMPLING_RATE_SENSORS"
        /**
         * 60000 ms is 60 seconds; 15000 ms below is 15 seconds.
         */
        private const val LOCATION_FRESH_MS = 60000L
        private const val LOCATION_TIMEOUT_MS = 15000L
        private const val NOTIF_CHANNEL = "lorradex_channel"
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    private val sensorManager by lazy { getContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager }
    private val activeSensors = mutableMapOf<String, SensorHolder>()

    private val locationManager by lazy { getContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager }
    private var locationListener: LocationListener? = null
    private var singleLocationListener: LocationListener? = null
    private var locationTimeoutRunnable: Runnable? = null
    private var pendingLocationCallbackId: String? = null
    private var mediaRecorder: MediaRecorder? = null
    private var audioRecordingFile: File? = null
    private var pendingNotification: Triple<String, String, String>? = null
    private var pendingSpecialAccess: Pair<String, String>? = null
    private var pendingTorchEnabled: Boolean? = null
    private val notificationManager by lazy { getContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }
    private val clipboard by lazy { getContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager }

    private val intents = IntentApis(
        activity, this::emit, this::emit
    )

    private val media = MediaApis(
        activity, this::emit, this::emit
    )

    private val bluetooth = BluetoothApis(
        activity, this::emit, this::emit
    )

    private val nfc = NfcApis(
        activity, this::emit, this::emit
    )

    private val biometrics = BiometricApis(
        activity, this::emit, this::emit
    )

    private val contactsCalendar = ContactsCalendarApis(
        activity, this::emit, this::emit
    )

    private val telephony = TelephonyApis(
        activity, this::emit, this::emit, { isPro }
    )

    private val sms = SmsApis(
        activity, isPro, this::emit, this::emit, { getContext() }
    )

    private val geocoder: android.location.Geocoder by lazy {
        android.location.Geocoder(getContext(), java.util.Locale.getDefault())
    }

    /**
     * Volatile makes a write from one thread visible to threads that later read the last error
     * code.
     */
    @Volatile
    private var lastAppFileErrorCode: String = ""

    private val system = SystemApis(
        activity, this::emit, this::emit
    )

    private val localNetwork = LocalNetworkApis(
        activity, this::emit, this::emit
    )

    private val locationPermissions = listOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    private fun appFileOrNull(name: String): File? {
        // Names failing either check are rejected, and the error code is recorded so a later read
        // can say why null was returned.
        if (!isSafeAppFileName(name) || isReservedAppFileName(name)) {
            setAppFileError("invalid_file_name")
            return null
        }
        // Accepted names always resolve inside the app's private files directory.
        return File(getContext().filesDir, name)
    }

    private fun applyTorch(on: Boolean) {
        // The safe cast gives null instead of throwing when the camera service is missing.
        val manager = getContext().getSystemService(Context.CAMERA_SERVICE) as? CameraManager
        if (manager == null) {
            emitTorchResult(on, false, "CameraManager not available")
            return
        }
        try {
            val id = findTorchCameraId(manager)
            if (id == null) {
                emitTorchResult(on, false, "No camera with flashlight found")
            } else {
                manager.setTorchMode(id, on)
                emitTorchResult(on, true, null)
            }
        } catch (e: CameraAccessException) {
            // Only CameraAccessException is turned into a failure result; any other exception
            // propagates to the caller.
            emitTorchResult(on, false, e.message)
        }
    }

    // Asks for the manifest-declared permissions, then runs onGranted if check() passes.
    private fun askThen(
        permissions: List<String>,
        check: () -> Boolean,
        onGranted: () -> Unit,
        onDenied: () -> Unit
    ) {
        runOnUiThread {
            val broker = activity.permissionBroker
            val declared = permissions.filter { broker.isDeclared(it) }
            // If none of the permissions is declared in the manifest, the user is never prompted
            // and onDenied runs at once.
            if (declared.isEmpty()) {
                onDenied()
                return@runOnUiThread
            }
            broker.ensure(declared) {
                // The check runs again after the broker finishes, so the actual permission state,
                // not the prompt outcome, picks the branch.
                if (check()) onGranted() else onDenied()
            }
        }
    }

    private fun base64ToBitmap(dataUrl: String): Bitmap? {
        return try {
            // With no comma, substringAfter returns the whole string, so both a data URL and bare
            // base64 are accepted.
            val base64 = dataUrl.substringAfter(",")
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            // Malformed base64 throws and is caught, giving null; bytes that are not an image also
            // give null here.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (_: Exception) {
            null
        }
    }

    private fun defaultVibrator(): Vibrator? {
        // On API 31 and up only VibratorManager is consulted; if it is unavailable this returns
        // null rather than trying the older VIBRATOR_SERVICE.
        if (Build.VERSION.SDK_INT >= 31) {
            val manager = getContext().getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            if (manager != null) {
                return manager.defaultVibrator
            }
        } else {
            return getContext().getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
        return null
    }

    /**
     * Every consent field is filled in, so callers get the same shape as a real consent result
     * even when ads are off.
     */
    private fun disabledConsentResult(): JSONObject =
        JSONObject().apply {
            put("success", false)
            put("error", "ads_disabled")
            put("canRequestAds", false)
            put("consentStatus", "UNKNOWN")
            put("privacyOptionsRequired", false)
            put("privacyOptionsStatus", "UNKNOWN")
            put("inProgress", false)
            put("debugEnabled", false)
        }

    private fun emitAddressResult(
        callbackId: String,
        latitude: Double,
        longitude: Double,
        address: String,
        countryCode: String?,
        error: String?,
        message: String? = null
    ) {
        val data = JSONObject()
        data.put("callbackId", callbackId)
        // Without an error, a lookup that yields an empty address is still reported as
        // unsuccessful.
        data.put("success", error == null && address.isNotEmpty())
        data.put("latitude", latitude)
        data.put("longitude", longitude)
        data.put("address", address)
        data.put("countryCode", countryCode)
        data.put("error", error ?: "")
        if (message != null && !message.isBlank()) {
            // Blank messages are omitted, and long ones are cut to 300 characters.
            data.put("message", message.take(300))
        }
        emit("addressResult", data)
    }

    private fun emitAudioFileResult(
        callbackId: String,
        fileName: String,
        base64: String,
        size: Long,
        error: String?
    ) {
        val data = JSONObject()
        data.put("callbackId", callbackId)
        data.put("fileName", fileName)
        // Success also needs non-empty base64, so an empty encoded file counts as a failure.
        data.put("success", error == null && base64.isNotEmpty())
        data.put("base64", base64)
        data.put("mimeType", "audio/mp4")
        data.put("size", size)
        data.put("error", error ?: "")
        emit("audioFileResult", data)
    }

    private fun emitAudioStart(fileName: String, success: Boolean, error: String?, warning: String?) {
        val data = JSONObject()
        data.put("fileName", fileName)
        data.put("success", success)
        data.put("warning", warning ?: "")
        data.put("error", error ?: "")
        emit("audioRecordingStartResult", data)
    }

    private fun emitAudioStop(callbackId: String, file: File?, error: String?) {
        val success = error == null && file != null && file.exists() && file.length() > 0L
        val data = JSONObject()
        data.put("callbackId", callbackId)
        data.put("success", success)
        // The non-null assertion holds because success is true only when file is non-null.
        data.put("path", if (success) file!!.absolutePath else "")
        data.put("fileName", file?.name ?: "")
        data.put("size", file?.length() ?: 0L)
        data.put("mimeType", "audio/mp4")
        // A stop with no error but a missing or zero-length file is still a failure, reported as
        // "empty_recording".
        data.put("error", error ?: if (success) "" else "empty_recording")
        emit("audioRecordingResult", data)
    }

}
