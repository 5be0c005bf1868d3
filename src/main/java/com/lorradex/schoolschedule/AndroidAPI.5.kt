package com.lorradex.schoolschedule

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Geocoder
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject

// WebView entry point for the page, exposed as com.lorradex.schoolschedule.AndroidAPI; most calls pass the gate check first.
class AndroidAPI internal constructor(
    private val activity: WebViewActivity,
    private val isPro: Boolean,
    private val adMobBridge: AdMobBridge?
) {
    private val gate = BridgeGate()

    @JavascriptInterface
    fun lorraDexGateEnter(token: String) {
        gate.enter(token)
    }

    @JavascriptInterface
    fun lorraDexGateExit() {
        gate.exit()
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val locationPermissions = listOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )
    @Volatile
    private var lastAppFileErrorCode = ""
    internal val intents = IntentApis(activity, gate)
    internal val media = MediaApis(activity, gate)
    internal val nfc = NfcApis(activity, gate)
    internal val biometrics = BiometricApis(activity, gate)
    internal val telephony = TelephonyApis(activity, gate)
    internal val localNetwork = LocalNetworkApis(activity, gate)
    internal val system = SystemApis(activity, gate, mainHandler)
    internal val sms = SmsApis(activity, gate, { mainHandler }) { name -> hasPermission(name) }
    internal val contactsCalendar = ContactsCalendarApis(activity, gate, "AndroidAPI") { name -> hasPermission(name) }
    internal val bluetooth = BluetoothApis(activity, gate, "AndroidAPI", { mainHandler }) { name -> hasPermission(name) }

    // Whether a location permission is granted.
    internal fun hasLocationPermissionNow(): Boolean =
        locationPermissions.any { ContextCompat.checkSelfPermission(getContext(), it) == PackageManager.PERMISSION_GRANTED }

    @JavascriptInterface
    fun capturePhoto(callbackId: String) {
        if (!gate.allows("capturePhoto")) return
        runOnUiThread(AndroidApiSupplier(this, callbackId, 14))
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
        downloadBlobUrlIn(null, "AndroidAPI", blobUrl, fileName, mimeType)
    }

    // Reads the blob inside the page and hands it back to the bridge as a data URL.
    fun downloadBlobUrlIn(view: WebView?, bridgeName: String, blobUrl: String, fileName: String, mimeType: String) {
        if (blobUrl.startsWith("data:")) {
            activity.downloadDataUri(blobUrl, fileName, mimeType)
            return
        }
        val quotedUrl = JSONObject.quote(blobUrl)
        val quotedFileName = JSONObject.quote(fileName)
        val quotedMimeType = JSONObject.quote(mimeType)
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
        activity.runOnUiThread(WebViewScriptRunnable(view, this, script, 2))
    }

    @JavascriptInterface
    fun downloadDataUri(dataUri: String, fileName: String, mimeType: String) {
        activity.downloadDataUri(dataUri, fileName, mimeType)
    }

    // Dispatches an event to window.onAndroidEvent and as a DOM CustomEvent.
    internal fun emit(event: String, data: JSONObject) {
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
        mainHandler.post(ApiScriptRunnable(this, script, 5))
    }

    @JavascriptInterface
    fun getAddress(latitude: Double, longitude: Double, callbackId: String) {
        if (!gate.allows("getAddress")) return
        if (!ensurePro()) {
            emitAddressResult(callbackId, latitude, longitude, "", "", "pro_required")
            return
        }
        if (!Geocoder.isPresent()) {
            emitAddressResult(callbackId, latitude, longitude, "", "", "geocoder_unavailable")
            return
        }
        Thread {
            try {
                @Suppress("DEPRECATION")
                val address = Geocoder(getContext()).getFromLocation(latitude, longitude, 1)?.firstOrNull()
                if (address == null) {
                    emitAddressResult(callbackId, latitude, longitude, "", "", "not_found")
                } else {
                    emitAddressResult(callbackId, latitude, longitude, address.getAddressLine(0) ?: "", address.locality ?: "", "")
                }
            } catch (e: Exception) {
                emitAddressResult(callbackId, latitude, longitude, "", "", e.message ?: "geocoder_failed")
            }
        }.start()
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
        return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED
    }

    @JavascriptInterface
    fun getScreenBrightness(): Int {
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
        val batteryStatus = getContext().registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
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
            info.put("versionCode", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pkgInfo.longVersionCode else pkgInfo.versionCode)
            info.put("appName", getContext().applicationInfo.loadLabel(getContext().packageManager).toString())
        } catch (e: Exception) {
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
        return activity.permissionBroker.status(normalizePermission(permission))
    }

    @JavascriptInterface
    fun isOnline(): Boolean {
        if (!gate.allows("isOnline")) return false
        return try {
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
        if (!isSafeAppFileName(fileName)) {
            emitAudioFileResult(callbackId, fileName, "", 0L, "invalid_file_name")
            return
        }
        Thread(AndroidAPIRunnable(this, fileName, callbackId)).start()
    }

    @JavascriptInterface
    fun getLaunchDeepLink(): String {
        if (!gate.allows("getLaunchDeepLink")) return ""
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
            askThen(
                locationPermissions,
                this::hasLocationPermissionNow,
                AndroidApiSupplier(this, callbackId, 11),
                AndroidApiSupplier(this, callbackId, 12)
            )
            return
        }
        runOnUiThread(AndroidApiSupplier(this, callbackId, 13))
    }

    @JavascriptInterface
    fun copyToClipboard(text: String) {
        if (!gate.allows("copyToClipboard")) return
        runOnUiThread(AndroidApiSupplier(this, text, 2))
    }

    @JavascriptInterface
    fun keepScreenOn(enabled: Boolean) {
        if (!gate.allows("keepScreenOn")) return
        runOnUiThread {
            if (enabled) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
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
        return lastAppFileErrorCode
    }

    @JavascriptInterface
    fun listAppFiles(): String {
        if (!gate.allows("listAppFiles")) return "[]"
        val files = JSONArray()
        try {
            val filesDir = getContext().filesDir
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
        if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post { action() }
    }

    private fun ensurePro(): Boolean = isPro

    private fun getContext(): Context = activity
}
