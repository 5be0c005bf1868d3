package com.lorradex.schoolschedule;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;
import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript-callable API for the web app.
 */
class AndroidAPI(private val activity: WebViewActivity, private val adMobBridge: AdMobBridge?) {

    // Gate consulted by every bridge method before it runs.
    private val gate = BridgeGate(activity)

    private var audioRecordingFile: File? = null
    private var locationListener: LocationListener? = null
    private var mediaRecorder: MediaRecorder? = null

    private val bluetooth = BluetoothApis(activity, this)
    private val biometrics = BiometricApis(activity, this)
    private val telephony = TelephonyApis(activity, this) { activity.isLocalProject() }

    @JavascriptInterface
    fun micPermRefused(): Boolean {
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
    fun sendSms(phone: String, message: String?, callbackId: String?) {
        if (!activity.isLocalProject()) {
            emitCallback(callbackId ?: "", "sms_not_available_non_local")
            return
        }
        activity.sendSms(phone, message ?: "", callbackId ?: "")
    }

    @JavascriptInterface
    fun bluetoothState(): String {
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
        if (!audioPermissionGranted()) {
            askThen(
                listOf(Manifest.permission.RECORD_AUDIO),
                { hasPermission(Manifest.permission.RECORD_AUDIO) },
                { startAudioRecording(fileName) },
                { emitAudioStart(fileName, false, "permission_denied", null) }
            )
            return
        }
        runOnUiThread {
            try {
                val cacheDir = context.cacheDir
                val outputFile = File(cacheDir, fileName)
                if (!isInsideDir(cacheDir, outputFile)) {
                    emitAudioStart(fileName, false, "invalid_argument", null)
                    return@runOnUiThread
                }
                val stale = releaseRecorderQuietly()
                outputFile.parentFile?.mkdirs()
                audioRecordingFile = outputFile

                val recorder: MediaRecorder = when {
                    Build.VERSION.SDK_INT >= 31 -> MediaRecorder(context)
                    else -> @Suppress("DEPRECATION") MediaRecorder()
                }

                try {
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    recorder.setOutputFile(outputFile.absolutePath)
                    recorder.prepare()
                    recorder.start()
                    mediaRecorder = recorder
                    val note = if (stale) "previous_recording_discarded" else null
                    emitAudioStart(fileName, true, null, note)
                } catch (e: Exception) {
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
        runOnUiThread {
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
        val basePath = baseDir.canonicalFile.path
        val targetPath = target.canonicalFile.path
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return targetPath.startsWith(prefix)
    }

    private fun emitFileResult(callbackId: String, fileName: String, path: String, size: Long, error: Exception?) {
        try {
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

    private val activeSensors = mutableMapOf<String, SensorHolder>()

    private fun startSensorWith(sensorType: String, rate: String, callbackId: String) {
        runOnUiThread {
            if (isHeartRate(sensorType)) {
                emitSensorFailure(callbackId, sensorType, "unsupported")
                return@runOnUiThread
            }
            val type = sensorTypeToInt(sensorType)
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
            if (parsedRate.first == "fastest" && Build.VERSION.SDK_INT >= 31
                && !activity.permissionBroker.isDeclared(Manifest.permission.HIGH_SAMPLING_RATE_SENSORS)
            ) {
                delay = 1
                rateCapped = true
            }
            val listener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) {
                    val data = JSONObject()
                    data.put("callbackId", callbackId)
                    data.put("sensor", sensorType)
                    data.put("values", JSONArray(event.values.toList()))
                    data.put("timestamp", event.timestamp)
                    if (rateCapped) {
                        data.put("rateCapped", true)
                        rateCapped = false
                    }
                    emit("sensorData", data)
                }

                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
                }
            }
            activeSensors[sensorType] = SensorHolder(type, listener, callbackId)
            sensorManager.registerListener(listener, sensor, delay)
        }
    }

    @JavascriptInterface
    fun startLocationUpdates(callbackId: String) {
        if (!gate.allows("startLocationUpdates")) return
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            askThen(
                listOf(Manifest.permission.ACCESS_FINE_LOCATION),
                { hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) },
                { startLocationUpdates(callbackId) },
                { emitLocationUpdate(callbackId, null, "permission_denied", null) }
            )
            return
        }
        runOnUiThread {
            try {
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
                locationManager.requestLocationUpdates(provider, 1000L, 1.0f, listener)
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
        runOnUiThread { activity.startCameraPreview() }
    }

    @JavascriptInterface
    fun stopCameraPreview() {
        if (!gate.allows("stopCameraPreview")) return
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
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "App Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                manager.createNotificationChannel(channel)
            }

            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(context, CHANNEL_ID)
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

            val nid = notificationId++
            manager.notify(nid, notification)

            try {
                val result = JSONObject()
                result.put("success", true)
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
        runOnUiThread { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
    }

    @JavascriptInterface
    fun writeFile(fileName: String, mimeType: String?, content: String, callbackId: String) {
        if (!gate.allows("writeFile")) return
        runOnUiThread { activity.createFile(fileName, mimeType ?: "*/*", content, callbackId) }
    }

    @JavascriptInterface
    fun adsCanRequestAds(): Boolean {
        if (!gate.allows("adsCanRequestAds")) return false
        return adMobBridge?.canRequestAds() ?: false
    }

    @JavascriptInterface
    fun adsGetConsentStatus(): String {
        if (!gate.allows("adsGetConsentStatus")) return "{}"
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
        return AlarmReceiver.canScheduleExactAlarms(context)
    }

    @JavascriptInterface
    fun canUseSpecialAccess(kind: String): Boolean {
        if (!gate.allows("canUseSpecialAccess")) return false
        val permission = SpecialAccess.permissionFor(kind) ?: return false
        if (!activity.permissionBroker.isDeclared(permission)) return false
        return SpecialAccess.isGranted(context, kind)
    }

    @JavascriptInterface
    fun cancelAllNotifications() {
        if (!gate.allows("cancelAllNotifications")) return
        try {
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
            defaultVibrator()?.cancel()
        } catch (e: Exception) {
            Log.w("AndroidAPI", "cancelVibrate failed: " + e.message)
        }
    }

}
