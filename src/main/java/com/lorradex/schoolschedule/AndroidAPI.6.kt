package com.lorradex.schoolschedule

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.core.content.ContextCompat
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * JavaScript bridge exposed to the WebView. Each entry point is checked against [BridgeGate]
 * before it runs or delegates to a feature module.
 */

class AndroidAPI(
    // Activity context
    private val activity: WebViewActivity,

    // AdMob bridge; may be null
    private val adMobBridge: AdMobBridge?,

    private val gate: BridgeGate,

    // Main-thread handler
    private val mainHandler: Handler,

    // Feature modules the bridge delegates to
    private val intents: IntentApis,
    private val media: MediaApis,
    private val bluetooth: BluetoothApis,
    private val nfc: NfcApis,
    private val biometrics: BiometricApis,
    private val contactsCalendar: ContactsCalendarApis,
    private val sms: SmsApis,
    private val system: SystemApis,
    private val localNetwork: LocalNetworkApis
) {

    // Actions waiting for a runtime permission grant or a settings round-trip.
    private var pendingNotification: Triple<String, String, String>? = null
    private var pendingTorchEnabled: Boolean? = null                              // last torch request awaiting CAMERA grant
    /**
     * Only one request is held. A second openSpecialAccessSettings before the user returns
     * replaces the first, and the first callbackId never gets a result.
     */
    private var pendingSpecialAccess: Pair<String, String>? = null                // (kind, callbackId) awaiting a settings round-trip

    @JavascriptInterface
    fun nfcWriteNdef(data: String?, mimeType: String?, callbackId: String) { if (!gate.allows("nfcWriteNdef")) return;
        // The Pro check runs after the gate. A non-Pro call is answered through the NFC write
        // callback with pro_required.
        if (!ensurePro()) { nfc.emitWrite(callbackId, "pro_required"); return }; nfc.writeNdef(data, mimeType, callbackId) }
    @JavascriptInterface
    fun nsdDiscover(serviceType: String?, callbackId: String) { if (!gate.allows("nsdDiscover")) return; localNetwork.nsdDiscover(serviceType, callbackId) }
    @JavascriptInterface
    fun nsdStop(callbackId: String) { if (!gate.allows("nsdStop")) return; localNetwork.nsdStop(callbackId) }
    @JavascriptInterface
    fun onBlobDownloadError(message: String) {
        Log.e("AndroidAPI", "Blob download error: $message")
        emit("blobDownloadError", JSONObject().apply { put("message", message) })
    }

    /** Receives a downloaded blob as a data URL and saves it through the activity. */
    @JavascriptInterface
    fun onBlobDownloaded(dataUrl: String, fileName: String, mimeType: String) { if (!gate.allows("onBlobDownloaded")) return
        activity.downloadDataUri(dataUrl, fileName, mimeType)
    }

    fun onCameraPreviewResult(success: Boolean, active: Boolean, error: String?) {
        emit("cameraPreviewResult", JSONObject().apply {
            put("success", success)
            put("active", active)
            // Null errors become "" so the JS side always receives a string field.
            put("error", error ?: "")
        })
    }

    fun onCameraResult(callbackId: String, success: Boolean, base64: String?, error: String?) {
        emit("cameraResult", JSONObject().apply {
            put("callbackId", callbackId)
            put("success", success)
            // A missing image is sent as "" rather than JSON null.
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
            // success is true only when content is present and no error is given. A non-null error
            // with content still counts as failure.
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
            val enabled = pendingTorchEnabled
            // The pending flag is cleared before it is used, so a repeated permission result for
            // "torch" cannot apply the torch twice.
            pendingTorchEnabled = null
            if (granted) {
                if (enabled != null) applyTorch(enabled)
            } else if (enabled != null) {
                emitTorchResult(enabled, false, "permission_denied")
            }
        }
        if (callbackId == "notification") {
            val pending = pendingNotification
            // The pending notification is cleared before posting, so it is posted at most once per
            // stash.
            pendingNotification = null
            if (granted) {
                // On grant, the stashed title, message and third argument are posted as originally
                // requested.
                if (pending != null) postNotification(pending.first, pending.second, pending.third)
            } else if (pending != null) {
                emit("notificationResult", JSONObject().apply {
                    put("action", "post"); put("success", false); put("error", "permission_denied")
                })
            }
        }
        // The generic event is still emitted after any resumed action, so JS listeners on
        // permissionResult see torch and notification grants too.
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
        // Each requested permission becomes its own boolean key. An empty map yields an empty
        // results object.
        for ((perm, granted) in results) resultsObj.put(perm, granted)
        emit("permissionsResult", JSONObject().apply {
            put("callbackId", callbackId)
            put("results", resultsObj)
        })
    }

    internal fun onResumeNfc() { nfc.onResume() }

    /** Re-queries a pending special-access grant after returning from the settings screen. */
    internal fun onResumeSpecialAccess() {
        // Does nothing when no special-access request is outstanding, for example on an ordinary
        // resume.
        val (kind, callbackId) = pendingSpecialAccess ?: return
        pendingSpecialAccess = null   // always consume on resume — the system settings screen returned
        // The grant is queried again rather than assumed, so backing out of settings without
        // toggling emits granted=false with an empty error.
        val granted = SpecialAccess.isGranted(context, kind)
        emitSpecialAccess(callbackId, kind, granted, "")
    }

    internal fun onStartSystem() { system.onStart() }

    internal fun onStopSystem() { system.onStop() }

    /** Open app's system settings page. */
    @JavascriptInterface fun openAppSettings() { if (!gate.allows("openAppSettings")) return
        // JavascriptInterface methods are not called on the main thread, so starting an activity
        // is posted to the UI thread.
        runOnUiThread {
            activity.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    // ACTION_APPLICATION_DETAILS_SETTINGS identifies the app through a "package:"
                    // URI.
                    data = Uri.parse("package:${activity.packageName}")
                }
            )
        }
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
    @JavascriptInterface fun openExactAlarmSettings() { if (!gate.allows("openExactAlarmSettings")) return; runOnUiThread {
            activity.startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM))
        } }

    /** openMap — opens a map through the intent module. */
    @JavascriptInterface
    fun openMap(query: String?, callbackId: String) { if (!gate.allows("openMap")) return; intents.openMap(query, callbackId) }

    /** Open the system screen for adjusting the app's notification channel importance/sound/vibration. */
    @JavascriptInterface fun openNotificationSettings() { if (!gate.allows("openNotificationSettings")) return; runOnUiThread {
            activity.startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                    // The notification settings screen identifies the app through
                    // EXTRA_APP_PACKAGE, not through a data URI.
                    putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                }
            )
        } }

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
        // The checks run in a fixed order: unknown kind, then an undeclared permission, then
        // already granted. Only when all three pass is the settings screen opened.
        if (perm == null) { emitSpecialAccess(callbackId, kind, false, "invalid_argument"); return }
        if (!activity.permissionBroker.isDeclared(perm)) { emitSpecialAccess(callbackId, kind, false, "not_declared"); return }
        if (SpecialAccess.isGranted(context, kind)) { emitSpecialAccess(callbackId, kind, true, ""); return }  // idempotent fast-path
        runOnUiThread {
            // Cleared again on every failure path below, so a later onResumeSpecialAccess does not
            // emit a second result for this callbackId.
            pendingSpecialAccess = kind to callbackId   // registered BEFORE launch (race prevention)
            try {
                val intent = SpecialAccess.settingsIntent(kind, activity.packageName)
                if (intent == null) {
                    // A known kind without a settings intent is reported like an unknown kind.
                    pendingSpecialAccess = null
                    emitSpecialAccess(callbackId, kind, false, "invalid_argument")
                } else {
                    activity.startActivity(intent)
                }
            } catch (e: Exception) {
                pendingSpecialAccess = null
                emitSpecialAccess(callbackId, kind, false, "start_failed")
            }
        }
    }

    /**
     * Reads plain text from the Android system clipboard.
     */
    @JavascriptInterface
    fun pasteFromClipboard(): String { if (!gate.allows("pasteFromClipboard")) return ""
        return try {
            // hasPrimaryClip is checked first. Without a clip the method returns "" before
            // primaryClip is read.
            if (!clipboard.hasPrimaryClip()) return ""
            val clip = clipboard.primaryClip
            // Only the first clip item is read. Non-text items, whose text is null, yield "".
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
        runOnUiThread { activity.launchFilePicker(mimeType, callbackId) } }

    @JavascriptInterface
    fun pickMedia(kind: String?, callbackId: String) { if (!gate.allows("pickMedia")) return; media.pickMedia(kind, callbackId) }

    @JavascriptInterface fun printPage() { mainHandler.post { activity.onPrintPage() } }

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
        // A non-Pro call is answered on the media query callback rather than dropped.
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
            if (!file.isFile) { setAppFileError("not_found"); return "" }
            // 16777216 is 16 × 1024 × 1024, so a file of exactly 16 MiB is still read and one byte
            // more is rejected. Checking the length first keeps oversized files from being loaded
            // into memory at all.
            if (file.length() > 16777216L) { setAppFileError("file_too_large"); return "" }
            val text = file.readText()
            // Clears the error code on success, so a code left by an earlier failed read is not
            // reported for this one.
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
        // A non-Pro call is answered on the media file callback with pro_required.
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
        // TIRAMISU is API 33. Below it POST_NOTIFICATIONS is not a runtime permission, so
        // granted:true is reported without prompting.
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
        val permissions = try {
            val arr = JSONArray(permissionsJson)
            (0 until arr.length()).map { arr.optString(it) }
        } catch (_: Exception) {
            // Malformed JSON becomes an empty list, which is still passed on so the callback is
            // answered.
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
        runOnUiThread { activity.onSaveToGallery(fileName, base64Image, callbackId) }
    }

    /** scheduleNotification — four-argument overload that passes 0 as the last argument. */
    @JavascriptInterface fun scheduleNotification(id: String, title: String, message: String, triggerAtMillis: Long) { if (!gate.allows("scheduleNotification")) return; scheduleNotification(id, title, message, triggerAtMillis, 0L) }

    /**
     * secureDelete — removes the value stored under [key] and returns an error code
     * ("invalid_argument" when the call is not allowed).
     */
    @JavascriptInterface
    fun secureDelete(key: String?): String { if (!gate.allows("secureDelete")) return "invalid_argument"
        // A gate denial returns the same code as a bad argument, so callers cannot tell the two
        // apart.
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

    /**
     * sendSms — sends an SMS through the SMS module.
     */
    @JavascriptInterface
    fun sendSms(number: String?, body: String?, callbackId: String) { if (!gate.allows("sendSms")) return; sms.sendSms(number, body, callbackId) }

    /** Sets an alarm through the intent module. */
    @JavascriptInterface
    fun setAlarmClock(jsonPayload: String?, callbackId: String) { if (!gate.allows("setAlarmClock")) return; intents.setAlarmClock(jsonPayload, callbackId) }

    /**
     * Normalizes the brightness value, then applies it on the UI thread, where window
     * attributes must be touched.
     */
    @JavascriptInterface
    fun setScreenBrightness(value: Float) { if (!gate.allows("setScreenBrightness")) return
        // The value is normalized on the calling thread. Only the window change is posted to the
        // UI thread.
        val clamped = normalizeScreenBrightness(value)
        runOnUiThread { activity.setScreenBrightnessGated(clamped) }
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
        // The permission is checked on the calling thread. Requesting it is posted to the UI
        // thread.
        if (ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            // This overwrites any earlier pending flag, so only the most recent setTorch call is
            // replayed after the grant.
            pendingTorchEnabled = enabled
            // The fixed callbackId "torch" is what onPermissionResult matches in order to resume
            // this request.
            runOnUiThread { activity.requestPermissionGated("android.permission.CAMERA", "torch") }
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
    fun shareFile(filePath: String, mimeType: String?) { if (!gate.allows("shareFile")) return; runOnUiThread { activity.onSharedFile(filePath, mimeType) } }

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
        // This runs on its own thread, off the UI thread, while the base64 data is handled.
        Thread { activity.onSharedFileFromBase64(fileName, base64Data, mimeType) }.start()
    }

    /**
     * shareText — opens the share sheet for plain text.
     */
    @JavascriptInterface
    fun shareText(text: String) { if (!gate.allows("shareText")) return; runOnUiThread { activity.startActivity(android.content.Intent.createChooser(
            android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(android.content.Intent.EXTRA_TEXT, text)
            }, "Share"
        )) } }

    /** shouldShowRequestPermissionRationale — returns false if the check throws. */
    @JavascriptInterface
    fun shouldShowRequestPermissionRationale(permission: String): Boolean { if (!gate.allows("shouldShowRequestPermissionRationale")) return false;
        return try {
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

}
