package com.lorradex.schoolschedule

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.SensorEventListener
import android.location.LocationListener
import android.os.Build
import android.os.VibrationEffect
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.core.content.ContextCompat
import org.json.JSONObject

/**
 * Bridge exposed to page script. Every exposed method first asks gate.allows with its own name and
 * returns early if refused. Most device features also require ensurePro(), and many report refusal
 * through an event so a script callback is not left waiting.
 */
class AndroidAPI(
    activity: WebViewActivity,
    proEnabled: Boolean = false,
    private val adMobBridge: AdMobBridge? = null,
    private val gate: BridgeGate
) {

    private var locationListener: LocationListener? = null
    /**
     * Holds only one notification. A second showNotification call made while the permission prompt
     * is open replaces the first.
     */
    private var pendingNotification: Triple<String, String, String>? = null
    /**
     * Keyed by the script's sensorType string, so each type has at most one registered listener.
     */
    private val activeSensors: MutableMap<String, SensorHolder> = mutableMapOf()
    private val contactsCalendar = ContactsCalendarApis(this)
    private val system = SystemApis(this)
    private val localNetwork = LocalNetworkApis(this)
    private val locationPermissions: List<String> = listOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    companion object {
    }

    @JavascriptInterface
    fun showToast(message: String) {
        if (!gate.allows("showToast")) return
        // Methods marked @JavascriptInterface are called off the main thread, so UI work such as a
        // Toast is posted to it.
        runOnUiThread { Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show() }
    }

    @JavascriptInterface
    fun writeFile(fileName: String, content: String, encoding: String?, callbackId: String) {
        if (!gate.allows("writeFile")) return

        if (!ensurePro()) return
        runOnUiThread { system.writeFile(fileName, content, encoding, callbackId) }
    }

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
        // triggerAtMillis is a delay from now, not an absolute time, and negative values are
        // clamped to zero. For example, a delay of 5000 gives now + 5000, and -200 gives now.
        val triggerAt = System.currentTimeMillis() + triggerAtMillis.coerceAtLeast(0)
        val result = AlarmReceiver.scheduleAlarm(getContext(), id, title, message, triggerAt, repeatIntervalMillis)
        val warnings = mutableListOf<String>()
        // Warnings are only added when scheduling succeeded. They are joined with commas, and the
        // field is an empty string when there are none.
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
            put("error", if (result.success) "" else "alarm_failed")
        })
    }

    @JavascriptInterface
    fun showNotification(title: String, message: String, bigText: String) {
        if (!gate.allows("showNotification")) return
        // POST_NOTIFICATIONS is only a runtime permission from API 33. Below that the notification
        // is posted directly.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // Remember the notification and post it once the permission is granted.
            pendingNotification = Triple(title, message, bigText)
            runOnUiThread {
                askThen(
                    listOf(Manifest.permission.POST_NOTIFICATIONS),
                    { hasNotificationPermission() },
                    {
                        // Posts whatever is pending when the grant arrives, which is the latest
                        // request rather than necessarily this call's.
                        pendingNotification?.let { pending ->
                            postNotification(pending.first, pending.second, pending.third)
                        }
                        pendingNotification = null
                    },
                    { pendingNotification = null }
                )
            }
            return
        }
        postNotification(title, message, bigText)
    }

    @JavascriptInterface
    fun startAudioRecording(fileName: String) {
        if (!gate.allows("startAudioRecording")) return

        if (!ensurePro()) {
            emitAudioStart(fileName, false, "pro_required", null)
            return
        }
        // The name is checked before asking for the microphone, so an invalid name never triggers
        // a permission prompt.
        if (!isSafeAppFileName(fileName)) {
            emitAudioStart(fileName, false, "invalid_file_name", null)
            return
        }
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            // On grant this re-enters startAudioRecording, which runs the gate, pro and name
            // checks again before recording.
            askThen(listOf(Manifest.permission.RECORD_AUDIO), { hasPermission(Manifest.permission.RECORD_AUDIO) }, { this.startAudioRecording(fileName) }, { this.emitAudioStart(fileName, false, "permission_denied", null) })
            return
        }
        runOnUiThread { audio.start(fileName) }
    }

    @JavascriptInterface
    fun stopAudioRecording(callbackId: String) {
        if (!gate.allows("stopAudioRecording")) return

        if (!ensurePro()) {
            emitAudioStop(callbackId, null, "pro_required")
            return
        }
        runOnUiThread { audio.stop(callbackId) }
    }

    @JavascriptInterface
    fun startCameraPreview() {
        if (!gate.allows("startCameraPreview")) return

        if (!ensurePro()) {
            onCameraPreviewResult(false, false, "pro_required")
            return
        }
        runOnUiThread { camera.startPreview() }
    }

    @JavascriptInterface
    fun stopCameraPreview() {
        if (!gate.allows("stopCameraPreview")) return

        if (!ensurePro()) {
            onCameraPreviewResult(false, false, "pro_required")
            return
        }
        runOnUiThread { camera.stopPreview() }
    }

    @JavascriptInterface
    fun startLocationUpdates(callbackId: String) {
        if (!gate.allows("startLocationUpdates")) return

        if (!ensurePro()) {
            emitLocationUpdate(callbackId, null, "pro_required", null)
            return
        }
        if (!hasLocationPermissionNow()) {
            // Both location permissions are requested together. A refusal is reported as
            // permission_denied_once, and the script has to call again to retry.
            askThen(locationPermissions, this::hasLocationPermissionNow, { this.startLocationUpdates(callbackId) }, { this.emitLocationUpdate(callbackId, null, "permission_denied_once", null) })
            return
        }
        runOnUiThread { location.start(callbackId) }
    }

    @JavascriptInterface
    fun stopLocationUpdates() {
        if (!gate.allows("stopLocationUpdates")) return
        if (!ensurePro()) return
        // Errors from removeUpdates are ignored, and the listener reference is cleared either way.
        locationListener?.let { try { getLocationManager().removeUpdates(it) } catch (e: Exception) {} }
        locationListener = null
    }

    @JavascriptInterface
    fun startSensor(sensorType: String, callbackId: String) {
        if (!gate.allows("startSensor")) return
        if (!ensurePro()) return
        // This overload passes an empty options string.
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
        // An unknown or already stopped type removes nothing and unregisters nothing.
        activeSensors.remove(sensorType)?.let { getSensorManager().unregisterListener(it.listener) }
    }

    @JavascriptInterface
    fun stopAllSensors() {
        if (!gate.allows("stopAllSensors")) return

        if (!ensurePro()) return
        // Every listener is unregistered before the map is cleared, so none stays registered after
        // losing its holder.
        activeSensors.values.forEach { getSensorManager().unregisterListener(it.listener) }
        activeSensors.clear()
    }

    @JavascriptInterface
    fun writeAppFile(fileName: String, content: String): Boolean {
        // A refused call returns false, the same result as a rejected file name.
        if (!gate.allows("writeAppFile")) return false

        // A rejected name returns false without touching the stored file error.
        val safeFile = appFileOrNull(fileName)
        if (safeFile == null) {
            return false
        } else {
            try {
                writeTextAtomically(safeFile, content)
                // Success clears any earlier error.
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
                // createOneShot rejects non-positive durations, so 0 or negative values become 1
                // ms.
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
        // A null or empty pattern is reported with the raw input echoed back.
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
                // repeat is the index in pattern where looping restarts, and -1 means play once.
                // An out-of-range index throws and is reported below.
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
                // Falls back to a fixed code when the exception has no message.
                put("error", e.message ?: "vibrate_failed")
            })
        }
    }

    @JavascriptInterface
    fun watchScreenCapture(enabled: Boolean) : Boolean{
        if (!gate.allows("watchScreenCapture")) return false

        return system.watchScreenCapture(enabled)
    }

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
     * These one-line wrappers ignore a refused call silently, and no result event is emitted.
     */
    @JavascriptInterface fun tcpConnect(id: String?, port: Int, callbackId: String) { if (gate.allows("tcpConnect")) localNetwork.tcpConnect(id, port, callbackId) }
    @JavascriptInterface fun tcpSend(connId: Int, data: String?, callbackId: String) { if (gate.allows("tcpSend")) localNetwork.tcpSend(connId, data, callbackId) }
    @JavascriptInterface fun tcpClose(connId: Int) { if (gate.allows("tcpClose")) localNetwork.tcpClose(connId) }
    @JavascriptInterface fun udpSend(host: String?, port: Int, data: String?, callbackId: String) { if (gate.allows("udpSend")) localNetwork.udpSend(host, port, data, callbackId) }
    @JavascriptInterface fun udpListen(port: Int, callbackId: String) { if (gate.allows("udpListen")) localNetwork.udpListen(port, callbackId) }
    @JavascriptInterface fun udpClose(id: Int) { if (gate.allows("udpClose")) localNetwork.udpClose(id) }
    @JavascriptInterface
    fun capturePhoto(callbackId: String, facing: String) { if (gate.allows("capturePhoto")) runOnUiThread { camera.capturePhoto(callbackId, facing) } }

    @JavascriptInterface
    fun adsLoadBanner(adUnitId: String) {
        if (!gate.allows("adsLoadBanner")) return
        // The single-argument form defaults to the bottom position. The two-argument overload
        // checks the same gate name again.
        adsLoadBanner(adUnitId, "bottom")
    }

    @JavascriptInterface
    fun adsLoadBanner(adUnitId: String, position: String) {
        if (!gate.allows("adsLoadBanner")) return
        // An empty ID falls back to the one configured in the bridge.
        var unitId = adUnitId.trim()
        // A blank ID falls back to the bridge's configured one. With no bridge it stays blank and
        // a failure event is sent.
        if (unitId.isBlank()) unitId = adMobBridge?.bannerId ?: ""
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
        // The alias checks loadBannerAd here and then adsLoadBanner inside the delegate, so both
        // names must be allowed.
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
        // The alias needs both loadInterstitialAd and adsLoadInterstitial to be allowed.
        adsLoadInterstitial(adUnitId)
    }

    @JavascriptInterface
    fun loadRewardedAd(adUnitId: String) {
        if (!gate.allows("loadRewardedAd")) return
        // The alias needs both loadRewardedAd and adsLoadRewarded to be allowed.
        adsLoadRewarded(adUnitId)
    }

    @JavascriptInterface
    fun requestPermissionsDetailed(permissionsJson: String, callbackId: String, trigger: String?) {
        if (!gate.allows("requestPermissionsDetailed")) return
        requestPermissionsDetailedChecked(permissionsJson, callbackId, trigger)
    }
}
