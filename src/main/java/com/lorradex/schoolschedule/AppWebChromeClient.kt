/*
 * Connects a WebView's browser events to WebViewActivity. Load progress drives the activity's
 * progress bar, file inputs open a system chooser that may offer camera capture, and fullscreen
 * video replaces the main content. JS alert, confirm and prompt are shown through the activity's
 * page dialog. Camera, microphone and geolocation requests are mapped to Android runtime
 * permissions. Any request that must wait for a result is stored on the activity
 * (filePathCallback, pendingGeolocationCallback, pendingWebPermissionRequest) for the matching
 * launcher's result to answer later. An older pending request is answered with a refusal before it
 * is replaced, or is itself denied.
 */
package com.lorradex.schoolschedule

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Message
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat

class AppWebChromeClient(
    private val activity: WebViewActivity,
    private val isUrlMode: Boolean,
    private val settings: WebViewActivity.WebViewSettings,
) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // The bar is only managed in URL mode with the loading indicator enabled. A progress of
        // 100 hides it, and any lower value shows it with that value.
        if (!isUrlMode || !activity.displayConfig.loadingIndicator) return
        if (newProgress < 100) {
            activity.progressBar.visibility = View.VISIBLE
            activity.progressBar.progress = newProgress
        } else {
            activity.progressBar.visibility = View.GONE
        }
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // An earlier chooser request that is still pending is answered with null, which cancels
        // it, so it is not left waiting once it is replaced.
        activity.filePathCallback?.onReceiveValue(null)
        activity.filePathCallback = filePathCallback

        // Blank entries are dropped. With no params at all, the list is empty and the chooser
        // accepts any type.
        val accept = fileChooserParams?.acceptTypes
            .orEmpty()
            .filter { it.isNotBlank() }

        // Extensions such as ".pdf" are mapped to MIME types; plain MIME types are kept as they are.
        val mimeCandidates = accept.mapNotNull { raw ->
            val value = raw.trim().lowercase()
            when {
                value.startsWith(".") -> {
                    val ext = value.removePrefix(".")
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
                        ?: when (ext) {
                            "json" -> "application/json"
                            else -> "*/*"
                        }
                }
                value.contains("/") -> value
                else -> null
            }
        }

        val baseIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            when {
                mimeCandidates.isEmpty() -> type = "*/*"
                mimeCandidates.size == 1 -> type = mimeCandidates[0]
                else -> {
                    type = "*/*"
                    putExtra(Intent.EXTRA_MIME_TYPES, mimeCandidates.toTypedArray())
                }
            }
            // Multiple selection is allowed only when the page's input asked for
            // MODE_OPEN_MULTIPLE.
            putExtra(
                Intent.EXTRA_ALLOW_MULTIPLE,
                fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE
            )
        }
        // cameraUri stays null when capture is not offered or no capture URI could be prepared,
        // and then the chooser lists only the document pickers.
        val cameraUri = if (shouldOfferCameraCapture(mimeCandidates)) {
            activity.prepareWebCaptureUri()
        } else {
            null
        }
        val chooser = Intent.createChooser(baseIntent, "Choose file")
        if (cameraUri != null) {
            val captureIntent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(android.provider.MediaStore.EXTRA_OUTPUT, cameraUri)
                // The camera app writes its photo to cameraUri, so it needs write and read access
                // granted on that URI.
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(captureIntent))
        }
        // Returning true tells WebView that the chooser is open and its callback will be answered
        // later.
        return try {
            activity.fileChooserLauncher.launch(chooser)
            true
        } catch (e: Exception) {
            Log.e("WebViewActivity", "File chooser launch failed", e)
            // On failure, the prepared capture file is forgotten and the callback is cancelled
            // with null. Returning false lets WebView treat the chooser as not shown.
            activity.pendingWebCaptureFile = null
            activity.filePathCallback?.onReceiveValue(null)
            activity.filePathCallback = null
            false
        }
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // Only one fullscreen view is shown at a time, and a second one is refused at once through
        // its own callback.
        if (activity.customVideoView != null) {
            callback?.onCustomViewHidden()
            return
        }
        activity.customVideoView = view
        activity.customViewCallback = callback
        val rootLayout = activity.findViewById<FrameLayout>(R.id.root_layout)
        val mainContent = activity.findViewById<View>(R.id.main_content_container)
        // The main content is made invisible rather than removed, so its layout and WebView state
        // stay in place beneath the fullscreen view.
        mainContent.visibility = View.INVISIBLE
        if (view != null) {
            // -1 is MATCH_PARENT in both directions, so the video view fills the root layout.
            view.layoutParams = FrameLayout.LayoutParams(-1, -1)
            rootLayout.addView(view)
        }
        val controller = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        controller.hide(androidx.core.view.WindowInsetsCompat.Type.systemBars())
        // The bars stay hidden, and a swipe only shows them for a moment.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        activity.applySystemBarScrims(activity.lastTopBarInset, activity.lastBottomBarInset)
    }

    override fun onHideCustomView() {
        activity.hideCustomView()
    }

    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        // A null result returns false, which leaves the dialog to WebView's default handling.
        result ?: return false
        // The second argument to showPageDialog is false only for alert, and only the prompt
        // passes a default text, with a null defaultValue turned into "". The boolean
        // showPageDialog returns is returned to WebView, so it decides whether the page waits for
        // this dialog.
        return activity.showPageDialog(message, false, null, JsDialogHandler(result, 0).asCallback())
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        result ?: return false
        return activity.showPageDialog(message, true, null, JsDialogHandler(result, 1).asCallback())
    }

    override fun onJsPrompt(
        view: WebView?,
        url: String?,
        message: String?,
        defaultValue: String?,
        result: JsPromptResult?
    ): Boolean {
        result ?: return false
        return activity.showPageDialog(message, true, defaultValue ?: "", WebViewPromptHandler(1, result).asCallback())
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        consoleMessage?.let {
            // The log line shows level, source and line number before the message text, and the
            // return value is left to the base class.
            Log.d("WebViewActivity", "JS console [${it.messageLevel()}] ${it.sourceId()}:${it.lineNumber()} - ${it.message()}")
        }
        return super.onConsoleMessage(consoleMessage)
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        request ?: return
        // The request is handled on the UI thread through ApiEventRunnable with kind 10, while the
        // request object is kept for the later answer.
        activity.runOnUiThread(ApiEventRunnable(request, activity, 10))
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    ) {
        callback ?: return
        val declared = activity.isLocationPermissionDeclared()
        // The request is denied outright when the setting is off or no location permission is
        // declared.
        if (!settings.geolocationEnabled || !declared) {
            callback.invoke(origin, false, false)
            return
        }
        // A location permission that is already held allows the request. False means the choice is
        // not retained.
        if (activity.hasLocationPermission()) {
            callback.invoke(origin, true, false)
            return
        }
        if (!declared) {
            callback.invoke(origin, false, false)
            return
        }
        // A previous pending geolocation request is denied before being replaced, so only one
        // origin waits for the permission result.
        activity.pendingGeolocationCallback?.invoke(
            activity.pendingGeolocationOrigin,
            false,
            false
        )
        activity.pendingGeolocationOrigin = origin
        activity.pendingGeolocationCallback = callback
        try {
            activity.geolocationPermissionLauncher.launch(activity.declaredLocationPermissions().toTypedArray())
        } catch (e: Exception) {
            Log.e("WebViewActivity", "Geolocation permission request failed", e)
            activity.pendingGeolocationCallback = null
            activity.pendingGeolocationOrigin = null
            callback.invoke(origin, false, false)
        }
    }

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        // Whether a popup window is created, and the answer to WebView, are decided by the
        // activity's attachPopupWindow.
        return activity.attachPopupWindow(isUserGesture, resultMsg)
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        private fun Function2<*, *, *>.asCallback() = this as (Boolean, String?) -> Unit

        @JvmStatic
        fun answerJsAlert(result: JsResult, confirmed: Boolean, input: String?): Any {
            // The input is ignored for alert and confirm. Confirming or cancelling resolves the
            // page's waiting dialog call.
            if (confirmed) result.confirm() else result.cancel()
            return Unit
        }

        @JvmStatic
        fun answerJsConfirm(result: JsResult, confirmed: Boolean, input: String?): Any = answerJsAlert(result, confirmed, input)

        @JvmStatic
        fun answerJsPrompt(result: JsPromptResult, confirmed: Boolean, input: String?): Any {
            // Only a confirmed prompt passes the typed text back to the page, and cancelling makes
            // the page's prompt() return null.
            if (confirmed) result.confirm(input) else result.cancel()
            return Unit
        }

        @JvmStatic
        fun handleWebPermissionRequest(request: PermissionRequest, activity: WebViewActivity) {
            // Only video and audio capture map to an Android permission (CAMERA and RECORD_AUDIO).
            // Any other resource adds nothing to the list.
            val androidPerms = request.resources.mapNotNull { resource ->
                when (resource) {
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
                    else -> null
                }
            }
            // For example, a request for video and audio with CAMERA already granted leaves
            // missing as [RECORD_AUDIO], and only that permission is requested.
            val missing = androidPerms.filter {
                ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
            }
            if (missing.isNotEmpty()) {
                // One request waits for the dialog at a time; a second one meanwhile is denied, so
                // the first still gets the user's answer.
                if (activity.pendingWebPermissionRequest != null) {
                    request.deny()
                    return
                }
                activity.pendingWebPermissionRequest = request
                activity.webPermissionLauncher.launch(missing.toTypedArray())
            } else {
                // With nothing missing, every requested resource is granted, including any that
                // had no mapped permission.
                request.grant(request.resources)
            }
        }
    }
}
