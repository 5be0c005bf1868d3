/*
 * Exposes device features to JavaScript running in the activity's WebView. Most
 * @JavascriptInterface methods first ask the BridgeGate whether they may run, and many of them
 * also require the Pro flag. Results usually arrive later as events: a JSONObject goes to emit,
 * which builds a script that calls window.onAndroidEvent and dispatches a DOM CustomEvent on the
 * main thread. Work goes to the UI thread through runOnUiThread, or to a new Thread for network,
 * geocoding, decoding and file reads. Bluetooth, NFC, media, contacts and similar groups are
 * delegated to module objects that share emit and runOnUiThread, while location, sensors, audio,
 * torch, notifications and app files keep their pending state here. Permission callbacks and
 * onResume hooks later pick up that state, replay it or clear it.
 */
package com.lorradex.schoolschedule

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.MediaRecorder
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * isPro is read by ensurePro for every Pro-only method and is reported to the page by getAppInfo.
 * adMobBridge is a val, so the null checks in the ad methods let Kotlin smart-cast it without
 * extra locals.
 */
class AndroidAPI internal constructor(
    // Activity context
    private val activity: WebViewActivity,
    private val isPro: Boolean,
    // AdMob bridge; may be null
    private val adMobBridge: AdMobBridge?,
    // Gate consulted by every bridge method before it runs.
    private val gate: BridgeGate
) {

    /**
     * Static helpers: the file-name rules, parsing and normalizing helpers, and entry points that
     * take the instance as a parameter. They keep no state of their own, and any state they touch
     * belongs to the AndroidAPI passed in.
     */
    companion object {
        private const val TAG = "AndroidAPI"
        const val INTERFACE_NAME = "AndroidAPI"
        /**
         * 16 × 1024 × 1024 = 16,777,216 bytes. It caps audio files sent back as Base64 and decoded
         * data shared through writeAndShareBase64File, and readAppFile checks against the same
         * number written as a literal.
         */
        const val MAX_BASE64_FILE_BYTES = 16L * 1024L * 1024L
        /**
         * A last known fix at most 60,000 ms (one minute) old answers a single location request
         * directly, without waiting for a new fix.
         */
        private const val LOCATION_FRESH_MS = 60000L
        /**
         * If a one-shot location request has produced no fix after 15,000 ms, it ends with error
         * "timeout".
         */
        private const val LOCATION_TIMEOUT_MS = 15000L
        /**
         * Both postNotification and sendNotification post into this one channel id. Creating it
         * again with the same id does not make a second channel.
         */
        private const val NOTIF_CHANNEL = "lorradex_channel"

        // A plain file name: not blank, no path separator or NUL, not "." or "..", at most 255 characters.
        @JvmStatic
        fun isSafeAppFileName(name: String): Boolean =
            name.isNotBlank() && name.length <= 255 && name != "." && name != ".." &&
                name.none { it == '/' || it == '\\' || it == '\u0000' }

        // Names with a segment starting with a dot (writeTextAtomically's temp files among them) are
        // hidden from the page's file calls.
        @JvmStatic
        fun isReservedAppFileName(name: String): Boolean =
            name.split('/', '\\').any { it.startsWith(".") }

        // Skips reserved names below the app files root; the root itself always passes.
        private fun isListedAppFile(root: File, file: File): Boolean {
            // The root is accepted by identity first. Below it, the path relative to the root is
            // split into segments, so "notes/.cache" is skipped because one segment starts with a
            // dot, while "notes/a.txt" passes.
            return file == root || !isReservedAppFileName(file.relativeTo(root).path)
        }

        /**
         * Only regular files pass, so directories never count as visible app files.
         */
        private fun isRegularAppFile(file: File): Boolean = file.isFile

        // Writes to a hidden sibling, then renames it over the target, so a reader never sees half
        // a file; a failure throws and leaves the old file.
        private fun writeTextAtomically(file: File, text: String) {
            // The temp name starts with a dot, so isReservedAppFileName keeps it out of the page's
            // listing, reading and deleting. Example: "notes.txt" is first written as
            // ".notes.txt.tmp" in the same folder.
            val temp = File(file.parentFile, "." + file.name + ".tmp")
            try {
                temp.writeText(text, Charsets.UTF_8)
                // renameTo reports failure by returning false instead of throwing. Turning that
                // into an IOException lets writeAppFile report it as write_failed.
                if (!temp.renameTo(file)) throw IOException("rename_failed")
            } finally {
                // After a successful rename the temp name no longer exists and delete does
                // nothing. After a failed write or rename it removes the partial temp, so no stale
                // hidden file is left behind.
                temp.delete()
            }
        }

        // A JSON array of non-negative millisecond durations; null when malformed or negative.
        private fun parseVibratePattern(json: String): LongArray? {
            return try {
                val array = JSONArray(json)
                // An empty JSON array gives an empty LongArray. vibratePattern rejects that as
                // invalid_pattern, the same as a null result.
                val pattern = LongArray(array.length())
                for (i in 0 until array.length()) {
                    // Only JSON numbers are accepted: a string entry such as "100" makes the whole
                    // pattern null. toLong truncates fractions, so 12.9 becomes 12. Example: [0,
                    // 200, 100, 300] gives a four-step pattern.
                    val value = array.get(i) as? Number ?: return null
                    if (value.toLong() < 0L) return null
                    pattern[i] = value.toLong()
                }
                pattern
            } catch (_: Exception) {
                null
            }
        }

        // Window brightness runs 0..1, or -1 for the system's own: NaN and negative values give -1,
        // values above 1 are read on the 0-255 scale that getScreenBrightness reports.
        private fun normalizeScreenBrightness(value: Float): Float = when {
            // NaN and negative values map to -1, which hands brightness back to the system.
            // Example: -3 becomes -1.
            value.isNaN() || value < 0f -> -1f
            // Values above 1 are read on the 0–255 scale. Example: 128 becomes 128 / 255 ≈ 0.502,
            // and 300 gives 1.176, which is capped to 1. Values from 0 to 1 pass unchanged, so 1
            // itself stays full brightness rather than 1/255.
            value > 1f -> (value / 255f).coerceAtMost(1f)
            else -> value
        }

        // Targets of the dispatcher classes (AndroidApiGetter, AndroidApiRunnable, AndroidApiStringTask,
        // AndroidApiSupplier, AndroidAPIRunnable, ApiCallTask, ApiCallThunk, ApiInvokeThunk,
        // ApiDispatchRunnable, ApiEventRunnable, FrameRunnable, PermissionCallback, ResultDispatcher,
        // ValueConverter).
        @JvmStatic fun hasNotificationPermission(api: AndroidAPI): Any = api.hasNotificationPermission()
        @JvmStatic fun requestTorchPermission(api: AndroidAPI): Any = api.requestTorchPermission()
        @JvmStatic fun audioPermissionGranted(api: AndroidAPI): Any = api.audioPermissionGranted()
        @JvmStatic fun launchNotificationSettings(api: AndroidAPI): Any = api.launchNotificationSettings()
        @JvmStatic fun launchExactAlarmSettings(api: AndroidAPI): Any = api.launchExactAlarmSettings()
        @JvmStatic fun launchAppSettings(api: AndroidAPI): Any = api.launchAppSettings()
        /**
         * Returning one of the lazy properties triggers its first initialization, which looks up
         * the matching system service through the activity context.
         */
        @JvmStatic fun getSensorManager(api: AndroidAPI): Any = api.sensorManager
        @JvmStatic fun getLocationManager(api: AndroidAPI): Any = api.locationManager
        @JvmStatic fun getNotificationManager(api: AndroidAPI): Any = api.notificationManager
        @JvmStatic fun getClipboardManager(api: AndroidAPI): Any = api.clipboard
        @JvmStatic fun isLocalProjectForTelephony(api: AndroidAPI): Any = api.activity.isLocalProject()
        @JvmStatic fun isLocalProject(api: AndroidAPI): Any = api.activity.isLocalProject()
        @JvmStatic fun getGeocoder(api: AndroidAPI): Any = api.geocoder
        @JvmStatic fun stopCameraPreview(api: AndroidAPI): Any = api.stopCameraPreview()

        @JvmStatic
        fun showNotificationNow(api: AndroidAPI): Any = with(api) {
            // Posts the notification that showNotification stashed while POST_NOTIFICATIONS was
            // missing. The stash is then cleared, so a later permission callback cannot post it a
            // second time. With nothing stashed, the call only clears the field.
            pendingNotification?.let { pending ->
                postNotification(pending.first, pending.second, pending.third)
            }
            pendingNotification = null
        }

        @JvmStatic fun printPageNow(api: AndroidAPI) = api.printPageNow()
        /**
         * Ends the pending single-location request with error "timeout". If no request is pending,
         * finishSingleLocation returns at once, so a late call does nothing.
         */
        @JvmStatic fun onSingleLocationTimeout(api: AndroidAPI) = api.finishSingleLocation(null, "timeout")

        @JvmStatic fun openSpecialAccess(api: AndroidAPI, kind: String, callbackId: String): Any = api.launchSpecialAccessSettings(kind, callbackId)
        @JvmStatic fun pickFileInto(api: AndroidAPI, accept: String, callbackId: String): Any = api.launchFilePicker(accept, callbackId)
        @JvmStatic fun capturePhoto(api: AndroidAPI, callbackId: String, facing: String): Any = api.activity.capturePhoto(callbackId, facing)
        @JvmStatic fun requestSinglePermission(api: AndroidAPI, permission: String, callbackId: String): Any = api.launchPermissionRequest(permission, callbackId)
        @JvmStatic fun startSensorListening(api: AndroidAPI, sensorType: String, callbackId: String): Any = api.startSensor(sensorType, callbackId)
        @JvmStatic fun launchShareFile(api: AndroidAPI, path: String, mimeType: String?): Any = api.launchShareFile(path, mimeType)

        @JvmStatic fun showToastMessage(api: AndroidAPI, message: String?): Any = Toast.makeText(api.context, message, Toast.LENGTH_SHORT).show()
        @JvmStatic fun launchNotificationPermissionRequest(api: AndroidAPI, callbackId: String): Any = api.launchNotificationPermissionRequest(callbackId)

        @JvmStatic
        fun copyTextToClipboard(api: AndroidAPI, text: String): Any = try {
            api.clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
        } catch (e: Exception) {
            Log.w(TAG, "copyToClipboard failed: ${e.message}")
        }

        @JvmStatic fun startLocationUpdates(api: AndroidAPI, callbackId: String): Any = api.startLocationUpdates(callbackId)
        @JvmStatic fun emitLocationUpdatesDenied(api: AndroidAPI, callbackId: String): Any = api.emitLocationUpdate(callbackId, null, "permission_denied_once", null)
        @JvmStatic fun shareTextContent(api: AndroidAPI, text: String): Any = api.launchShareText(text)
        @JvmStatic fun startAudioRecording(api: AndroidAPI, fileName: String): Any = api.startAudioRecording(fileName)
        @JvmStatic fun emitAudioStartDenied(api: AndroidAPI, fileName: String): Any = api.emitAudioStart(fileName, false, "permission_denied", null)
        @JvmStatic fun stopAudioRecording(api: AndroidAPI, callbackId: String): Any = api.stopAudioRecording(callbackId)
        @JvmStatic fun retryGetLocation(api: AndroidAPI, callbackId: String): Any = api.retryGetLocation(callbackId)
        @JvmStatic fun rejectLocationWithoutPermission(api: AndroidAPI, callbackId: String): Any = api.rejectLocationWithoutPermission(callbackId)
        @JvmStatic fun requestLocation(api: AndroidAPI, callbackId: String): Any = api.startSingleLocationRequest(callbackId)
        @JvmStatic fun capturePhotoRear(api: AndroidAPI, callbackId: String): Any = api.activity.capturePhoto(callbackId, "back")

        @JvmStatic fun readAudioFileBase64(api: AndroidAPI, fileName: String, callbackId: String) = api.readAudioFileBase64(fileName, callbackId)
        @JvmStatic fun performHttpGet(api: AndroidAPI, url: String, callbackId: String) = api.performHttpGet(url, callbackId)

        @JvmStatic
        fun askThen(api: AndroidAPI, permissions: List<String>, check: () -> Boolean, onGranted: () -> Any?, onDenied: () -> Any?): Any =
            api.askThen(permissions, check, onGranted, onDenied)

        @JvmStatic
        fun writeFile(api: AndroidAPI, fileName: String, mimeType: String?, content: String, callbackId: String): Any =
            api.writeFile(fileName, mimeType, content, callbackId)

        @JvmStatic
        fun ensurePermissionsDetailed(api: AndroidAPI, requestedPermissions: List<String>, callbackId: String, rationale: String?) = with(api) {
            // The rationale is trimmed and cut to 500 characters before it reaches the broker. A
            // null rationale stays null, and a blank one becomes an empty string.
            activity.permissionBroker.ensure(
                requestedPermissions,
                rationale?.trim()?.take(500)
            ) { results ->
                val resultsJson = JSONObject()
                // Each requested permission maps to the status string the broker returns for it.
                // The error field is always empty here, because unparsable or empty requests are
                // answered with invalid_argument in requestPermissionsDetailedChecked instead.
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

        @JvmStatic fun requestPermissionList(api: AndroidAPI, permissions: ArrayList<String>, callbackId: String) = api.launchPermissionsRequest(permissions, callbackId)

        @JvmStatic
        fun launchShareUri(api: AndroidAPI, mimeType: String, uriForFile: Uri) = with(api) {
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

        // Blob fetch scripts run in the popup that asked for them, else in the main WebView.
        @JvmStatic
        fun evaluateBlobFetchScript(view: WebView?, api: AndroidAPI, script: String) {
            (view ?: api.activity.webView).evaluateJavascript(script, null)
        }

        // Every event reaches the page this way (see emit).
        @JvmStatic
        fun emit(api: AndroidAPI, script: String) {
            // evaluateJavascript is a WebView call and belongs on the main thread. The script is
            // run with no result callback, so the return value of the page code is discarded.
            api.activity.webView.evaluateJavascript(script, null)
        }

        @JvmStatic fun postOnUiThread(action: () -> Any?) { action() }

        @JvmStatic
        fun dispatchPermissionResult(check: () -> Boolean, onGranted: () -> Any?, onDenied: () -> Any?, results: Map<String, String>) {
            // Decides by calling check() again rather than by reading the results map. What counts
            // is therefore the grant state at callback time, so for location a coarse-only grant
            // still satisfies a fine-or-coarse check.
            if (check()) onGranted() else onDenied()
        }

        @JvmStatic fun acceptAppFile(root: File, file: File): Any = isListedAppFile(root, file)
        @JvmStatic fun isVisibleAppFile(file: File): Any = isRegularAppFile(file)
    }

    /**
     * Handler on the main looper. emit, runOnUiThread and the single-location timeout post through
     * it, so everything posted here runs on the UI thread in posting order.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Counter used only by sendNotification, which hands out 1, 2, 3 and so on for each call. It
     * starts again at 1 whenever a new AndroidAPI is created. postNotification uses time-based ids
     * instead.
     */
    private var notificationId = 1

    private val sensorManager by lazy { getContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager }
    /**
     * Keyed by the sensor name exactly as the page passed it. Starting the same name again
     * replaces its entry after the old listener is stopped. stopSensor and stopAllSensors
     * unregister through this map.
     */
    private val activeSensors = mutableMapOf<String, SensorHolder>()

    private val locationManager by lazy { getContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager }
    /**
     * The single listener for continuous updates. startLocationUpdates removes the old one before
     * registering a new one, so at most one is active through this field.
     */
    private var locationListener: LocationListener? = null
    /**
     * Listener of the one-shot request in flight. finishSingleLocation removes it from the
     * LocationManager and clears the field.
     */
    private var singleLocationListener: LocationListener? = null
    /**
     * Timeout posted on mainHandler for the one-shot request. It is cancelled whenever the request
     * ends some other way, so it cannot fire for a later request.
     */
    private var locationTimeoutRunnable: Runnable? = null
    /**
     * Non-null while a single location request is pending. finishSingleLocation takes and clears
     * it first, so each callback id receives at most one locationResult.
     */
    private var pendingLocationCallbackId: String? = null
    /**
     * Non-null only while a recording is running. It is set after start() succeeds and cleared
     * before stopping, so a failure midway never leaves a stale recorder here.
     */
    private var mediaRecorder: MediaRecorder? = null
    /**
     * The output file of the running recording. stopAudioRecording reports it to the page, or
     * deletes it when stopping failed.
     */
    private var audioRecordingFile: File? = null
    // Actions waiting for a runtime permission grant or a settings round-trip.
    private var pendingNotification: Triple<String, String, String>? = null
    /**
     * Read and cleared by onResumeSpecialAccess when the activity resumes after the settings
     * screen. A new launch first answers the old pair with "superseded".
     */
    private var pendingSpecialAccess: Pair<String, String>? = null                // (kind, callbackId) awaiting a settings round-trip
    /**
     * Holds the last requested torch state while CAMERA is being requested. Several calls before
     * the answer keep only the latest value.
     */
    private var pendingTorchEnabled: Boolean? = null                              // last torch request awaiting CAMERA grant
    private val notificationManager by lazy { getContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }
    private val clipboard by lazy { getContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager }

    /**
     * Every feature module receives the activity plus emit and runOnUiThread, so their results
     * reach the page through the same event path and thread rules as the code here.
     */
    internal val intents = IntentApis(
        activity, this::emit, this::runOnUiThread
    )

    internal val media = MediaApis(
        activity, this::emit, this::runOnUiThread
    )

    internal val bluetooth = BluetoothApis(
        activity, this::emit, this::runOnUiThread
    )

    internal val nfc = NfcApis(
        activity, this::emit, this::runOnUiThread
    )

    internal val biometrics = BiometricApis(
        activity, this::emit, this::runOnUiThread
    )

    internal val contactsCalendar = ContactsCalendarApis(
        activity, this::emit, this::runOnUiThread
    )

    /**
     * Telephony and SMS also receive a lambda for the local-project check. It is evaluated on each
     * call, not once at construction.
     */
    internal val telephony = TelephonyApis(
        activity, this::emit, this::runOnUiThread, { activity.isLocalProject() }
    )

    /**
     * The SMS module is the only one that also receives the Pro flag.
     */
    internal val sms = SmsApis(
        activity, isPro, this::emit, this::runOnUiThread, { activity.isLocalProject() }
    )

    /**
     * Created on first use with the device's default locale, which sets the locale the address
     * lines are requested in. Later locale changes are not picked up by this instance.
     */
    private val geocoder: Geocoder by lazy {
        Geocoder(getContext(), Locale.getDefault())
    }

    @Volatile
    private var lastAppFileErrorCode: String = ""

    internal val system = SystemApis(
        activity, this::emit, this::runOnUiThread
    )

    internal val localNetwork = LocalNetworkApis(
        activity, this::emit, this::runOnUiThread
    )

    /**
     * Either entry is enough for hasLocationPermissionNow, since it uses any(). askThen filters
     * this list down to the entries the manifest declares.
     */
    private val locationPermissions = listOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    /**
     * Rejects names with separators, NUL, dot segments or a leading dot, then resolves the rest
     * directly inside filesDir. Example: "a/b.txt" and ".secret" both give null with
     * invalid_file_name recorded, while "notes.txt" gives filesDir/notes.txt.
     */
    private fun appFileOrNull(name: String): File? {
        if (!isSafeAppFileName(name) || isReservedAppFileName(name)) {
            setAppFileError("invalid_file_name")
            return null
        }
        return File(getContext().filesDir, name)
    }

    /**
     * Always answers with a torchResult event. No CameraManager, no camera with a flash, and a
     * CameraAccessException each become success=false with a message, and only a completed
     * setTorchMode reports success.
     */
    private fun applyTorch(on: Boolean) {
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
            emitTorchResult(on, false, e.message)
        }
    }

    // Asks for the manifest-declared permissions, then runs onGranted if check() passes.
    private fun askThen(
        permissions: List<String>,
        check: () -> Boolean,
        onGranted: () -> Any?,
        onDenied: () -> Any?
    ) {
        // Permissions the manifest does not declare are dropped first. If none remain, onDenied
        // runs at once and no dialog is shown. Otherwise the broker asks for the rest, and its
        // callback re-checks with check() before choosing onGranted or onDenied.
        runOnUiThread {
            val broker = activity.permissionBroker
            val declared = permissions.filter { broker.isDeclared(it) }
            if (declared.isEmpty()) {
                onDenied()
                return@runOnUiThread
            }
            broker.ensure(declared) {
                if (check()) onGranted() else onDenied()
            }
        }
    }

    private fun base64ToBitmap(dataUrl: String): Bitmap? {
        return try {
            // substringAfter keeps the whole string when there is no comma, so both
            // "data:image/png;base64,AAAA" and plain Base64 work. Bad Base64 throws and gives
            // null, and bytes BitmapFactory cannot decode also give null.
            val base64 = dataUrl.substringAfter(",")
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (_: Exception) {
            null
        }
    }

    private fun defaultVibrator(): Vibrator? {
        // From Android 12 the vibrator comes from VibratorManager; earlier versions use the older
        // VIBRATOR_SERVICE. A missing service gives null, which callers treat as a device without
        // a vibrator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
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
     * Fixed consent snapshot used whenever adMobBridge is null. Ads cannot be requested, and both
     * consent and privacy-option statuses read UNKNOWN. adsInitialize adds initialized=false to it
     * before sending it.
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
        // success needs both no error code and a non-empty address. A geocode that returns an
        // empty text therefore counts as a failure even when error is null.
        data.put("success", error == null && address.isNotEmpty())
        data.put("latitude", latitude)
        data.put("longitude", longitude)
        data.put("address", address)
        data.put("countryCode", countryCode)
        data.put("error", error ?: "")
        // An exception message is only attached when it is not blank, and it is cut to 300
        // characters.
        if (message != null && !message.isBlank()) {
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
        // A missing or empty Base64 string always means failure, even if no error code was given.
        data.put("success", error == null && base64.isNotEmpty())
        data.put("base64", base64)
        // The MIME type is fixed to audio/mp4, which matches the MPEG_4 container with AAC audio
        // set up in startAudioRecording.
        data.put("mimeType", "audio/mp4")
        data.put("size", size)
        data.put("error", error ?: "")
        emit("audioFileResult", data)
    }

    /**
     * This event carries no callbackId. The page matches the start result by fileName, and warning
     * carries notes such as previous_recording_discarded.
     */
    private fun emitAudioStart(fileName: String, success: Boolean, error: String?, warning: String?) {
        val data = JSONObject()
        data.put("fileName", fileName)
        data.put("success", success)
        data.put("warning", warning ?: "")
        data.put("error", error ?: "")
        emit("audioRecordingStartResult", data)
    }

    private fun emitAudioStop(callbackId: String, file: File?, error: String?) {
        // A stop counts as success only when the file exists and has at least one byte. A clean
        // stop that wrote nothing therefore gets error empty_recording.
        val success = error == null && file != null && file.exists() && file.length() > 0L
        val data = JSONObject()
        data.put("callbackId", callbackId)
        data.put("success", success)
        // success already requires file != null, so the !! here cannot throw. On failure the path
        // is empty while name and size are still reported when a file is known.
        data.put("path", if (success) file!!.absolutePath else "")
        data.put("fileName", file?.name ?: "")
        data.put("size", file?.length() ?: 0L)
        data.put("mimeType", "audio/mp4")
        data.put("error", error ?: if (success) "" else "empty_recording")
        emit("audioRecordingResult", data)
    }

    /**
     * The same object that getContext() returns. Both are the activity, and the two are used
     * interchangeably below.
     */
    private val context: Context = activity

    // Tells the page that a Pro-only API was called when this build is not Pro.
    private fun ensurePro(): Boolean {
        // Returns isPro so callers can return early. Several callers then send their own
        // pro_required result as well, so the page can receive both proRequired and a
        // feature-specific failure for a single call.
        if (!isPro) {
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

    internal fun hasStepPermissionNow(): Boolean {
        // Before Android 10 (Q), ACTIVITY_RECOGNITION is not a runtime permission, so the step
        // counter needs no grant there. The check goes through hasPermission, which also asks the
        // gate.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || hasPermission(Manifest.permission.ACTIVITY_RECOGNITION)
    }

    private fun hasNotificationPermission(): Boolean {
        // Below Android 13 (TIRAMISU) there is no POST_NOTIFICATIONS runtime permission, so this
        // reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun normalizePermission(permission: String): String {
        val value = permission.trim()
        // Short names get the platform prefix: "CAMERA" becomes "android.permission.CAMERA". Names
        // containing a dot, such as " com.example.PERM ", are only trimmed. An empty input stays
        // empty, and callers filter it out.
        if (value.isEmpty() || value.contains('.')) return value
        return "android.permission.$value"
    }

    /**
     * Any sensor name containing "heartRate" is refused as unsupported before the type table is
     * consulted.
     */
    private fun isHeartRate(sensor: String): Boolean = sensor.contains("heartRate")

    private fun enabledLocationProvider(): String? {
        // GPS is preferred over the network provider when both are on. Null means both are off,
        // which callers report as provider_disabled. The passive provider is not considered here.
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
        // Collects the cached fix of the GPS, network and passive providers. A provider that
        // throws SecurityException is skipped rather than failing the whole lookup.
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
        val newest = candidates.maxByOrNull { it.time } ?: return null
        // Keeps the fix with the latest time, but only if it is recent. Example: fixes 20 s and 90
        // s old give the 20 s one, while a newest fix 90 s old gives null because the limit is 60
        // s.
        return newest.takeIf { System.currentTimeMillis() - it.time <= LOCATION_FRESH_MS }
    }

    private fun retryGetLocation(callbackId: String) {
        // Runs the full getLocation again, so the gate, Pro and permission checks all repeat.
        getLocation(callbackId)
    }

    private fun rejectLocationWithoutPermission(callbackId: String) {
        // Answers with locationResult permission_denied instead of prompting again.
        emitLocationResult(callbackId, null, "permission_denied")
    }

    // Answers a single location request: a recent last known fix if there is one,
    // otherwise a one-shot update that gives up after 15 seconds.
    @SuppressLint("MissingPermission")
    private fun startSingleLocationRequest(callbackId: String) {
        if (pendingLocationCallbackId != null) {
            // A new request first ends the one still pending with error "superseded". Only then
            // does this callback id take over the shared pending slot.
            finishSingleLocation(null, "superseded")
        }
        pendingLocationCallbackId = callbackId
        try {
            val provider = enabledLocationProvider()
            if (provider == null) {
                finishSingleLocation(null, "provider_disabled")
                return
            }
            val lastKnown = lastKnownLocation()
            if (lastKnown != null) {
                // A fresh cached fix answers at once with fromLastKnown=true. No listener or
                // timeout is set up in that case.
                finishSingleLocation(lastKnown, null, true)
                return
            }
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    finishSingleLocation(location, null)
                }
            }
            singleLocationListener = listener
            // A null looper makes callbacks arrive on the calling thread's looper, so this method
            // must run on a thread that has one, such as the UI thread.
            locationManager.requestSingleUpdate(provider, listener, null)
            val timeout = Runnable { finishSingleLocation(null, "timeout") }
            locationTimeoutRunnable = timeout
            // Whichever comes first ends the request: a fix or this 15 s timeout.
            // finishSingleLocation removes the other, so only one result is sent.
            mainHandler.postDelayed(timeout, LOCATION_TIMEOUT_MS)
        } catch (e: SecurityException) {
            // A SecurityException here means the location permission was missing when the request
            // was made, even though the caller checked earlier.
            finishSingleLocation(null, "permission_revoked")
        } catch (e: Exception) {
            finishSingleLocation(null, e.message ?: "location_failed")
        }
    }

    internal fun finishSingleLocation(location: Location?, error: String?, fromLastKnown: Boolean = false) {
        // The pending id is taken and cleared first. Late calls from the timeout, the listener or
        // a superseding request then return here without a second event.
        val callbackId = pendingLocationCallbackId ?: return
        pendingLocationCallbackId = null
        // Cancels the timeout and removes the one-shot listener, ignoring removal errors, before
        // the result is emitted. Nothing from this request can then fire afterwards.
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
            // Asks for at most one result. This Geocoder call blocks while it waits for the
            // geocoding service, which is why getAddress runs this method on a new thread.
            val results = geocoder.getFromLocation(latitude, longitude, 1)
            if (results.isNullOrEmpty()) {
                emitAddressResult(callbackId, latitude, longitude, "", "", "no_result")
                return
            }
            val address = results[0]
            // maxAddressLineIndex is -1 when there are no lines, which makes the range empty.
            // Blank lines are dropped, and the rest are joined: "Main St 1" and "Springfield" give
            // "Main St 1, Springfield". With no lines the locality is used, or an empty string.
            val lines = (0..address.maxAddressLineIndex).mapNotNull { index ->
                address.getAddressLine(index)?.takeIf { it.isNotBlank() }
            }
            // The country code falls back to the address locale's country, then to an empty
            // string.
            val countryCode = address.countryCode ?: address.locale?.country ?: ""
            val text = if (lines.isNotEmpty()) lines.joinToString(", ") else address.locality ?: ""
            emitAddressResult(callbackId, latitude, longitude, text, countryCode, null)
        } catch (e: IOException) {
            // IOException (no network or no geocoding service) and IllegalArgumentException (for
            // example latitude outside -90..90) get their own codes. They have to be caught before
            // the general Exception case, which would otherwise hide them.
            emitAddressResult(callbackId, latitude, longitude, "", "", "geocoder_unavailable", e.message)
        } catch (e: IllegalArgumentException) {
            emitAddressResult(callbackId, latitude, longitude, "", "", "invalid_argument", e.message)
        } catch (e: Exception) {
            emitAddressResult(callbackId, latitude, longitude, "", "", "geocode_failed", e.message)
        }
    }

    // Sends a cached audio recording to the page as Base64, up to 16 MiB.
    private fun readAudioFileBase64(fileName: String, callbackId: String) {
        // The name is resolved through resolveCacheFile, so a name that leads outside the cache
        // folder is reported the same way as a missing file, with not_found.
        val file = resolveCacheFile(fileName)
        if (file == null || !file.exists()) {
            emitAudioFileResult(callbackId, fileName, "", 0L, "not_found")
            return
        }
        // The length is checked before reading, so an oversized file is never loaded into memory.
        // A 16 MiB file would grow to about 21.3 MiB of Base64 text, since Base64 takes 4
        // characters for every 3 bytes.
        if (file.length() > MAX_BASE64_FILE_BYTES) {
            emitAudioFileResult(callbackId, fileName, "", file.length(), "file_too_large")
            return
        }
        try {
            // NO_WRAP keeps the output on one line, so the page can place it straight into a data
            // URL.
            val encoded = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
            emitAudioFileResult(callbackId, fileName, encoded, file.length(), null)
        } catch (e: Exception) {
            emitAudioFileResult(callbackId, fileName, "", file.length(), e.message ?: "read_failed")
        }
    }

    // Resolves a name below the cache folder, or null if it would lead outside of it.
    private fun resolveCacheFile(fileName: String): File? {
        return try {
            // Both paths are made canonical, so ".." segments and symlinks are resolved before the
            // comparison.
            val base = context.cacheDir.canonicalFile
            val candidate = File(base, fileName).canonicalFile
            // Appending the separator keeps a sibling such as "cache2" from matching "cache". The
            // cache folder itself also fails, because a name has to point below it.
            if (candidate.path.startsWith(base.path + File.separator)) candidate else null
        } catch (ignored: IOException) {
            null
        }
    }

    // Runs a GET request, following up to five redirects by hand, and reports status and body to the page.
    private fun performHttpGet(url: String, callbackId: String) {
        try {
            var currentUrl = url
            var redirects = 0
            var connection: HttpURLConnection
            while (true) {
                val target = URL(currentUrl)
                connection = target.openConnection() as HttpURLConnection
                // Redirects are followed by hand, so they can be counted and capped by the loop
                // below.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 15000
                connection.readTimeout = 30000
                try {
                    // Sends the WebView's user agent string. If reading it throws anything, the
                    // error is ignored and the connection keeps its default header.
                    connection.setRequestProperty("User-Agent", activity.webView.settings.userAgentString)
                } catch (ignored: Throwable) {}
                connection.connect()
                val code = connection.responseCode
                // The loop stops at the first status that is not 301, 302, 303, 307 or 308, or
                // once 5 redirects have been followed. Example: A→302→B→301→C→200 ends at C with
                // redirects=2, while a sixth redirect response is returned as it is.
                if ((code !in 301..303 && code != 307 && code != 308) || redirects >= 5) break
                val location = connection.getHeaderField("Location")
                // A redirect without a Location header is reported as it is, with its 3xx status
                // and body.
                if (location.isNullOrBlank()) break
                // The Location value is resolved against the current URL, so a relative "/next"
                // keeps the current scheme and host.
                val next = URL(target, location).toString()
                redirects++
                connection.disconnect()
                currentUrl = next
            }
            val responseCode = connection.responseCode
            // For non-2xx statuses the code reads errorStream. When that is null it falls back to
            // inputStream, which can throw for error statuses and then lands in the catch with the
            // exception's message.
            val stream: InputStream? = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream ?: connection.inputStream
            }
            // The whole body is read into one string as UTF-8, whatever charset the response
            // declares. No stream at all gives an empty body.
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            emit("httpResult", JSONObject().apply {
                put("callbackId", callbackId)
                put("status", connection.responseCode)
                put("body", body)
                put("success", connection.responseCode in 200..299)
            })
        } catch (e: Exception) {
            // A failed request carries no status field, only success=false and the message.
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
            // The value sent back is 1 for on and 0 for off. It reuses the float field that the
            // brightness result also uses.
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

    /**
     * Latitude, longitude, accuracy, provider, time and fromLastKnown appear only on success. A
     * failure carries just success=false and the error code.
     */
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

    /**
     * Three shapes are possible: a fix, a status message with no error, or a failure. Example:
     * status "started:gps" goes out with success=true and no coordinates. The rest of this method
     * shows how each shape is built.
     */
    internal fun emitLocationUpdate(callbackId: String, location: Location?, error: String?, status: String?) {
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
                // A null location with a null error is a status-only message. It still reports
                // success=true.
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
            // Success needs a non-empty Base64 string as well as no error.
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
            // With put(name, null), JSONObject removes the key, so a null sensor or error is left
            // out of the event instead of being sent as null.
            put("sensor", sensor)
            put("error", error)
        })
    }

    private fun emitSpecialAccess(callbackId: String, kind: String, granted: Boolean, error: String?) {
        emit("specialAccessResult", JSONObject().apply {
            put("callbackId", callbackId)
            put("kind", kind)
            put("granted", granted)
            put("error", error)
        })
    }

    private fun emitTorchResult(enabled: Boolean, success: Boolean, error: String?) {
        emit("torchResult", JSONObject().apply {
            put("enabled", enabled)
            put("success", success)
            // Unlike most events, a missing error is sent here as JSON null rather than an empty
            // string, so the page should test for null.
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

    private fun launchAppSettings() {
        try {
            val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
            intent.data = Uri.fromParts("package", context.packageName, null)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The success event means the settings screen was launched. It does not mean any
            // setting was changed.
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
            // Android 12 (S) has a dedicated screen for the exact-alarm grant. Earlier versions
            // open the app details page instead, as they have no such grant.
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
            // From Android 8 (O) the per-app notification screen is chosen by the package extra.
            // Older versions fall back to the app details page.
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
            // An unknown kind gives a null intent. requireNotNull throws inside the try, so that
            // case ends as launch_failed, the same as a launch that fails.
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
            // The pair is stored before the launch so onResumeSpecialAccess can report the state
            // when the user comes back. A failed launch clears it again in the catch.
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
                // Creating the channel on every post does not make duplicates. For an existing id
                // the call only updates its name, here taken from a string resource.
                notificationManager.createNotificationChannel(
                    NotificationChannel(
                        NOTIF_CHANNEL,
                        ShellTexts.text(activity, R.string.notification_channel),
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                )
            }
            // NotificationLook.apply receives the new builder and returns it. Title, text,
            // priority, auto-cancel and the optional big-text style are then set on what it
            // returns.
            val builder = NotificationLook.apply(NotificationCompat.Builder(context, NOTIF_CHANNEL), context)
                .apply {
                    setContentTitle(title)
                    setContentText(body)
                    setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    setAutoCancel(true)
                    if (bigText.isNotBlank()) {
                        setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
                    }
                }
            // The current time in milliseconds modulo Int.MAX_VALUE always fits in an Int.
            // Example: 2,147,483,650 gives 3. The page receives the id and can pass it to
            // cancelNotification.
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
        // printCurrentPage returns an error message, or null when the print flow opened. A null
        // result becomes status "opened" with success=true.
        val error = activity.printCurrentPage()
        emit("printResult", JSONObject().apply {
            put("success", error == null)
            put("status", if (error == null) "opened" else "failed")
            put("error", error ?: "")
        })
    }

    private fun launchNotificationPermissionRequest(callbackId: String) {
        // Goes straight to the activity, without the broker's declared-permission filtering that
        // askThen applies.
        activity.requestPermission("android.permission.POST_NOTIFICATIONS", callbackId)
    }

    private fun launchPermissionRequest(permission: String, callbackId: String) {
        activity.requestPermission(permission, callbackId)
    }

    private fun launchPermissionsRequest(permissions: List<String>, callbackId: String) {
        activity.requestPermissions(permissions.toTypedArray(), callbackId)
    }

    private fun requestPermissionsDetailedChecked(permissionsJson: String, callbackId: String, rationale: String?) {
        // Each entry is normalized, so ["CAMERA", ""] becomes ["android.permission.CAMERA"].
        // optString turns a non-string entry into its text form, and JSON that does not parse
        // gives null.
        val requestedPermissions = try {
            val array = JSONArray(permissionsJson)
            (0 until array.length())
                .map { normalizePermission(array.optString(it)) }
                .filter { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }

        // A null list and an empty list are answered the same way, with invalid_argument and an
        // empty results object, and no dialog is shown.
        if (requestedPermissions.isNullOrEmpty()) {
            emit("permissionsDetailedResult", JSONObject().apply {
                put("callbackId", callbackId)
                put("results", JSONObject())
                put("error", "invalid_argument")
            })
            return
        }

        // The checked list, callback id and rationale go to ApiCallThunk, which runs through
        // runOnUiThread.
        runOnUiThread(ApiCallThunk(this, requestedPermissions, callbackId, rationale, 4) as () -> Unit)
    }

    private fun parseSensorRate(optionsJson: String): Pair<String, Int>? {
        // A blank options string, and JSON without a "rate" field, both default to "ui". Bad JSON
        // returns null straight from the catch.
        val value = if (optionsJson.isBlank()) "ui" else {
            try {
                JSONObject(optionsJson).optString("rate", "ui")
            } catch (_: Exception) {
                return null
            }
        }
        // Unknown rate names give null, which startSensorWith reports as invalid_argument.
        // Example: {"rate":"game"} gives ("game", SENSOR_DELAY_GAME).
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
        // Both fields are cleared before stopping, so an exception in stop or release cannot leave
        // them pointing at a dead recorder.
        mediaRecorder = null
        audioRecordingFile = null
        try {
            // stop() throws when nothing was recorded yet, so both calls ignore errors. The return
            // value says whether a recorder existed, and startAudioRecording turns that into
            // previous_recording_discarded.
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
            // A bad image is thrown as IllegalArgumentException so the catch can report it as
            // invalid_argument, apart from storage failures.
            val bitmap = base64ToBitmap(base64) ?: throw IllegalArgumentException("Invalid image data")
            val values = ContentValues()
            values.put("_display_name", displayName)
            values.put("mime_type", "image/png")
            val sdkInt = Build.VERSION.SDK_INT
            // From Android 10 (Q) the entry is marked pending and placed under Pictures through
            // relative_path. Older versions get neither column.
            if (sdkInt >= Build.VERSION_CODES.Q) {
                // Hidden from other apps until the image is fully written.
                values.put("is_pending", 1)
                values.put("relative_path", Environment.DIRECTORY_PICTURES)
            }
            val contentResolver = context.contentResolver
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IOException("Failed to create MediaStore entry")
            // The bitmap is always written as PNG at quality 100, whatever format the input had.
            // PNG is lossless and ignores the quality value.
            contentResolver.openOutputStream(uri)?.use { stream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            }
            // Clearing is_pending makes the finished image visible to other apps and the gallery.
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
                // Only a bad image gives invalid_argument. Any other failure, such as a null
                // insert, becomes save_failed, with the exception text in message.
                put("error", if (e is IllegalArgumentException) "invalid_argument" else "save_failed")
                put("message", e.message ?: "")
            })
        }
    }

    /**
     * Matching ignores case, so "Accelerometer" and "accelerometer" both work. "orientation" is
     * served by the rotation vector sensor, and an unknown name gives -1, which startSensorWith
     * reports as an error.
     */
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

    private fun setAppFileError(code: String) {
        lastAppFileErrorCode = code
    }

    private fun applyScreenBrightness(brightness: Float) {
        // The attributes are changed and assigned back to the window, because the new brightness
        // is applied only on reassignment. Only this window changes; the system setting that
        // getScreenBrightness reads stays as it was.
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
        // The fixed callback id "torch" is what onPermissionResult looks for to replay or drop
        // pendingTorchEnabled.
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
            // FileProvider serves only the paths set up for the "<package>.fileprovider"
            // authority. Any other path throws IllegalArgumentException, which is reported as the
            // share failure message.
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
            // Base64 that cannot be decoded throws into the catch. Input that decodes to zero
            // bytes is reported separately as empty_data.
            if (bytes.isEmpty()) {
                emitShareResult("file", false, "empty_data")
                return
            }
            // The limit is applied to the decoded byte count, not to the length of the Base64
            // text.
            if (bytes.size > MAX_BASE64_FILE_BYTES) {
                emitShareResult("file", false, "file_too_large")
                return
            }
            // Only the last path segment is kept and "shared_" is put in front. Example:
            // "report.pdf" becomes cache/shared_report.pdf, and a later share with the same name
            // overwrites it.
            val file = File(context.cacheDir, "shared_" + fileName.substringAfterLast('/', fileName))
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
            val uriForFile = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
            // This method runs on a background thread, so the chooser is started by an
            // ApiInvokeThunk built with the MIME type and URI and posted to the UI thread.
            runOnUiThread(ApiInvokeThunk(this, mimeType, uriForFile, 5) as () -> Unit)
        } catch (e: Exception) {
            emitShareResult("file", false, e.message ?: "write_failed")
        }
    }

    private fun launchShareText(text: String) {
        try {
            val intent = Intent("android.intent.action.SEND")
            intent.type = "text/plain"
            // The text travels as EXTRA_TEXT with type text/plain. The result is reported as
            // shareResult with kind "text".
            intent.putExtra("android.intent.extra.TEXT", text)
            context.startActivity(Intent.createChooser(intent, "Share"))
            emitShareResult("text", true, null)
        } catch (e: Exception) {
            emitShareResult("text", false, e.message ?: "launch_failed")
        }
    }

    private fun requestNotificationPostPermission() {
        // The fixed id "notification" lets onPermissionResult post or drop pendingNotification
        // once the user answers.
        activity.requestPermission("android.permission.POST_NOTIFICATIONS", "notification")
    }

    @JavascriptInterface
    fun micPermRefused(): Boolean {
        // Records the refusal in the permission broker and returns true, unless the gate refuses
        // the call.
        if (!gate.allows("micPermRefused")) return false
        activity.permissionBroker.micPermissionRefused()
        return true
    }

    @JavascriptInterface
    fun isMicPermRequested(): Boolean {
        if (!gate.allows("isMicPermRequested")) return false
        return activity.isMicPermissionRequested()
    }

    @JavascriptInterface
    fun requestMicPermission() {
        if (!gate.allows("requestMicPermission")) return
        activity.requestMicPermission()
    }

    @JavascriptInterface
    fun smsPermRefused(): Boolean {
        if (!gate.allows("smsPermRefused")) return false
        activity.permissionBroker.smsPermissionRefused()
        return true
    }

    @JavascriptInterface
    fun isSmsPermRequested(): Boolean {
        if (!gate.allows("isSmsPermRequested")) return false
        return activity.isSmsPermissionRequested()
    }

    @JavascriptInterface
    fun sendSms(phone: String?, message: String?, callbackId: String?) {
        if (!gate.allows("sendSms")) return
        // Only local projects may send SMS. Others get an smsResult failure here, and the SMS
        // module is never called.
        if (!activity.isLocalProject()) {
            emitCallback(callbackId ?: "", "sms_not_available_non_local")
            return
        }
        sms.sendSms(phone, message ?: "", callbackId ?: "")
    }

    // Answers an SMS request refused before it reaches the SMS module, in the module's smsResult shape.
    private fun emitCallback(callbackId: String, error: String) {
        // callbackId may be the empty string when the page passed null. The page then has nothing
        // to match the result against.
        emit("smsResult", JSONObject().apply {
            put("callbackId", callbackId)
            put("success", false)
            put("error", error)
        })
    }

    @JavascriptInterface
    fun bluetoothState(): String {
        // A refused gate check reads as "unsupported", so the page cannot tell it apart from a
        // device-level answer with the same value.
        if (!gate.allows("bluetoothState")) return "unsupported"
        return bluetooth.state()
    }

    @JavascriptInterface
    fun bleRequestMtu(deviceId: String?, size: Int, callbackId: String) {
        if (!gate.allows("bleRequestMtu")) return
        bluetooth.requestMtu(deviceId, size, callbackId)
    }

    @JavascriptInterface
    fun btBondedDevices(callbackId: String) {
        if (!gate.allows("btBondedDevices")) return
        bluetooth.bondedDevices(callbackId)
    }

    @JavascriptInterface
    fun btConnect(address: String?, mode: String?, callbackId: String) {
        if (!gate.allows("btConnect")) return
        bluetooth.connectSpp(address, mode, callbackId)
    }

    @JavascriptInterface
    fun btDisconnect(connId: String?) {
        if (!gate.allows("btDisconnect")) return
        bluetooth.disconnectSpp(connId)
    }

    @JavascriptInterface
    fun btWrite(connId: String?, base64: String?, callbackId: String) {
        if (!gate.allows("btWrite")) return
        bluetooth.writeSpp(connId, base64, callbackId)
    }

    @JavascriptInterface
    fun bleStartScan(optionsJson: String?, callbackId: String) {
        if (!gate.allows("bleStartScan")) return
        bluetooth.startScan(optionsJson, callbackId)
    }

    @JavascriptInterface
    fun bleStopScan() {
        if (!gate.allows("bleStopScan")) return
        bluetooth.stopScan()
    }

    @JavascriptInterface
    fun bleDiscover(deviceId: String?, callbackId: String) {
        if (!gate.allows("bleDiscover")) return
        bluetooth.discover(deviceId, callbackId)
    }

    @JavascriptInterface
    fun bleRead(deviceId: String?, serviceUuid: String?, charUuid: String?, callbackId: String) {
        if (!gate.allows("bleRead")) return
        bluetooth.read(deviceId, serviceUuid, charUuid, callbackId)
    }

    @JavascriptInterface
    fun bleWrite(deviceId: String?, serviceUuid: String?, charUuid: String?, base64: String?, withResponse: Boolean, callbackId: String) {
        if (!gate.allows("bleWrite")) return
        bluetooth.write(deviceId, serviceUuid, charUuid, base64, withResponse, callbackId)
    }

    // Speech recognition is reported as unsupported on Android.
    @JavascriptInterface
    fun speechListenStart(language: String?, listenId: String?): Boolean {
        // The gate is still consulted first, and both outcomes return false.
        if (!gate.allows("speechListenStart")) return false
        return false
    }

    @JavascriptInterface
    fun speechListenStop(listenId: String?) {
        if (!gate.allows("speechListenStop")) return
        // no-op on Android
    }

    @JavascriptInterface
    fun speechRecognitionAvailable(): Boolean {
        if (!gate.allows("speechRecognitionAvailable")) return false
        return false
    }

    @JavascriptInterface
    fun bleSubscribe(deviceId: String?, serviceUuid: String?, charUuid: String?, callbackId: String) {
        if (!gate.allows("bleSubscribe")) return
        bluetooth.subscribe(deviceId, serviceUuid, charUuid, callbackId)
    }

    @JavascriptInterface
    fun bleUnsubscribe(deviceId: String?, serviceUuid: String?, charUuid: String?, callbackId: String) {
        if (!gate.allows("bleUnsubscribe")) return
        bluetooth.unsubscribe(deviceId, serviceUuid, charUuid, callbackId)
    }

    @JavascriptInterface
    fun bleDisconnect(deviceId: String?) {
        if (!gate.allows("bleDisconnect")) return
        bluetooth.disconnect(deviceId)
    }

    @JavascriptInterface
    fun bleConnect(deviceId: String?, callbackId: String) {
        if (!gate.allows("bleConnect")) return
        bluetooth.connect(deviceId, callbackId)
    }

    @JavascriptInterface
    fun startAudioRecording(fileName: String) {
        if (!gate.allows("startAudioRecording")) return

        // The checks run in this order: Pro, file name, permission. Each failure sends
        // audioRecordingStartResult with its own error code.
        if (!ensurePro()) {
            emitAudioStart(fileName, false, "pro_required", null)
            return
        }
        if (!isSafeAppFileName(fileName)) {
            emitAudioStart(fileName, false, "invalid_file_name", null)
            return
        }
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            // Without RECORD_AUDIO, askThen asks for it. On a grant this method runs again from
            // the top, so the gate, Pro and name checks repeat; a refusal sends permission_denied.
            askThen(listOf(Manifest.permission.RECORD_AUDIO), { hasPermission(Manifest.permission.RECORD_AUDIO) }, { this.startAudioRecording(fileName) }, { this.emitAudioStart(fileName, false, "permission_denied", null) })
            return
        }
        runOnUiThread {
            try {
                val cacheDir = context.cacheDir
                val outputFile = File(cacheDir, fileName)
                // The file name has already passed isSafeAppFileName; this check compares
                // canonical paths before anything on disk is touched.
                if (!isInsideDir(cacheDir, outputFile)) {
                    emitAudioStart(fileName, false, "invalid_argument", null)
                    return@runOnUiThread
                }
                // A recording still running is stopped and released. Its file is kept on disk but
                // no longer tracked, and the start result carries the note
                // previous_recording_discarded.
                val stale = releaseRecorderQuietly()
                outputFile.parentFile?.mkdirs()
                audioRecordingFile = outputFile

                // From Android 12 (S) the recorder takes a Context. The constructor without
                // arguments is deprecated there.
                val recorder: MediaRecorder = when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> MediaRecorder(context)
                    else -> @Suppress("DEPRECATION") MediaRecorder()
                }

                try {
                    // MediaRecorder accepts these calls only in this order: source, output format,
                    // encoder, output file, prepare, start. A different order throws
                    // IllegalStateException.
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    recorder.setOutputFile(outputFile.absolutePath)
                    recorder.prepare()
                    recorder.start()
                    // mediaRecorder is set only after start() succeeds, so a failed start never
                    // leaves an active recorder behind.
                    mediaRecorder = recorder
                    val note = if (stale) "previous_recording_discarded" else null
                    emitAudioStart(fileName, true, null, note)
                } catch (e: Exception) {
                    // Released after a failed setup so the microphone is not held.
                    // audioRecordingFile, set earlier, is cleared again.
                    try {
                        recorder.release()
                    } catch (_: Exception) {
                    }
                    audioRecordingFile = null
                    Log.e("AndroidAPI", "startAudioRecording failed", e)
                    emitAudioStart(fileName, false, "start_failed", null)
                }
            } catch (e: Exception) {
                audioRecordingFile = null
                Log.e("AndroidAPI", "startAudioRecording setup failed", e)
                emitAudioStart(fileName, false, e.message ?: "start_failed", null)
            }
        }
    }

    @JavascriptInterface
    fun stopAudioRecording(callbackId: String) {
        if (!gate.allows("stopAudioRecording")) return

        if (!ensurePro()) {
            emitAudioStop(callbackId, null, "pro_required")
            return
        }
        runOnUiThread {
            // Both fields are read and cleared before stopping. A second stop call then gets
            // no_active_recording even while this one is still failing.
            val rec = mediaRecorder
            val file = audioRecordingFile
            mediaRecorder = null
            audioRecordingFile = null

            if (rec == null) {
                emitAudioStop(callbackId, null, "no_active_recording")
                return@runOnUiThread
            }

            var stopError: String? = null
            try {
                // stop() throws when the recording holds no valid data, for example when stop
                // follows start almost at once. That becomes stop_failed, and release still runs
                // in the finally block.
                rec.stop()
            } catch (e: Exception) {
                Log.e("AndroidAPI", "stopAudioRecording failed", e)
                stopError = "stop_failed"
            } finally {
                try {
                    rec.release()
                } catch (_: Exception) {
                }
            }

            // Discard the file when stopping failed.
            if (stopError != null && file != null) {
                try {
                    // Deleting the broken file means emitAudioStop sees it as missing and reports
                    // success=false with the stop_failed error.
                    file.delete()
                } catch (_: Throwable) {
                }
            }

            emitAudioStop(callbackId, file, stopError)
        }
    }

    private fun audioPermissionGranted(): Boolean {
        return hasPermission(Manifest.permission.RECORD_AUDIO)
    }

    private fun isInsideDir(baseDir: File, target: File): Boolean {
        // Canonical paths with a trailing separator: with base "cache", "cache/a.m4a" passes while
        // "cache2/a.m4a" and "cache" itself fail. canonicalFile can throw IOException, which
        // reaches the caller's outer catch.
        val basePath = baseDir.canonicalFile.path
        val targetPath = target.canonicalFile.path
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return targetPath.startsWith(prefix)
    }

    private fun emitFileResult(callbackId: String, fileName: String, path: String, size: Long, error: Exception?) {
        try {
            // The event is named fileCreated. A JSONException while building it is only logged,
            // and no event is sent.
            val result = JSONObject()
            result.put("callbackId", callbackId)
            result.put("fileName", fileName)
            if (path != null) {
                result.put("path", path)
                result.put("size", size)
                result.put("error", JSONObject.NULL)
            } else {
                result.put("path", JSONObject.NULL)
                result.put("size", JSONObject.NULL)
                result.put("error", error?.message ?: "write_failed")
            }
            emit("fileCreated", result)
        } catch (e: JSONException) {
            Log.e(TAG, "emitFileResult failed", e)
        }
    }

    // ===== SENSOR HANDLING =====

    private fun startSensorWith(sensorType: String, rate: String, callbackId: String) {
        runOnUiThread {
            // The checks run in this order: heart rate, known type, rate, step permission,
            // availability. Each failure sends a sensorError event and ends this run.
            if (isHeartRate(sensorType)) {
                emitSensorFailure(callbackId, sensorType, "unsupported")
                return@runOnUiThread
            }
            val type = sensorTypeToInt(sensorType)
            // Unknown names are answered with plain English error text instead of a short code.
            if (type == -1) {
                val error = JSONObject()
                error.put("callbackId", callbackId)
                error.put("sensor", sensorType)
                error.put("error", "Unknown sensor type")
                emit("sensorError", error)
                return@runOnUiThread
            }
            val parsedRate = parseSensorRate(rate)
            if (parsedRate == null) {
                emitSensorFailure(callbackId, sensorType, "invalid_argument")
                return@runOnUiThread
            }
            // Only the exact spelling "stepCounter" triggers the ACTIVITY_RECOGNITION request. On
            // a grant the whole start runs again with the same name, rate and callback id.
            if (sensorType == "stepCounter" && !hasStepPermissionNow()) {
                askThen(
                    listOf(Manifest.permission.ACTIVITY_RECOGNITION),
                    ::hasStepPermissionNow,
                    { startSensorWith(sensorType, rate, callbackId) },
                    {
                        val error = JSONObject()
                        error.put("callbackId", callbackId)
                        error.put("sensor", sensorType)
                        error.put("error", "Activity recognition permission not granted")
                        emit("sensorError", error)
                    }
                )
                return@runOnUiThread
            }
            // An earlier listener for the same name is stopped first, so each name has at most one
            // listener. stopSensor also asks the gate and the Pro flag.
            stopSensor(sensorType)
            val sensor = sensorManager.getDefaultSensor(type)
            if (sensor == null) {
                val error = JSONObject()
                error.put("callbackId", callbackId)
                error.put("sensor", sensorType)
                error.put("error", "Sensor not available on this device")
                emit("sensorError", error)
                return@runOnUiThread
            }
            var delay = parsedRate.second
            var rateCapped = false
            // Without HIGH_SAMPLING_RATE_SENSORS on Android 12+, fall back to SENSOR_DELAY_GAME.
            if (parsedRate.first == "fastest" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && !activity.permissionBroker.isDeclared(Manifest.permission.HIGH_SAMPLING_RATE_SENSORS)
            ) {
                delay = SensorManager.SENSOR_DELAY_GAME
                rateCapped = true
            }
            val listener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) {
                    val data = JSONObject()
                    data.put("callbackId", callbackId)
                    data.put("sensor", sensorType)
                    data.put("values", JSONArray(event.values.toList()))
                    data.put("timestamp", event.timestamp)
                    // rateCapped is reported only once, on the first event after the cap, and is
                    // then cleared.
                    if (rateCapped) {
                        data.put("rateCapped", true)
                        rateCapped = false
                    }
                    emit("sensorData", data)
                }

                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
                }
            }
            // Stored under the name exactly as passed, before registering. stopSensor must
            // therefore use the same spelling.
            activeSensors[sensorType] = SensorHolder(type, listener, callbackId)
            sensorManager.registerListener(listener, sensor, delay)
        }
    }

    @JavascriptInterface
    fun startLocationUpdates(callbackId: String) {
        if (!gate.allows("startLocationUpdates")) return

        if (!ensurePro()) {
            emitLocationUpdate(callbackId, null, "pro_required", null)
            return
        }
        if (!hasLocationPermissionNow()) {
            // On a grant this method runs again from the gate check. On a refusal the page gets
            // permission_denied_once.
            askThen(locationPermissions, this::hasLocationPermissionNow, { this.startLocationUpdates(callbackId) }, { this.emitLocationUpdate(callbackId, null, "permission_denied_once", null) })
            return
        }
        runOnUiThread {
            try {
                // Removes any earlier continuous listener before registering a new one.
                // stopLocationUpdates also asks the gate and the Pro flag.
                stopLocationUpdates()
                val provider = enabledLocationProvider()
                if (provider == null) {
                    emitLocationUpdate(callbackId, null, "provider_disabled", null)
                    return@runOnUiThread
                }
                val listener = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        emitLocationUpdate(callbackId, location, null, null)
                    }
                }
                locationListener = listener
                // Updates come at most once per 1000 ms and only after at least 1 m of movement.
                // With no looper argument they are delivered on this thread's looper, here the UI
                // thread.
                locationManager.requestLocationUpdates(provider, 1000L, 1.0f, listener)
                // A status-only event "started:<provider>" confirms the registration before any
                // fix arrives.
                emitLocationUpdate(callbackId, null, null, "started:" + provider)
            } catch (e: SecurityException) {
                emitLocationUpdate(callbackId, null, "permission_revoked", null)
            } catch (e: Exception) {
                emitLocationUpdate(callbackId, null, e.message ?: "updates_failed", null)
            }
        }
    }

    @JavascriptInterface
    fun startCameraPreview() {
        if (!gate.allows("startCameraPreview")) return

        if (!ensurePro()) {
            // A non-Pro call gets cameraPreviewResult with success=false and active=false, in
            // addition to proRequired.
            onCameraPreviewResult(false, false, "pro_required")
            return
        }
        runOnUiThread { activity.startCameraPreview() }
    }

    @JavascriptInterface
    fun stopCameraPreview() {
        if (!gate.allows("stopCameraPreview")) return

        if (!ensurePro()) {
            onCameraPreviewResult(false, false, "pro_required")
            return
        }
        runOnUiThread { activity.stopCameraPreview() }
    }

    @JavascriptInterface
    fun notifyAudioData(base64Data: String, mimeType: String, callbackId: String) {
        if (!gate.allows("notifyAudioData")) return
        Log.d(TAG, "Audio notification: $mimeType")
    }

    @JavascriptInterface
    fun notifyVideoData(base64Data: String, mimeType: String, callbackId: String) {
        if (!gate.allows("notifyVideoData")) return
        Log.d(TAG, "Video notification: $mimeType")
    }

    @JavascriptInterface
    fun sendNotification(title: String, body: String) {
        if (!gate.allows("sendNotification")) return
        try {
            val manager = notificationManager
            // This channel uses a fixed English name, while postNotification uses a string
            // resource. Both share NOTIF_CHANNEL, and whichever call runs last sets the visible
            // channel name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    NOTIF_CHANNEL,
                    "App Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                manager.createNotificationChannel(channel)
            }

            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(context, NOTIF_CHANNEL)
            } else {
                @Suppress("DEPRECATION")
                Notification.Builder(context)
            }

            val notification = builder
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setSmallIcon(AndroidAppIcons.requireNotificationIcon(context))
                .setAutoCancel(true)
                .build()

            // Ids come from the per-instance counter, 1, 2, 3 and so on. They differ from the
            // time-based ids that postNotification uses.
            val nid = notificationId++
            manager.notify(nid, notification)

            try {
                val result = JSONObject()
                // A notification that is blocked, or not permitted from Android 13, is dropped
                // without an error.
                result.put("success", manager.areNotificationsEnabled())
                result.put("notificationId", nid)
                emit("pushNotification", result)
            } catch (e: JSONException) {
                Log.e(TAG, "sendNotification emit failed", e)
            }
        } catch (e: Exception) {
            Log.e(TAG, "sendNotification failed", e)
            val message = e.message ?: "failed"
            try {
                val result = JSONObject()
                result.put("success", false)
                result.put("error", message)
                emit("pushNotification", result)
            } catch (_: JSONException) {
            }
        }
    }

    @JavascriptInterface
    fun showToast(message: String?) {
        if (!gate.allows("showToast")) return
        // Toasts need a looper thread, so they are posted to the UI thread. A null message is
        // passed on to makeText unchanged.
        runOnUiThread { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
    }

    @JavascriptInterface
    fun writeFile(fileName: String, mimeType: String?, content: String, callbackId: String) {
        if (!gate.allows("writeFile")) return

        if (!ensurePro()) return
        runOnUiThread { activity.createFile(fileName, mimeType ?: "*/*", content, callbackId) }
    }

    @JavascriptInterface
    fun adsCanRequestAds(): Boolean {
        if (!gate.allows("adsCanRequestAds")) return false
        // Without an AdMob bridge every ad query answers false, the same as when the gate refuses.
        return adMobBridge?.canRequestAds() ?: false
    }

    @JavascriptInterface
    fun adsGetConsentStatus(): String {
        if (!gate.allows("adsGetConsentStatus")) return "{}"
        // The gate refusal answers "{}". A missing bridge answers with the disabled snapshot
        // instead.
        val status = adMobBridge?.consentStatusJson() ?: disabledConsentResult()
        return status.toString()
    }

    @JavascriptInterface
    fun adsHideBanner() {
        if (!gate.allows("adsHideBanner")) return
        adMobBridge?.hideBanner()
    }

    @JavascriptInterface
    fun adsInitialize() {
        if (!gate.allows("adsInitialize")) return
        if (adMobBridge != null) {
            adMobBridge.initializeFromJs()
            return
        }
        // Without a bridge the page still gets adResult: the disabled snapshot plus
        // initialized=false.
        emit("adResult", disabledConsentResult().put("initialized", false))
    }

    @JavascriptInterface
    fun adsIsPrivacyOptionsRequired(): Boolean {
        if (!gate.allows("adsIsPrivacyOptionsRequired")) return false
        return adMobBridge?.isPrivacyOptionsRequired() ?: false
    }

    @JavascriptInterface
    fun adsLoadBanner() {
        if (!gate.allows("adsLoadBanner")) return
        // An empty unit id makes the two-argument adsLoadBanner fall back to the bridge's
        // configured banner id, and the position defaults to "bottom".
        adsLoadBanner("", "bottom")
    }

    @JavascriptInterface
    fun adsLoadInterstitial() {
        if (!gate.allows("adsLoadInterstitial")) return
        adsLoadInterstitial("")
    }

    @JavascriptInterface
    fun adsLoadRewarded() {
        if (!gate.allows("adsLoadRewarded")) return
        adsLoadRewarded("")
    }

    @JavascriptInterface
    fun adsResetConsent() {
        if (!gate.allows("adsResetConsent")) return
        if (adMobBridge != null) {
            adMobBridge.resetConsent()
            return
        }
        // Without a bridge there is nothing to reset, so the page receives the disabled snapshot
        // as consentResetResult.
        emit("consentResetResult", disabledConsentResult())
    }

    @JavascriptInterface
    fun adsShowBanner() {
        if (!gate.allows("adsShowBanner")) return
        showBannerAd()
    }

    @JavascriptInterface
    fun adsShowInterstitial() {
        if (!gate.allows("adsShowInterstitial")) return
        if (adMobBridge != null) {
            adMobBridge.showInterstitial()
            return
        }
        val result = JSONObject()
        result.put("message", "AdMob not configured")
        emit("adFailedToShow", result)
    }

    @JavascriptInterface
    fun adsShowPrivacyOptionsForm() {
        if (!gate.allows("adsShowPrivacyOptionsForm")) return
        if (adMobBridge != null) {
            adMobBridge.showPrivacyOptions()
            return
        }
        emit("privacyOptionsResult", disabledConsentResult())
    }

    @JavascriptInterface
    fun adsShowRewarded() {
        if (!gate.allows("adsShowRewarded")) return
        adsShowRewarded("")
    }

    @JavascriptInterface
    fun biometricAuthenticate(reason: String?, callbackId: String) {
        if (!gate.allows("biometricAuthenticate")) return
        biometrics.authenticate(reason, callbackId)
    }

    @JavascriptInterface
    fun biometricStatus(): String {
        if (!gate.allows("biometricStatus")) {
            // The gate refusal returns a fixed JSON status with every flag false, in the same
            // field names the biometrics module reports.
            return "{\"status\":\"unsupported\",\"strong\":false,\"deviceCredential\":false,\"error\":\"unsupported\"}"
        }
        return biometrics.status().toString()
    }

    @JavascriptInterface
    fun callNumber(number: String?, callbackId: String) {
        if (!gate.allows("callNumber")) return
        telephony.callNumber(number, callbackId)
    }

    @JavascriptInterface
    fun canScheduleExactAlarms(): Boolean {
        if (!gate.allows("canScheduleExactAlarms")) return false
        // Decided entirely by AlarmReceiver. The answer is false when the gate refuses.
        return AlarmReceiver.canScheduleExactAlarms(context)
    }

    @JavascriptInterface
    fun canUseSpecialAccess(kind: String): Boolean {
        if (!gate.allows("canUseSpecialAccess")) return false
        // Three checks: the kind must be known, its permission declared in the manifest, and then
        // granted. Any miss gives false.
        val permission = SpecialAccess.permissionFor(kind) ?: return false
        if (!activity.permissionBroker.isDeclared(permission)) return false
        return SpecialAccess.isGranted(context, kind)
    }

    @JavascriptInterface
    fun cancelAllNotifications() {
        if (!gate.allows("cancelAllNotifications")) return
        try {
            // Cancels every notification this app has posted, from postNotification and
            // sendNotification alike.
            notificationManager.cancelAll()
            val result = JSONObject()
            result.put("action", "cancelAll")
            result.put("success", true)
            result.put("error", "")
            emit("notificationResult", result)
        } catch (e: Exception) {
            val result = JSONObject()
            result.put("action", "cancelAll")
            result.put("success", false)
            result.put("error", e.message ?: "cancel_failed")
            emit("notificationResult", result)
        }
    }

    @JavascriptInterface
    fun cancelNotification(id: Int) {
        if (!gate.allows("cancelNotification")) return
        try {
            // Works with ids from either source, the time-based ids of postNotification or the
            // counter ids of sendNotification.
            notificationManager.cancel(id)
            val result = JSONObject()
            result.put("action", "cancel")
            result.put("notificationId", id)
            result.put("success", true)
            result.put("error", "")
            emit("notificationResult", result)
        } catch (e: Exception) {
            Log.w("AndroidAPI", "cancelNotification failed: " + e.message)
            val result = JSONObject()
            result.put("action", "cancel")
            result.put("notificationId", id)
            result.put("success", false)
            result.put("error", "cancel_failed")
            emit("notificationResult", result)
        }
    }

    @JavascriptInterface
    fun cancelScheduledNotification(id: String) {
        // A non-Pro call returns after ensurePro has sent proRequired, without a
        // scheduledNotificationResult.
        if (!gate.allows("cancelScheduledNotification") || !ensurePro()) return
        try {
            AlarmReceiver.cancelAlarm(context, id)
            val result = JSONObject()
            result.put("id", id)
            result.put("cancelled", true)
            result.put("success", true)
            result.put("error", "")
            emit("scheduledNotificationResult", result)
        } catch (e: Exception) {
            val result = JSONObject()
            result.put("id", id)
            result.put("cancelled", false)
            result.put("success", false)
            result.put("error", e.message ?: "cancel_failed")
            emit("scheduledNotificationResult", result)
        }
    }

    @JavascriptInterface
    fun cancelVibrate() {
        if (!gate.allows("cancelVibrate")) return
        try {
            // With no vibrator there is nothing to cancel. Errors are logged and no event is sent.
            defaultVibrator()?.cancel()
        } catch (e: Exception) {
            Log.w("AndroidAPI", "cancelVibrate failed: " + e.message)
        }
    }

    @JavascriptInterface
    fun lorraDexGateEnter(token: String) {
        // The token goes straight to gate.enter. No allows check runs before it, unlike most other
        // bridge methods.
        gate.enter(token)
    }

    @JavascriptInterface
    fun lorraDexGateExit() {
        gate.exit()
    }

    // Whether a location permission is granted.
    internal fun hasLocationPermissionNow(): Boolean =
        locationPermissions.any { ContextCompat.checkSelfPermission(getContext(), it) == PackageManager.PERMISSION_GRANTED }

    @JavascriptInterface
    fun capturePhoto(callbackId: String) {
        if (!gate.allows("capturePhoto")) return
        // An AndroidApiSupplier built with the callback id is posted to the UI thread through
        // runOnUiThread.
        runOnUiThread(AndroidApiSupplier(this, callbackId, 14) as () -> Unit)
    }

    @JavascriptInterface
    fun composeEmail(optionsJson: String?, callbackId: String) {
        if (!gate.allows("composeEmail")) return
        intents.composeEmail(optionsJson, callbackId)
    }

    @JavascriptInterface
    fun composeSms(phoneNumber: String?, message: String?, callbackId: String) {
        if (!gate.allows("composeSms")) return
        intents.composeSms(phoneNumber, message, callbackId)
    }

    @JavascriptInterface
    fun compressImage(base64Data: String, maxDimension: Int, quality: Int, callbackId: String) {
        if (!gate.allows("compressImage")) return
        // A new thread runs the work, so decoding and recompressing the image do not block the
        // bridge call.
        Thread { media.compressImage(base64Data, maxDimension, quality, callbackId) }.start()
    }

    @JavascriptInterface
    fun deleteContact(contactId: String?, callbackId: String) {
        if (!gate.allows("deleteContact")) return
        contactsCalendar.deleteContact(contactId, callbackId)
    }

    @JavascriptInterface
    fun deleteEvent(eventId: String?, callbackId: String) {
        if (!gate.allows("deleteEvent")) return
        contactsCalendar.deleteEvent(eventId, callbackId)
    }

    @JavascriptInterface
    fun dial(phoneNumber: String?, callbackId: String) {
        if (!gate.allows("dial")) return
        intents.dial(phoneNumber, callbackId)
    }

    @JavascriptInterface
    fun downloadBlobUrl(blobUrl: String, fileName: String, mimeType: String) {
        // Uses the main WebView and the window name "AndroidAPI" for the callback into the bridge.
        downloadBlobUrlIn(null, "AndroidAPI", blobUrl, fileName, mimeType)
    }

    // Reads the blob inside the page and hands it back to the bridge as a data URL.
    fun downloadBlobUrlIn(view: WebView?, bridgeName: String, blobUrl: String, fileName: String, mimeType: String) {
        // A data: URL already holds its bytes, so it goes straight to the activity without running
        // any script.
        if (blobUrl.startsWith("data:")) {
            activity.downloadDataUri(blobUrl, fileName, mimeType)
            return
        }
        // JSONObject.quote makes a JavaScript string literal with escaping. A quote or backslash
        // in a file name therefore cannot break out of the script string.
        val quotedUrl = JSONObject.quote(blobUrl)
        val quotedFileName = JSONObject.quote(fileName)
        val quotedMimeType = JSONObject.quote(mimeType)
        // The blob is fetched inside the page, since a blob: URL resolves only where it was
        // created. The script reads it as a data URL and calls onBlobDownloaded, or
        // onBlobDownloadError, on window[bridgeName].
        val script = """
            (function() {
                const url = $quotedUrl;
                const bridge = window[${JSONObject.quote(bridgeName)}];
                fetch(url)
                    .then(response => response.blob())
                    .then(blob => {
                        const reader = new FileReader();
                        reader.onloadend = function() {
                            if (bridge && bridge.onBlobDownloaded) {
                                bridge.onBlobDownloaded(reader.result, $quotedFileName, blob.type || $quotedMimeType);
                            }
                        };
                        reader.onerror = function() {
                            if (bridge && bridge.onBlobDownloadError) {
                                bridge.onBlobDownloadError('Failed to read blob');
                            }
                        };
                        reader.readAsDataURL(blob);
                    })
                    .catch(error => {
                        if (bridge && bridge.onBlobDownloadError) {
                            bridge.onBlobDownloadError(error.message || 'Failed to fetch blob');
                        }
                    });
            })();
        """.trimIndent()
        // The view, bridge and script go to ApiDispatchRunnable, posted on the activity's UI
        // thread, where evaluateJavascript has to run.
        activity.runOnUiThread(ApiDispatchRunnable(view, this, script, 2))
    }

    @JavascriptInterface
    fun downloadDataUri(dataUri: String, fileName: String, mimeType: String) {
        activity.downloadDataUri(dataUri, fileName, mimeType)
    }

    // Dispatches an event to window.onAndroidEvent and as a DOM CustomEvent.
    internal fun emit(event: String, data: JSONObject) {
        // data.toString() is JSON, so it is placed in the script unquoted as an object literal,
        // while the event name is quoted. Example: emit("torchResult", obj) calls
        // window.onAndroidEvent("torchResult", obj) and dispatches a torchResult CustomEvent whose
        // detail is obj.
        val payload = data.toString()
        val script = """
            (function() {
                try {
                    var eventName = ${JSONObject.quote(event)};
                    var payload = $payload;
                    if (window.onAndroidEvent) {
                        window.onAndroidEvent(eventName, payload);
                    }
                    window.dispatchEvent(new CustomEvent(eventName, { detail: payload }));
                } catch(e) {
                    console.error('Error dispatching Android event:', e);
                }
            })();
        """.trimIndent()
        // Posted, not run inline, so emit can be called from any thread. Events run in the order
        // they were posted.
        mainHandler.post(ApiEventRunnable(this, script, 5))
    }

    @JavascriptInterface
    fun getAddress(latitude: Double, longitude: Double, callbackId: String) {
        if (!gate.allows("getAddress")) return
        if (!ensurePro()) {
            emitAddressResult(callbackId, latitude, longitude, "", "", "pro_required")
            return
        }
        // Geocoder.isPresent() is false when the device has no geocoding backend. That case is
        // answered at once, without starting a thread.
        if (!Geocoder.isPresent()) {
            emitAddressResult(callbackId, latitude, longitude, "", "", "geocoder_unavailable")
            return
        }
        // getFromLocation blocks, so it runs on a new thread. The result still reaches the page
        // through emit.
        Thread { resolveAddress(latitude, longitude, callbackId) }.start()
    }

    @JavascriptInterface
    fun getDeviceInfo(): String {
        if (!gate.allows("getDeviceInfo")) return "{}"
        val info = JSONObject()
        info.put("model", Build.MODEL)
        info.put("manufacturer", Build.MANUFACTURER)
        info.put("androidVersion", Build.VERSION.RELEASE)
        info.put("sdk", Build.VERSION.SDK_INT)
        return info.toString()
    }

    @JavascriptInterface
    fun hasPermission(permission: String): Boolean {
        if (!gate.allows("hasPermission")) return false
        // Expects the full permission name. Unlike getPermissionStatus, no "android.permission."
        // prefix is added here.
        return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED
    }

    @JavascriptInterface
    fun getScreenBrightness(): Int {
        // Gives -1 when the gate refuses or when the setting cannot be read.
        if (!gate.allows("getScreenBrightness")) return -1
        return try {
            // Current screen brightness setting (0–255).
            Settings.System.getInt(getContext().contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        } catch (e: Exception) {
            -1
        }
    }

    @JavascriptInterface
    fun getBatteryLevel(): Int {
        if (!gate.allows("getBatteryLevel")) return -1
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its
        // last value without subscribing to future ones.
        val batteryStatus = getContext().registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // Integer percentage. Example: level 45 and scale 50 give 45 × 100 / 50 = 90, and level 1
        // of scale 3 gives 33 by integer division. A missing level or a scale of 0 or less gives
        // -1.
        return if (level < 0 || scale <= 0) -1 else (level * 100 / scale)
    }

    @JavascriptInterface
    fun getAppInfo(): String {
        if (!gate.allows("getAppInfo")) return "{}"
        val info = JSONObject()
        try {
            val pkgInfo = getContext().packageManager.getPackageInfo(getContext().packageName, 0)
            info.put("packageName", getContext().packageName)
            info.put("versionName", pkgInfo.versionName ?: "")
            // longVersionCode exists from Android 9 (P). Earlier versions fall back to the int
            // versionCode.
            info.put("versionCode", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pkgInfo.longVersionCode else pkgInfo.versionCode)
            info.put("appName", getContext().applicationInfo.loadLabel(getContext().packageManager).toString())
        } catch (e: Exception) {
            // A failed package lookup still returns isPro, deviceSdk and targetSdk, together with
            // this error.
            info.put("error", e.message ?: "package_info_failed")
        }
        info.put("isPro", isPro)
        info.put("deviceSdk", Build.VERSION.SDK_INT)
        info.put("targetSdk", getContext().applicationInfo.targetSdkVersion)
        return info.toString()
    }

    @JavascriptInterface
    fun getDeclaredPermissions(): String {
        if (!gate.allows("getDeclaredPermissions")) return "[]"
        return JSONArray(activity.permissionBroker.declaredPermissions().toList()).toString()
    }

    @JavascriptInterface
    fun getPermissionStatus(permission: String): String {
        if (!gate.allows("getPermissionStatus")) return ""
        // The name is normalized first, so "CAMERA" and "android.permission.CAMERA" give the same
        // status.
        return activity.permissionBroker.status(normalizePermission(permission))
    }

    @JavascriptInterface
    fun isOnline(): Boolean {
        if (!gate.allows("isOnline")) return false
        return try {
            // With no ConnectivityManager, or after any exception, the answer is online. With no
            // active network or no capabilities it is offline. Only NET_CAPABILITY_INTERNET is
            // checked.
            val cm = getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return true
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (_: Exception) {
            true
        }
    }

    @JavascriptInterface
    fun getNetworkType(): String {
        if (!gate.allows("getNetworkType")) return ""
        return try {
            val cm = getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return "unknown"
            val network = cm.activeNetwork ?: return "none"
            val caps = cm.getNetworkCapabilities(network) ?: return "none"
            // Transports are tested in the order wifi, cellular, ethernet. A network that has
            // several, such as wifi plus cellular, reports the first match.
            when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> "other"
                else -> "none"
            }
        } catch (_: Exception) {
            "unknown"
        }
    }

    @JavascriptInterface
    fun deleteAppFile(fileName: String): Boolean {
        if (!gate.allows("deleteAppFile")) return false
        // Returns a boolean and leaves the reason in lastAppFileErrorCode: invalid_file_name,
        // not_found, delete_failed, or empty on success.
        val safeName = appFileOrNull(fileName) ?: return false
        return try {
            if (!safeName.exists()) {
                setAppFileError("not_found")
                false
            } else if (safeName.delete()) {
                setAppFileError("")
                true
            } else {
                setAppFileError("delete_failed")
                false
            }
        } catch (e: Exception) {
            Log.w("AndroidAPI", "deleteAppFile failed: ${e.message}")
            setAppFileError("delete_failed")
            false
        }
    }

    @JavascriptInterface
    fun getAudioFileBase64(fileName: String, callbackId: String) {
        if (!gate.allows("getAudioFileBase64")) return
        // The name is checked here as a plain name; the file itself is read on a new thread
        // through AndroidAPIRunnable.
        if (!isSafeAppFileName(fileName)) {
            emitAudioFileResult(callbackId, fileName, "", 0L, "invalid_file_name")
            return
        }
        Thread(AndroidAPIRunnable(this, fileName, callbackId)).start()
    }

    @JavascriptInterface
    fun getLaunchDeepLink(): String {
        if (!gate.allows("getLaunchDeepLink")) return ""
        // A null deep link from the activity is returned as an empty string.
        return activity.getLaunchDeepLink() ?: ""
    }

    @JavascriptInterface
    fun getLocation(callbackId: String) {
        if (!gate.allows("getLocation")) return
        if (!ensurePro()) {
            emitLocationResult(callbackId, null, "pro_required")
            return
        }
        if (!hasLocationPermissionNow()) {
            // askThen receives AndroidApiSupplier objects built with this callback id for the
            // grant and refusal paths. Another supplier handles the case where the permission is
            // already granted.
            askThen(
                locationPermissions,
                this::hasLocationPermissionNow,
                AndroidApiSupplier(this, callbackId, 11),
                AndroidApiSupplier(this, callbackId, 12)
            )
            return
        }
        runOnUiThread(AndroidApiSupplier(this, callbackId, 13) as () -> Unit)
    }

    @JavascriptInterface
    fun copyToClipboard(text: String) {
        if (!gate.allows("copyToClipboard")) return
        // Clipboard access is posted to the UI thread through an AndroidApiSupplier built with the
        // text.
        runOnUiThread(AndroidApiSupplier(this, text, 2) as () -> Unit)
    }

    @JavascriptInterface
    fun keepScreenOn(enabled: Boolean) {
        if (!gate.allows("keepScreenOn")) return
        // Window flags are changed on the UI thread. The result arrives as a screenSettingResult
        // event.
        runOnUiThread { applyKeepScreenOn(enabled) }
    }

    @JavascriptInterface
    fun getTelephonyInfo(): String {
        if (!gate.allows("getTelephonyInfo")) return "{}"
        return telephony.info()
    }

    @JavascriptInterface
    fun getWifiInfo(): String {
        if (!gate.allows("getWifiInfo")) return "{}"
        return localNetwork.wifiInfoJson()
    }

    @JavascriptInterface
    fun getDndStatus(): String {
        if (!gate.allows("getDndStatus")) return "{}"
        return system.dndStatusJson()
    }

    @JavascriptInterface
    fun hideBannerAd() {
        if (!gate.allows("hideBannerAd")) return
        adsHideBanner()
    }

    @JavascriptInterface
    fun httpGet(url: String, callbackId: String) {
        if (!gate.allows("httpGet")) return
        // A network call cannot run on the main thread, so the request runs on a new thread
        // through AndroidAPIRunnable.
        Thread(AndroidAPIRunnable(url, this, callbackId)).start()
    }

    @JavascriptInterface
    fun insertCalendarEvent(eventJson: String?, callbackId: String) {
        if (!gate.allows("insertCalendarEvent")) return
        intents.insertCalendarEvent(eventJson, callbackId)
    }

    @JavascriptInterface
    fun insertContact(contactJson: String?, callbackId: String) {
        if (!gate.allows("insertContact")) return
        contactsCalendar.insertContact(contactJson, callbackId)
    }

    @JavascriptInterface
    fun insertEvent(eventJson: String?, callbackId: String) {
        if (!gate.allows("insertEvent")) return
        contactsCalendar.insertEvent(eventJson, callbackId)
    }

    @JavascriptInterface
    fun irStatus(): String {
        if (!gate.allows("irStatus")) return "{}"
        return system.irStatusJson()
    }

    @JavascriptInterface
    fun irTransmit(carrierFrequencyHz: Int, patternText: String?, callbackId: String) {
        if (!gate.allows("irTransmit")) return
        system.irTransmit(carrierFrequencyHz, patternText, callbackId)
    }

    @JavascriptInterface
    fun isBannerAdLoaded(): Boolean {
        if (!gate.allows("isBannerAdLoaded")) return false
        return adMobBridge?.isBannerLoaded() ?: false
    }

    @JavascriptInterface
    fun isInterstitialAdLoaded(): Boolean {
        if (!gate.allows("isInterstitialAdLoaded")) return false
        return adMobBridge?.isInterstitialLoaded() ?: false
    }

    @JavascriptInterface
    fun isRewardedAdLoaded(): Boolean {
        if (!gate.allows("isRewardedAdLoaded")) return false
        return adMobBridge?.isRewardedLoaded() ?: false
    }

    @JavascriptInterface
    fun lastAppFileError(): String {
        if (!gate.allows("lastAppFileError")) return ""
        // The code left by the latest app-file call on any thread. An empty string means that call
        // succeeded.
        return lastAppFileErrorCode
    }

    @JavascriptInterface
    fun listAppFiles(): String {
        if (!gate.allows("listAppFiles")) return "[]"
        // Returns a JSON array of name, size and lastModified for every visible file below
        // filesDir, including files in subfolders.
        val files = JSONArray()
        try {
            val filesDir = getContext().filesDir
            // onEnter prunes hidden folders so they are not walked at all. The filter then drops
            // dot-named files, such as the temps writeTextAtomically leaves. Example:
            // "notes/a.txt" is listed, while ".cache/x" and "notes/.b.tmp" are not.
            filesDir.walkTopDown()
                .onEnter { directory -> directory == filesDir || !isReservedAppFileName(directory.relativeTo(filesDir).path) }
                .filter { it.isFile }
                .forEach { file ->
                    val name = file.relativeTo(filesDir).path
                    if (!isReservedAppFileName(name)) {
                        val entry = JSONObject()
                        entry.put("name", name)
                        entry.put("size", file.length())
                        entry.put("lastModified", file.lastModified())
                        files.put(entry)
                    }
                }
            // On success the error code is cleared. An exception partway through keeps the entries
            // collected so far and sets read_failed.
            setAppFileError("")
        } catch (e: Exception) {
            Log.w("AndroidAPI", "listAppFiles failed: ${e.message}")
            setAppFileError("read_failed")
        }
        return files.toString()
    }

    @JavascriptInterface
    fun listCalendars(callbackId: String) {
        if (!gate.allows("listCalendars")) return
        contactsCalendar.listCalendars(callbackId)
    }

    @JavascriptInterface
    fun loadBannerAd() {
        if (!gate.allows("loadBannerAd")) return
        adsLoadBanner()
    }

    @JavascriptInterface
    fun loadInterstitialAd() {
        if (!gate.allows("loadInterstitialAd")) return
        adsLoadInterstitial("")
    }

    @JavascriptInterface
    fun loadRewardedAd() {
        if (!gate.allows("loadRewardedAd")) return
        adsLoadRewarded("")
    }

    @JavascriptInterface
    fun nfcCancelWrite(callbackId: String) {
        if (!gate.allows("nfcCancelWrite")) return
        nfc.cancelWrite(callbackId)
    }

    @JavascriptInterface
    fun nfcStartReading(optionsJson: String?, callbackId: String) {
        if (!gate.allows("nfcStartReading")) return
        nfc.startReading(optionsJson, callbackId)
    }

    @JavascriptInterface
    fun nfcState(): String {
        if (!gate.allows("nfcState")) return "unsupported"
        return nfc.availability()
    }

    @JavascriptInterface
    fun nfcStopReading(callbackId: String) {
        if (!gate.allows("nfcStopReading")) return
        nfc.stopReading(callbackId)
    }

    internal fun runOnUiThread(action: () -> Unit) {
        // Runs inline when already on the main thread, so UI callers keep their order. From bridge
        // threads the action is posted to mainHandler.
        if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post { action() }
    }

    private fun getContext(): Context = activity

    @JavascriptInterface
    fun nfcWriteNdef(recordsJson: String?, optionsJson: String?, callbackId: String) { if (!gate.allows("nfcWriteNdef")) return;
        // Pro-only: a non-Pro call is answered through the NFC module's write result with
        // pro_required, and nothing is written.
        if (!ensurePro()) { nfc.emitWrite(callbackId, "pro_required"); return }; nfc.writeNdef(recordsJson, optionsJson, callbackId) }
    @JavascriptInterface
    fun nsdDiscover(serviceType: String?, callbackId: String) { if (!gate.allows("nsdDiscover")) return; localNetwork.nsdDiscover(serviceType, callbackId) }
    @JavascriptInterface
    fun nsdStop(callbackId: String) { if (!gate.allows("nsdStop")) return; localNetwork.nsdStop(callbackId) }
    @JavascriptInterface
    fun onBlobDownloadError(message: String) {
        // Called from the blob fetch script when fetching or reading fails. The message is logged
        // and sent on as blobDownloadError.
        Log.e("AndroidAPI", "Blob download error: $message")
        emit("blobDownloadError", JSONObject().apply { put("message", message) })
    }

    /** Receives a downloaded blob as a data URL and saves it through the activity. */
    @JavascriptInterface
    fun onBlobDownloaded(dataUrl: String, fileName: String, mimeType: String) { if (!gate.allows("onBlobDownloaded")) return
        activity.downloadDataUri(dataUrl, fileName, mimeType)
    }

    fun onCameraPreviewResult(success: Boolean, active: Boolean, error: String?) {
        // active tells the page whether a preview is running after the call, separately from
        // whether the call itself succeeded.
        emit("cameraPreviewResult", JSONObject().apply {
            put("success", success)
            put("active", active)
            put("error", error ?: "")
        })
    }

    fun onCameraResult(callbackId: String, success: Boolean, base64: String?, error: String?) {
        // A null image or error is sent as an empty string, so the page can always read both
        // fields.
        emit("cameraResult", JSONObject().apply {
            put("callbackId", callbackId)
            put("success", success)
            put("base64", base64 ?: "")
            put("error", error ?: "")
        })
    }

    internal fun onDestroyNfc() { nfc.onDestroy() }

    internal fun onDestroySystem() { system.onDestroy() }

    fun onDownloadResult(fileName: String, success: Boolean, error: String?) {
        emit("downloadResult", JSONObject().apply {
            put("fileName", fileName)
            put("success", success)
            put("error", error ?: "")
        })
    }

    fun onFilePicked(callbackId: String, content: String?, error: String?) {
        emit("filePicked", JSONObject().apply {
            put("callbackId", callbackId)
            // success needs content and no error. An empty string still counts as content.
            put("success", content != null && error == null)
            put("content", content ?: "")
            put("error", error ?: "")
        })
    }

    fun onFileWritten(callbackId: String, success: Boolean, error: String?) {
        emit("fileWritten", JSONObject().apply {
            put("callbackId", callbackId)
            put("success", success)
            put("error", error ?: "")
        })
    }

    internal fun onPauseNfc() { nfc.onPause() }

    fun onPermissionResult(callbackId: String, permission: String, granted: Boolean) {
        // Resume an action that was waiting on this grant before emitting the generic event.
        if (callbackId == "torch") {
            // The stash is read and cleared whatever the outcome, so one answer replays it at most
            // once.
            val enabled = pendingTorchEnabled
            pendingTorchEnabled = null
            if (granted) {
                // Example: setTorch(true) without CAMERA stores true. A grant then turns the torch
                // on and sends torchResult; a denial sends torchResult with permission_denied.
                if (enabled != null) applyTorch(enabled)
            } else if (enabled != null) {
                emitTorchResult(enabled, false, "permission_denied")
            }
        }
        if (callbackId == "notification") {
            // Same pattern for a notification stashed by showNotification: posted on a grant, or
            // answered with permission_denied on a denial.
            val pending = pendingNotification
            pendingNotification = null
            if (granted) {
                if (pending != null) postNotification(pending.first, pending.second, pending.third)
            } else if (pending != null) {
                emit("notificationResult", JSONObject().apply {
                    put("action", "post"); put("success", false); put("error", "permission_denied")
                })
            }
        }
        // The generic permissionResult is always sent last, including for the torch and
        // notification ids.
        emit("permissionResult", JSONObject().apply {
            put("callbackId", callbackId)
            put("permission", permission)
            put("granted", granted)
        })
    }

    /**
     * Emits the outcome of a multi-permission request.
     * [results] maps each requested permission to whether it was granted.
     */
    fun onPermissionsResult(callbackId: String, results: Map<String, Boolean>) {
        val resultsObj = JSONObject()
        // The map is copied entry by entry into a JSON object keyed by permission name.
        for ((perm, granted) in results) resultsObj.put(perm, granted)
        emit("permissionsResult", JSONObject().apply {
            put("callbackId", callbackId)
            put("results", resultsObj)
        })
    }

    internal fun onResumeNfc() { nfc.onResume() }

    /** Re-queries a pending special-access grant after returning from the settings screen. */
    internal fun onResumeSpecialAccess() {
        val (kind, callbackId) = pendingSpecialAccess ?: return
        pendingSpecialAccess = null   // always consume on resume — the system settings screen returned
        val granted = SpecialAccess.isGranted(context, kind)
        // The error is empty, not null, so the key stays in the JSON event.
        emitSpecialAccess(callbackId, kind, granted, "")
    }

    internal fun onStartSystem() { system.onStart() }

    internal fun onStopSystem() { system.onStop() }

    /** Open app's system settings page. */
    @JavascriptInterface fun openAppSettings() { if (!gate.allows("openAppSettings")) return
        // Launching an activity happens on the UI thread; the result arrives as appSettingsResult.
        runOnUiThread { launchAppSettings() }
    }

    /**
     * openAppStorePage — opens an app's store page.
     */
    @JavascriptInterface
    fun openAppStorePage(packageName: String?, callbackId: String) { if (!gate.allows("openAppStorePage")) return; intents.openAppStorePage(packageName, callbackId) }

    /**
     * openExactAlarmSettings — opens the system screen where the user grants this
     * app "Allow setting alarms and reminders" (SCHEDULE_EXACT_ALARM).
     */
    @JavascriptInterface fun openExactAlarmSettings() { if (!gate.allows("openExactAlarmSettings")) return; runOnUiThread { launchExactAlarmSettings() } }

    /** openMap — opens a map through the intent module. */
    @JavascriptInterface
    fun openMap(query: String?, callbackId: String) { if (!gate.allows("openMap")) return; intents.openMap(query, callbackId) }

    /** Open the system screen for adjusting the app's notification channel importance/sound/vibration. */
    @JavascriptInterface fun openNotificationSettings() { if (!gate.allows("openNotificationSettings")) return; runOnUiThread { launchNotificationSettings() } }

    /**
     * openSettings — generic system settings screen.
     */
    @JavascriptInterface
    fun openSettings(action: String?, callbackId: String) { if (!gate.allows("openSettings")) return; intents.openSettings(action, callbackId) }

    /** Opens the system toggle for a special-access permission.
     *  Unknown kinds emit invalid_argument, undeclared permissions emit not_declared,
     *  and an already-granted permission emits granted=true right away. */
    @JavascriptInterface
    fun openSpecialAccessSettings(kind: String, callbackId: String) {
        if (!gate.allows("openSpecialAccessSettings")) return
        val perm = SpecialAccess.permissionFor(kind)
        if (perm == null) { emitSpecialAccess(callbackId, kind, false, "invalid_argument"); return }
        if (!activity.permissionBroker.isDeclared(perm)) { emitSpecialAccess(callbackId, kind, false, "not_declared"); return }
        if (SpecialAccess.isGranted(context, kind)) { emitSpecialAccess(callbackId, kind, true, ""); return }  // idempotent fast-path
        // Only the launch needs the UI thread. The checks above run on the calling thread and can
        // answer at once.
        runOnUiThread { launchSpecialAccessSettings(kind, callbackId) }
    }

    /**
     * Reads plain text from the Android system clipboard.
     */
    @JavascriptInterface
    fun pasteFromClipboard(): String { if (!gate.allows("pasteFromClipboard")) return ""
        return try {
            // Only the text of the first item is returned. No clip, a non-text item, or an error
            // each give an empty string.
            if (!clipboard.hasPrimaryClip()) return ""
            val clip = clipboard.primaryClip
            clip?.getItemAt(0)?.text?.toString() ?: ""
        } catch (e: Exception) { "" }
    }

    // ── Contact picker ───────────────────────────────────────────────────────

    /** pickContact — opens the contact picker through the intent module. */
    @JavascriptInterface
    fun pickContact(kind: String?, callbackId: String) { if (!gate.allows("pickContact")) return; intents.pickContact(kind, callbackId) }

    /** Open the system file picker. */
    @JavascriptInterface
    fun pickFile(mimeType: String, callbackId: String) { if (!gate.allows("pickFile")) return
        runOnUiThread { launchFilePicker(mimeType, callbackId) } }

    @JavascriptInterface
    fun pickMedia(kind: String?, callbackId: String) { if (!gate.allows("pickMedia")) return; media.pickMedia(kind, callbackId) }

    @JavascriptInterface fun printPage() { mainHandler.post(AndroidApiRunnable(this, 0)) }

    // ── Contacts / calendar query ────────────────────────────────────────────

    /**
     * queryContacts — filtered read of the device contacts list.
     * [filter] is passed to the contacts module unchanged.
     */
    @JavascriptInterface
    fun queryContacts(filter: String?, callbackId: String) { if (!gate.allows("queryContacts")) return; contactsCalendar.queryContacts(filter, callbackId) }

    /**
     * queryEvents — filtered read of calendar events.
     * [filter] is passed to the calendar module unchanged.
     */
    @JavascriptInterface
    fun queryEvents(filter: String?, callbackId: String) { if (!gate.allows("queryEvents")) return; contactsCalendar.queryEvents(filter, callbackId) }

    /**
     * queryMedia — queries photos or videos from the device gallery.
     * Pro feature; otherwise fails with pro_required.
     */
    @JavascriptInterface
    fun queryMedia(mediaType: String?, callbackId: String) { if (!gate.allows("queryMedia")) return
        // Non-Pro calls fail through the media module with pro_required, in the shape the module
        // uses for query results.
        if (!ensurePro()) { media.failQuery(callbackId, "pro_required"); return }
        media.queryMedia(mediaType, callbackId)
    }

    /**
     * readAppFile — reads a text file resolved by [appFileOrNull].
     * Returns the file contents, or an empty string when the file does not exist,
     * is too large (over 16 MiB), or cannot be read.
     */
    @JavascriptInterface fun readAppFile(fileName: String): String { if (!gate.allows("readAppFile")) return ""; val file = appFileOrNull(fileName) ?: return ""
        return try {
            // isFile is false for directories as well as missing paths, and both are reported as
            // not_found.
            if (!file.isFile) { setAppFileError("not_found"); return "" }
            // 16,777,216 bytes is 16 MiB, the same limit as MAX_BASE64_FILE_BYTES.
            if (file.length() > 16777216L) { setAppFileError("file_too_large"); return "" }
            // readText decodes the file as UTF-8, the Kotlin default.
            val text = file.readText()
            setAppFileError("")
            text
        } catch (e: Exception) { Log.w("AndroidAPI", "readAppFile failed: ${e.message}"); setAppFileError("read_failed"); "" }
        catch (e: OutOfMemoryError) { setAppFileError("file_too_large"); "" }
    }

    // ── Media file picker ─────────────────────────────────────────────────────

    /**
     * readMediaFile — reads a photo or video through the media module.
     * Pro feature; otherwise fails with pro_required.
     */
    @JavascriptInterface fun readMediaFile(kind: String?, callbackId: String) { if (!gate.allows("readMediaFile")) return
        // Non-Pro calls fail through the media module's file result with pro_required.
        if (!ensurePro()) { media.failFile(callbackId, "pro_required"); return }
        media.readMediaFile(kind, callbackId)
    }

    /**
     * Asks the user to enable Bluetooth.
     */
    @JavascriptInterface fun requestEnableBluetooth(callbackId: String) { if (!gate.allows("requestEnableBluetooth")) return; bluetooth.requestEnable(callbackId) }

    /** Request POST_NOTIFICATIONS on Android 13+. Pre-33 devices emit granted:true immediately.
     *  Emits {type:"permissionResult", callbackId, permission, granted}. */
    @JavascriptInterface
    fun requestNotificationPermission(callbackId: String) { if (!gate.allows("requestNotificationPermission")) return
        // On Android 13 and newer the request goes through the activity's gated request. Earlier
        // versions answer granted=true at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            runOnUiThread {
                activity.requestPermissionGated("android.permission.POST_NOTIFICATIONS", callbackId)
            }
        } else {
            emit("permissionResult", JSONObject().apply {
                put("callbackId", callbackId)
                put("permission", "android.permission.POST_NOTIFICATIONS")
                put("granted", true)
            })
        }
    }

    /** requestPermission — requests a single permission at runtime. */
    @JavascriptInterface
    fun requestPermission(permission: String, callbackId: String) { if (!gate.allows("requestPermission")) return; runOnUiThread { activity.requestPermissionGated(permission, callbackId) } }

    /**
     * requestPermissions — batch multi-permission request.
     * [permissionsJson] is a JSON array string, e.g. ["android.permission.CAMERA","android.permission.ACCESS_FINE_LOCATION"];
     * input that does not parse is treated as an empty list.
     */
    @JavascriptInterface
    fun requestPermissions(permissionsJson: String, callbackId: String) { if (!gate.allows("requestPermissions")) return
        // Entries are not normalized here, so they must be full permission names. Bad JSON becomes
        // an empty list that is still passed on.
        val permissions = try {
            val arr = JSONArray(permissionsJson)
            (0 until arr.length()).map { arr.optString(it) }
        } catch (_: Exception) {
            emptyList()
        }
        runOnUiThread { activity.requestPermissionsGated(permissions, callbackId) }
    }

    /**
     * requestPermissionsDetailed — multi-permission request with a per-permission outcome.
     */
    @JavascriptInterface
    fun requestPermissionsDetailed(permissionsJson: String, callbackId: String) { if (!gate.allows("requestPermissionsDetailed")) return; requestPermissionsDetailedChecked(permissionsJson, callbackId, null) }

    /**
     * requestPinShortcut — asks the launcher to pin a shortcut described by [payloadJson].
     */
    @JavascriptInterface
    fun requestPinShortcut(payloadJson: String?, callbackId: String) { if (!gate.allows("requestPinShortcut")) return; intents.requestPinShortcut(payloadJson, callbackId) }

    /**
     * saveToGallery — writes a base64 image to the device gallery (Pro feature).
     * Emits gallerySaveResult with permission_denied when storage access is missing.
     */
    @JavascriptInterface
    fun saveToGallery(fileName: String, base64Image: String, callbackId: String) { if (!gate.allows("saveToGallery")) return
        // A non-Pro call returns after the proRequired event, without any gallerySaveResult.
        if (!ensurePro()) return
        // API < 29 needs WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            !hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")
        ) {
            emit("gallerySaveResult", JSONObject().apply {
                put("callbackId", callbackId); put("success", false); put("error", "permission_denied")
            })
            return
        }
        // Runs on the UI thread, so decoding the Base64 and PNG compression happen there too.
        runOnUiThread { writeImageToGallery(base64Image, fileName, callbackId) }
    }

    /** scheduleNotification — four-argument overload that passes 0 as the last argument. */
    @JavascriptInterface fun scheduleNotification(id: String, title: String, message: String, triggerAtMillis: Long) { if (!gate.allows("scheduleNotification")) return; scheduleNotification(id, title, message, triggerAtMillis, 0L) }

    /**
     * secureDelete — removes the value stored under [key] and returns an error code
     * ("invalid_argument" when the call is not allowed).
     */
    @JavascriptInterface
    fun secureDelete(key: String?): String { if (!gate.allows("secureDelete")) return "invalid_argument"
        // A refused gate returns "invalid_argument"; otherwise the biometrics module supplies the
        // code.
        return biometrics.secureDelete(key)
    }

    /**
     * secureLoad — retrieves the value stored under [key].
     */
    @JavascriptInterface
    fun secureLoad(key: String?, reason: String?, callbackId: String) { if (!gate.allows("secureLoad")) return; biometrics.secureLoad(key, reason, callbackId) }

    /**
     * secureStore — stores [value] under [key].
     */
    @JavascriptInterface
    fun secureStore(key: String?, value: String?, reason: String?, callbackId: String) { if (!gate.allows("secureStore")) return; biometrics.secureStore(key, value, reason, callbackId) }

    /** Sets an alarm through the intent module. */
    @JavascriptInterface
    fun setAlarmClock(jsonPayload: String?, callbackId: String) { if (!gate.allows("setAlarmClock")) return; intents.setAlarmClock(jsonPayload, callbackId) }

    /**
     * Normalizes the brightness value, then applies it on the UI thread, where window
     * attributes must be touched.
     */
    @JavascriptInterface
    fun setScreenBrightness(value: Float) { if (!gate.allows("setScreenBrightness")) return
        val clamped = normalizeScreenBrightness(value)
        runOnUiThread { applyScreenBrightness(clamped) }
    }

    /** Creates a countdown timer through the intent module. */
    @JavascriptInterface
    fun setTimer(seconds: Int, label: String?, skipUi: Boolean, callbackId: String) { if (!gate.allows("setTimer")) return; intents.setTimer(seconds, label, skipUi, callbackId) }

    /**
     * setTorch — toggles the flashlight. If the CAMERA permission is missing, the
     * enabled flag is stashed in pendingTorchEnabled and the permission is requested.
     * onPermissionResult replays the stored flag on grant, or emits
     * torchResult{success:false,error:"permission_denied"} on deny.
     */
    @JavascriptInterface
    fun setTorch(enabled: Boolean) { if (!gate.allows("setTorch")) return
        if (ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            pendingTorchEnabled = enabled
            // The permission request starts on the UI thread. The stashed flag waits for
            // onPermissionResult with id "torch".
            runOnUiThread { requestTorchPermission() }
            return
        }
        applyTorch(enabled)
    }

    /**
     * Sets the wallpaper through the intent module.
     */
    @JavascriptInterface
    fun setWallpaper(assetPath: String?, target: String?, callbackId: String) { if (!gate.allows("setWallpaper")) return; intents.setWallpaper(assetPath, target, callbackId) }

    /**
     * shareFile — shares the file at [filePath] through the system share sheet.
     */
    @JavascriptInterface
    fun shareFile(filePath: String, mimeType: String?) { if (!gate.allows("shareFile")) return; runOnUiThread { launchShareFile(filePath, mimeType) } }

    /**
     * shareFileFromBase64 — shares base64-encoded data as [fileName] from a background
     * thread. An unsafe file name is rejected with invalid_file_name.
     *
     * @param fileName   must be a plain basename, e.g. "exported_data.html"
     * @param base64Data Base64-encoded file content
     * @param mimeType   MIME type, e.g. "text/html"
     */
    @JavascriptInterface
    fun shareFileFromBase64(fileName: String, base64Data: String, mimeType: String) { if (!gate.allows("shareFileFromBase64")) return; if (!isSafeAppFileName(fileName)) { emitShareResult("file", false, "invalid_file_name"); return };
        // Decoding and writing happen on a new thread; only the share launch goes back to the UI
        // thread.
        Thread { writeAndShareBase64File(base64Data, fileName, mimeType) }.start()
    }

    /**
     * shareText — opens the share sheet for plain text.
     */
    @JavascriptInterface
    fun shareText(text: String) { if (!gate.allows("shareText")) return; runOnUiThread { launchShareText(text) } }

    /** shouldShowRequestPermissionRationale — returns false if the check throws. */
    @JavascriptInterface
    fun shouldShowRequestPermissionRationale(permission: String): Boolean { if (!gate.allows("shouldShowRequestPermissionRationale")) return false;
        return try {
            // Asks the system whether to show an explanation before requesting the permission
            // again. Any exception gives false.
            androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
        } catch (_: Exception) {
            false
        }
    }

    @JavascriptInterface
    fun showBannerAd() { if (!gate.allows("showBannerAd")) return; adMobBridge?.showBanner() }

    @JavascriptInterface fun showInterstitialAd() { if (!gate.allows("showInterstitialAd")) return; adsShowInterstitial() }

    /**
     * Two-argument overload of showNotification that passes an empty third argument.
     */
    @JavascriptInterface
    fun showNotification(title: String, message: String) { if (!gate.allows("showNotification")) return; showNotification(title, message, "") }

    @JavascriptInterface fun showRewardedAd() { if (!gate.allows("showRewardedAd")) return; adsShowRewarded("") }

    @JavascriptInterface
    fun scheduleNotification(id: String, title: String, message: String, triggerAtMillis: Long, repeatIntervalMillis: Long) {
        if (!gate.allows("scheduleNotification")) return

        if (!ensurePro()) {
            emit("scheduledNotificationResult", JSONObject().apply {
                put("id", id)
                put("success", false)
                put("error", "pro_required")
            })
            return
        }
        // triggerAtMillis is a delay from now, not an absolute time, and negative values count as
        // 0. Example: 60000 schedules one minute ahead.
        val triggerAt = System.currentTimeMillis() + triggerAtMillis.coerceAtLeast(0)
        val result = AlarmReceiver.scheduleAlarm(getContext(), id, title, message, triggerAt, repeatIntervalMillis)
        val warnings = mutableListOf<String>()
        // Warnings are joined with commas, for example
        // "inexact_alarm,notification_permission_missing". An alarm that is scheduled but inexact
        // still reports success.
        if (result.success && !result.exact) warnings.add("inexact_alarm")
        if (result.success && !hasNotificationPermission()) {
            warnings.add("notification_permission_missing")
        }
        emit("scheduledNotificationResult", JSONObject().apply {
            put("id", id)
            put("success", result.success)
            put("exact", result.exact)
            put("triggerAt", triggerAt)
            put("warning", warnings.joinToString(","))
            // A failed schedule carries the fixed code alarm_failed. exact and triggerAt are still
            // sent.
            put("error", if (result.success) "" else "alarm_failed")
        })
    }

    @JavascriptInterface
    fun showNotification(title: String, message: String, bigText: String) {
        if (!gate.allows("showNotification")) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // Remember the notification and post it once the permission is granted.
            pendingNotification = Triple(title, message, bigText)
            // askThen runs on the UI thread. On a grant, AndroidApiGetter runs; on a refusal, the
            // stash is cleared and a permission_denied notificationResult is sent.
            runOnUiThread {
                askThen(
                    listOf(Manifest.permission.POST_NOTIFICATIONS),
                    { hasNotificationPermission() },
                    AndroidApiGetter(this, 14),
                    {
                        pendingNotification = null
                        emit("notificationResult", JSONObject().apply {
                            put("action", "post"); put("success", false); put("error", "permission_denied")
                        })
                    }
                )
            }
            return
        }
        // With the permission present, or below Android 13, the notification is posted at once on
        // the calling thread.
        postNotification(title, message, bigText)
    }

    @JavascriptInterface
    fun stopLocationUpdates() {
        if (!gate.allows("stopLocationUpdates")) return
        if (!ensurePro()) return
        // A removal error is ignored, and the listener reference is dropped either way.
        locationListener?.let { try { locationManager.removeUpdates(it) } catch (e: Exception) {} }
        locationListener = null
    }

    @JavascriptInterface
    fun startSensor(sensorType: String, callbackId: String) {
        if (!gate.allows("startSensor")) return
        if (!ensurePro()) return
        // Passes an empty options string, which parseSensorRate reads as rate "ui".
        startSensorWith(sensorType, "", callbackId)
    }

    @JavascriptInterface
    fun startSensor(sensorType: String, optionsJson: String, callbackId: String) {
        if (!gate.allows("startSensor")) return
        if (!ensurePro()) return
        startSensorWith(sensorType, optionsJson, callbackId)
    }

    @JavascriptInterface
    fun stopSensor(sensorType: String) {
        if (!gate.allows("stopSensor")) return

        if (!ensurePro()) return
        // Removing a name that is not running does nothing.
        activeSensors.remove(sensorType)?.let { sensorManager.unregisterListener(it.listener) }
    }

    @JavascriptInterface
    fun stopAllSensors() {
        if (!gate.allows("stopAllSensors")) return

        if (!ensurePro()) return
        // Every registered listener is unregistered, then the map is emptied, so a later start of
        // any name begins fresh.
        activeSensors.values.forEach { sensorManager.unregisterListener(it.listener) }
        activeSensors.clear()
    }

    @JavascriptInterface
    fun writeAppFile(fileName: String, content: String): Boolean {
        if (!gate.allows("writeAppFile")) return false

        val safeFile = appFileOrNull(fileName)
        if (safeFile == null) {
            // appFileOrNull has already recorded invalid_file_name.
            return false
        } else {
            try {
                // Goes through the temp file and rename, so a failed write leaves the old content
                // in place.
                writeTextAtomically(safeFile, content)
                setAppFileError("")
                return true
            } catch (e: Exception) {
                Log.w("AndroidAPI", "writeAppFile failed: ${e.message}")
                setAppFileError("write_failed")
                return false
            }
        }
    }

    @JavascriptInterface
    fun vibrate(milliseconds: Int) {
        if (!gate.allows("vibrate")) return

        try {
            val vib = defaultVibrator() ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Durations below 1 ms become 1, so 0 or -50 vibrate for 1 ms. A missing vibrator
                // returns silently without any event.
                vib.vibrate(VibrationEffect.createOneShot(milliseconds.coerceAtLeast(1).toLong(), VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION") vib.vibrate(milliseconds.coerceAtLeast(1).toLong())
            }
        } catch (e: Exception) { Log.w("AndroidAPI", "vibrate failed: ${e.message}") }
    }

    @JavascriptInterface
    fun vibratePattern(patternJson: String, repeat: Int) {
        if (!gate.allows("vibratePattern")) return
        val pattern = parseVibratePattern(patternJson)
        // Bad JSON, a negative entry and an empty array are all answered with invalid_pattern,
        // echoing the raw input.
        if (pattern == null || pattern.isEmpty()) {
            emit("vibrateResult", JSONObject().apply {
                put("success", false)
                put("error", "invalid_pattern")
                put("pattern", patternJson)
            })
            return
        }
        try {
            val vib = defaultVibrator()
            if (vib == null) {
                emit("vibrateResult", JSONObject().apply {
                    put("success", false)
                    put("error", "no_vibrator")
                })
                return
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The pattern alternates wait and vibrate durations, starting with a wait, so [0,
                // 200, 100, 200] buzzes twice. repeat is the index to loop from, or -1 to play
                // once; an index outside the pattern throws.
                vib.vibrate(VibrationEffect.createWaveform(pattern, repeat))
            } else {
                @Suppress("DEPRECATION")
                vib.vibrate(pattern, repeat)
            }
            emit("vibrateResult", JSONObject().apply {
                put("success", true)
                put("steps", pattern.size)
                put("repeat", repeat)
                put("error", "")
            })
        } catch (e: Exception) {
            emit("vibrateResult", JSONObject().apply {
                put("success", false)
                put("error", e.message ?: "vibrate_failed")
            })
        }
    }

    @JavascriptInterface
    fun watchScreenCapture(enabled: Boolean) : Boolean{
        if (!gate.allows("watchScreenCapture")) return false

        // Returns the system module's answer, or false when the gate refuses.
        return system.watchScreenCapture(enabled)
    }

    /**
     * One running sensor registration. stopSensor and stopAllSensors unregister through its
     * listener.
     */
    data class SensorHolder(val type: Int, val listener: SensorEventListener, val callbackId: String)

    @JavascriptInterface
    fun updateContact(id: String?, infoJson: String?, callbackId: String) {
        if (!gate.allows("updateContact")) return

        contactsCalendar.updateContact(id, infoJson, callbackId)
    }

    @JavascriptInterface
    fun updateEvent(id: String?, infoJson: String?, callbackId: String) {
        if (!gate.allows("updateEvent")) return

        contactsCalendar.updateEvent(id, infoJson, callbackId)
    }

    /**
     * These short methods call the local network module only when the gate allows. Refused calls
     * return silently, without an event.
     */
    @JavascriptInterface fun tcpConnect(id: String?, port: Int, callbackId: String) { if (gate.allows("tcpConnect")) localNetwork.tcpConnect(id, port, callbackId) }
    @JavascriptInterface fun tcpSend(connId: Int, data: String?, callbackId: String) { if (gate.allows("tcpSend")) localNetwork.tcpSend(connId, data, callbackId) }
    @JavascriptInterface fun tcpClose(connId: Int) { if (gate.allows("tcpClose")) localNetwork.tcpClose(connId) }
    @JavascriptInterface fun udpSend(host: String?, port: Int, data: String?, callbackId: String) { if (gate.allows("udpSend")) localNetwork.udpSend(host, port, data, callbackId) }
    @JavascriptInterface fun udpListen(port: Int, callbackId: String) { if (gate.allows("udpListen")) localNetwork.udpListen(port, callbackId) }
    @JavascriptInterface fun udpClose(id: Int) { if (gate.allows("udpClose")) localNetwork.udpClose(id) }
    @JavascriptInterface
    fun capturePhoto(callbackId: String, facing: String) { if (gate.allows("capturePhoto")) runOnUiThread { activity.capturePhoto(callbackId, facing) } }

    @JavascriptInterface
    fun adsLoadBanner(adUnitId: String) {
        if (!gate.allows("adsLoadBanner")) return
        adsLoadBanner(adUnitId, "bottom")
    }

    @JavascriptInterface
    fun adsLoadBanner(adUnitId: String, position: String) {
        if (!gate.allows("adsLoadBanner")) return
        // An empty ID falls back to the one configured in the bridge.
        var unitId = adUnitId.trim()
        // An empty id falls back to the bridge's banner id; with no bridge the id stays blank.
        if (unitId.isBlank()) unitId = adMobBridge?.bannerId ?: ""
        // Still blank means neither the page nor the bridge supplied an id. With no bridge at all,
        // this is where the page learns of it.
        if (unitId.isBlank()) {
            emit("adFailedToLoad", JSONObject().apply { put("message", "Banner Ad Unit ID not configured") })
            return
        }
        adMobBridge?.loadBanner(unitId, position)
    }

    @JavascriptInterface
    fun adsLoadInterstitial(adUnitId: String) {
        if (!gate.allows("adsLoadInterstitial")) return
        var unitId = adUnitId.trim()
        // Same fallback as the banner: a blank id uses the bridge's interstitial id.
        if (unitId.isBlank()) unitId = adMobBridge?.interstitialId ?: ""
        if (unitId.isBlank()) {
            emit("adFailedToLoad", JSONObject().apply { put("message", "Interstitial Ad Unit ID not configured") })
            return
        }
        adMobBridge?.loadInterstitial(unitId)
    }

    @JavascriptInterface
    fun adsLoadRewarded(adUnitId: String) {
        if (!gate.allows("adsLoadRewarded")) return
        var unitId = adUnitId.trim()
        // Same fallback as the banner: a blank id uses the bridge's rewarded id.
        if (unitId.isBlank()) unitId = adMobBridge?.rewardedId ?: ""
        if (unitId.isBlank()) {
            emit("adFailedToLoad", JSONObject().apply { put("message", "Rewarded Ad Unit ID not configured") })
            return
        }
        adMobBridge?.loadRewarded(unitId)
    }

    @JavascriptInterface
    fun adsShowBanner(position: String) {
        if (!gate.allows("adsShowBanner")) return
        showBannerAd(position)
    }

    @JavascriptInterface
    fun adsShowRewarded(callbackName: String) {
        if (!gate.allows("adsShowRewarded")) return
        showRewardedAd(callbackName)
    }

    @JavascriptInterface fun showBannerAd(position: String) { if (!gate.allows("showBannerAd")) return
        // Sets the bridge's banner position before showing. Without a bridge nothing happens and
        // no event is sent.
        adMobBridge?.apply {
            bannerPosition = position
            showBanner()
        }
    }
    @JavascriptInterface fun showRewardedAd(callbackName: String) {
        if (!gate.allows("showRewardedAd")) return

        if (adMobBridge != null) {
            // A blank callback name is passed as null.
            adMobBridge.showRewarded(callbackName.trim().ifBlank { null })
        } else {
            emit("adFailedToShow", JSONObject().apply { put("message", "AdMob not configured") })
        }
    }
    @JavascriptInterface
    fun loadBannerAd(adUnitId: String) {
        if (!gate.allows("loadBannerAd")) return
        adsLoadBanner(adUnitId)
    }

    @JavascriptInterface
    fun loadBannerAd(adUnitId: String, position: String) {
        if (!gate.allows("loadBannerAd")) return
        adsLoadBanner(adUnitId, position)
    }

    @JavascriptInterface
    fun loadInterstitialAd(adUnitId: String) {
        if (!gate.allows("loadInterstitialAd")) return
        adsLoadInterstitial(adUnitId)
    }

    @JavascriptInterface
    fun loadRewardedAd(adUnitId: String) {
        if (!gate.allows("loadRewardedAd")) return
        adsLoadRewarded(adUnitId)
    }

    @JavascriptInterface
    fun requestPermissionsDetailed(permissionsJson: String, callbackId: String, trigger: String?) {
        if (!gate.allows("requestPermissionsDetailed")) return
        // The third argument is passed on as the rationale, which ensurePermissionsDetailed trims
        // and cuts to 500 characters.
        requestPermissionsDetailedChecked(permissionsJson, callbackId, trigger)
    }
}
