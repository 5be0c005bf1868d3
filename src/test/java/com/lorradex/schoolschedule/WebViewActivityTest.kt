/*
 * Exercises WebViewActivity through the harness. The activity's own behaviour covered is the
 * bundled page loaded from the appassets origin, lifecycle, insets, splash, downloads, camera and
 * runtime-permission plumbing. On the web client it covers local asset serving, the cleartext
 * proxy and navigation rules. On the chrome client it covers page dialogs, file choosers, popups,
 * fullscreen video and permission prompts. The request helper fakes a main-frame GET for
 * shouldInterceptRequest and shouldOverrideUrlLoading, and serveOnce gives the network tests a
 * one-shot loopback server. Background work is awaited by settling in a loop against a five-second
 * deadline.
 */
package com.lorradex.schoolschedule

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {

    /**
     * Fakes a user-initiated main-frame GET that is not a redirect. Only the URL and the headers
     * vary between tests.
     */
    private fun request(url: String, headers: Map<String, String> = emptyMap()) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = headers
    }

    /** A loopback HTTP server answering one request with the given body. */
    private fun serveOnce(type: String, body: String): java.net.ServerSocket {
        // Port 0 picks a free port, which callers read back through localPort. The backlog is 1
        // and the socket binds only to loopback.
        val server = java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())
        Thread {
            // Accepts a single connection and runs on its own thread, because accept blocks while
            // the test makes its request. The request lines are read up to the blank line that
            // ends the headers. The reply is HTTP/1.0 with no Content-Length, so closing the
            // socket marks the end of the body.
            server.accept().use { socket ->
                socket.getInputStream().bufferedReader().let { reader -> while (reader.readLine().orEmpty().isNotEmpty()) Unit }
                socket.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: $type\r\n\r\n$body".toByteArray())
            }
        }.start()
        return server
    }

    @Test
    fun startsAndLoadsTheLocalIndexPage() {
        val app = AppHarness().loadPage()
        assertEquals("https://appassets.androidplatform.net/assets/www/index.html", shadowOf(app.webView).lastLoadedUrl)
        assertTrue(app.activity.pageLoadFinished)
        assertEquals(View.GONE, app.activity.progressBar.visibility)
        // Feeds the loaded URL back into the client's interceptor to read the HTML it serves for
        // that page.
        val page = app.activity.mainWebViewClient.shouldInterceptRequest(app.webView, request(shadowOf(app.webView).lastLoadedUrl))!!
        val html = page.data.bufferedReader().readText()
        assertTrue(html.contains("<title>School Schedule</title>"))
        // The app's interceptor scripts are injected into local HTML.
        assertTrue(html.contains("__cleartext_proxy__"))
    }

    @Test
    fun localAssetsServeRangesAndFallBackCaseInsensitively() {
        val app = AppHarness()
        val client = app.activity.mainWebViewClient
        val ranged = client.shouldInterceptRequest(
            app.webView, request("https://appassets.androidplatform.net/assets/www/config.json", mapOf("Range" to "bytes=0-0"))
        )!!
        // The header bytes=0-0 asks for the first byte only, so the answer is a 206 partial
        // response holding one character.
        assertEquals(206, ranged.statusCode)
        assertEquals("{", ranged.data.bufferedReader().readText())
        // Uppercase INDEX.HTML must still find the page. A bare directory URL must fall back to
        // its index page.
        val folded = client.shouldInterceptRequest(app.webView, request("https://appassets.androidplatform.net/assets/www/INDEX.HTML"))!!
        assertTrue(folded.data.bufferedReader().readText().contains("School Schedule"))
        val directory = client.shouldInterceptRequest(app.webView, request("https://appassets.androidplatform.net/assets/www/"))!!
        assertTrue(directory.data.bufferedReader().readText().contains("School Schedule"))
    }

    @Test
    fun pageLoadTimeoutAndErrorsReportFailure() {
        val app = AppHarness()
        val client = shadowOf(app.webView).webViewClient
        // Starts a load by hand and never finishes it. After 21 s of main-looper time the load
        // timeout has fired, so the page stays unfinished and a toast says it took too long.
        client.onPageStarted(app.webView, "https://appassets.androidplatform.net/assets/www/index.html", null)
        ShadowLooper.idleMainLooper(21, java.util.concurrent.TimeUnit.SECONDS)
        assertFalse(app.activity.pageLoadFinished)
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("too long"))
    }

    @Test
    fun deepLinkReachesThePageOnce() {
        val app = AppHarness().loadPage()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("schoolschedule://timetable/3"))
        // The link arrives as a new intent to the running activity and must reach the page as a
        // deepLink event.
        app.controller.newIntent(link)
        app.settle()
        assertEquals("schoolschedule://timetable/3", app.lastEvent("deepLink").getString("url"))
        // The link is also kept as the launch deep link. Emitting it again afterwards must add no
        // second event.
        assertEquals("schoolschedule://timetable/3", app.activity.getLaunchDeepLink())
        app.activity.emitDeepLink()
        app.settle()
        assertEquals(1, app.events("deepLink").size)
    }

    @Test
    fun externalSchemesLeaveTheWebViewAndPdfLinksOpenTheViewer() {
        val app = AppHarness()
        // An https URL stays in the WebView and returns false. A mailto: URL is handed to another
        // app with ACTION_VIEW and returns true.
        assertFalse(app.activity.handleExternalNavigation(Uri.parse("https://example.org/")))
        assertTrue(app.activity.handleExternalNavigation(Uri.parse("mailto:office@school.example")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(app.activity).nextStartedActivity.action)
        // A .pdf link on the local origin is taken over (true) and opened in PdfActivity rather
        // than in the WebView.
        assertTrue(app.activity.mainWebViewClient.shouldOverrideUrlLoading(app.webView, request("https://appassets.androidplatform.net/assets/www/plan.pdf")))
        assertEquals(PdfActivity::class.java.name, shadowOf(app.activity).nextStartedActivity.component?.className)
    }

    @Test
    fun pageDialogsAnswerThePage() {
        val app = AppHarness()
        var answer: Pair<Boolean, String?>? = null
        // The call returns true here as it shows the app's own dialog. The confirm button answers
        // the callback with true and the text, which is the empty string passed in.
        assertTrue(app.activity.showPageDialog("Delete lesson?", true, "", { ok, text -> answer = ok to text }))
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Delete lesson?", dialog.findViewById<TextView>(R.id.ios_dialog_message).text.toString())
        dialog.findViewById<View>(R.id.ios_button_confirm).performClick()
        assertEquals(true to "", answer)
    }

    @Test
    fun fileInputOffersTheCameraAndAnswersWithThePick() {
        val app = AppHarness()
        var picked: Array<Uri>? = null
        val chrome = shadowOf(app.webView).webChromeClient!!
        // Camera capture is offered for an image accept list but not for a PDF-only one.
        assertTrue(shouldOfferCameraCapture(listOf("image/png")))
        assertFalse(shouldOfferCameraCapture(listOf("application/pdf")))
        // The params argument is null here. The chooser is started for a result, and the single
        // URI it returns reaches the page's callback as a one-element array.
        chrome.onShowFileChooser(app.webView, { picked = it }, null)
        val chooser = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        val uri = Uri.parse("content://media/1")
        shadowOf(app.activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(uri, picked!!.single())
    }

    @Test
    fun bridgeFilesGoThroughTheDocumentPickers() {
        val app = AppHarness().loadPage()
        val target = File(app.activity.cacheDir, "out.txt")
        // The bridge's writeFile is Pro-only; the activity's document write behind it:
        app.activity.createFile("timetable.txt", "text/plain", "Mon: Maths", "w1")
        val create = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.action)
        // Returning a file URI from the create-document picker starts the write. The test settles,
        // sleeps 200 ms and settles again because the write completes outside the first settle.
        shadowOf(app.activity).receiveResult(create.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        app.settle()
        Thread.sleep(200)
        app.settle()
        assertEquals("Mon: Maths", target.readText())
        assertTrue(app.events("fileWritten").last().getBoolean("success"))

        app.call { pickFile("text/plain", "p1") }
        val pick = shadowOf(app.activity).nextStartedActivityForResult
        // A cancelled pick answers p1 with the error cancelled.
        shadowOf(app.activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        app.settle()
        assertEquals("cancelled", app.events("filePicked").last().getString("error"))
    }

    @Test
    fun backGoesThroughHistoryThenAsksBeforeExit() {
        val app = AppHarness()
        // With no page history to go back through, back shows an exit confirmation, and confirming
        // it finishes the activity.
        app.activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertNotNull(dialog)
        dialog.findViewById<View>(R.id.ios_button_confirm).performClick()
        assertTrue(app.activity.isFinishing)
    }

    @Test
    fun downloadsOfDataUrlsAreSavedAndReported() {
        val app = AppHarness().loadPage()
        host.HostProviders.install()
        // A data: URL with a base64 body, an empty user agent and content disposition, and a
        // length of 5. The saved file must hold exactly the asserted text.
        shadowOf(app.webView).downloadListener.onDownloadStart("data:text/plain;base64,SGVsbG8=", "", "", "text/plain", 5)
        // Polls for up to 5 s, sleeping 20 ms between settle steps, until a downloadResult event
        // arrives.
        val deadline = System.currentTimeMillis() + 5_000
        while (app.events("downloadResult").isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            app.settle(1)
        }
        assertTrue(app.lastEvent("downloadResult").getBoolean("success"))
        assertEquals("Download completed", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        // The file is in the phone's Downloads; a data: URL has no name of its own: it is named from its MIME type.
        val downloads = android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI
        app.activity.contentResolver.query(downloads, arrayOf("_id", "_display_name"), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("downloadfile.txt", it.getString(1))
            val file = android.content.ContentUris.withAppendedId(downloads, it.getLong(0))
            assertEquals("Hello", app.activity.contentResolver.openInputStream(file)!!.use { s -> String(s.readBytes()) })
        }
    }

    @Test
    fun lifecycleReachesTheBridgeAndClosesPopups() {
        val app = AppHarness().loadPage()
        app.controller.pause().stop()
        // Pause and stop must mark the activity as in the background.
        assertTrue(app.activity.inBackground)
        // The page's playing media pauses in the background.
        assertEquals(app.activity.backgroundAudioCall(true), shadowOf(app.webView).lastEvaluatedJavascript)
        // Destroying the activity must leave no popup WebView.
        app.controller.destroy()
        assertNull(app.activity.popupWebView)
    }
    @Test
    fun noInternetDialogRetriesTheLoad() {
        val app = AppHarness().loadPage()
        // The dialog's single button retries: it triggers exactly one reload and clears the
        // activity's reference to the dialog.
        app.activity.showNoInternetDialog()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("No internet connection", dialog.findViewById<TextView>(R.id.ios_dialog_title).text.toString())
        dialog.findViewById<View>(R.id.ios_button_single).performClick()
        assertEquals(1, shadowOf(app.webView).reloadInvocations)
        assertNull(app.activity.noInternetDialog)
    }

    @Test
    fun cleartextRequestsGoThroughTheNativeProxy() {
        val server = serveOnce("text/plain", "lesson data")
        val app = AppHarness()
        // The target http URL is encoded into the url parameter of the proxy path on the local
        // origin. The client fetches it itself and answers with the body and a wildcard CORS
        // header.
        val target = Uri.encode("http://127.0.0.1:${server.localPort}/plan.txt")
        val response = app.activity.mainWebViewClient.shouldInterceptRequest(
            app.webView, request("https://appassets.androidplatform.net/__cleartext_proxy__?url=$target")
        )!!
        server.close()
        assertEquals("lesson data", response.data.bufferedReader().readText())
        assertEquals("*", response.responseHeaders["Access-Control-Allow-Origin"])
    }

    @Test
    fun cdnAssetsAreAskedForFetchedWithProgressThenServedFromTheCache() {
        val server = serveOnce("text/css", "body{}")
        val app = AppHarness()
        val url = "http://127.0.0.1:${server.localPort}/site.css"
        // A cache under cacheDir/cdn that lists only the loopback URL, with confirmation required
        // before downloading and a label and size for the prompt.
        val cache = CdnCache(File(app.activity.cacheDir, "cdn"), { app.activity.assets.open(it) }, listOf(url), emptyList(),
            confirmBeforeDownload = true, downloadLabel = "Timetable", estimatedSizeMb = 1)
        app.activity.cdnCache = cache
        // With the asset missing and confirmation on, the gate first shows a Download content
        // dialog. Confirming fetches the asset, and the local index page must be loaded once
        // nothing is missing.
        WebViewActivity.startCdnGate(app.activity)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Download content", dialog.findViewById<TextView>(R.id.ios_dialog_title).text.toString())
        dialog.findViewById<View>(R.id.ios_button_confirm).performClick()
        val deadline = System.currentTimeMillis() + 5_000
        // Waits up to 5 s for every listed URL to be cached.
        while (cache.missing().isNotEmpty() && System.currentTimeMillis() < deadline) app.settle(1)
        app.settle()
        server.close()
        assertTrue(cache.missing().isEmpty())
        assertEquals("https://appassets.androidplatform.net/assets/www/index.html", shadowOf(app.webView).lastLoadedUrl)
    }

    @Test
    fun popupsOpenOnAGestureWithTheirDownloadBridgeAndClose() {
        val app = AppHarness().loadPage()
        val transport = app.webView.WebViewTransport()
        val message = android.os.Message.obtain(android.os.Handler(Looper.getMainLooper()), 1, transport)
        val chrome = shadowOf(app.webView).webChromeClient!!
        // Without a user gesture (the third argument false) no popup is created. With one, the new
        // WebView is handed back through the transport in the message and carries the download
        // bridge.
        assertFalse(chrome.onCreateWindow(app.webView, false, false, message))
        assertTrue(chrome.onCreateWindow(app.webView, false, true, message))
        val popup = app.activity.popupWebView!!
        assertTrue(transport.webView === popup)
        assertNotNull(shadowOf(popup).getJavascriptInterface(PopupDownloadBridge.NAME))
        // The popup closing itself must clear the activity's reference once settled.
        shadowOf(popup).webChromeClient!!.onCloseWindow(popup)
        app.settle()
        assertNull(app.activity.popupWebView)
    }

    @Test
    fun fullscreenVideoCoversTheContentUntilHidden() {
        val app = AppHarness()
        val video = View(app.activity)
        var hidden = false
        // Showing the custom view hides the main content. Back then calls the hide callback, drops
        // the view and shows the content again.
        shadowOf(app.webView).webChromeClient!!.onShowCustomView(video) { hidden = true }
        assertEquals(View.INVISIBLE, app.activity.findViewById<View>(R.id.main_content_container).visibility)
        app.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(hidden)
        assertNull(app.activity.customVideoView)
        assertEquals(View.VISIBLE, app.activity.findViewById<View>(R.id.main_content_container).visibility)
    }

    @Test
    fun webPermissionAndGeolocationPromptsFollowTheGrants() {
        val app = AppHarness()
        val chrome = shadowOf(app.webView).webChromeClient!!
        var granted: Array<String>? = null
        var denied = false
        // A page request for video capture that records what it is granted and whether it was
        // denied.
        val camera = object : android.webkit.PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://appassets.androidplatform.net")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() { denied = true }
        }
        // The web request becomes a runtime request that includes CAMERA. A granted result must
        // then grant the page exactly the video resource.
        chrome.onPermissionRequest(camera)
        app.settle()
        val asked = shadowOf(app.activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(android.Manifest.permission.CAMERA))
        shadowOf(app.activity).grantPermissions(android.Manifest.permission.CAMERA)
        WebViewActivity.onWebPermissionResult(app.activity, mapOf(android.Manifest.permission.CAMERA to true))
        assertEquals(android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE, granted!!.single())
        assertFalse(denied)
        // A request the system answers with nothing (another dialog was open) isn't granted.
        shadowOf(app.activity).denyPermissions(android.Manifest.permission.CAMERA)
        chrome.onPermissionRequest(camera)
        app.settle()
        val again = shadowOf(app.activity).lastRequestedPermission
        app.activity.onRequestPermissionsResult(again.requestCode, emptyArray(), IntArray(0))
        assertTrue(denied)
        // A second page request while the dialog is up is denied; the first still gets the user's answer.
        val dispatch = { code: Int, result: Intent -> shadowOf(app.activity).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK, result) }
        dispatch(again.requestCode, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf<String>()).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(0)))
        var micDenied = false
        val mic = object : android.webkit.PermissionRequest() {
            override fun getOrigin(): Uri = camera.origin
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) {}
            override fun deny() { micDenied = true }
        }
        granted = null
        // The mic request arrives while the camera request is still open and must be denied at
        // once. The camera request still receives the granted result dispatched next.
        chrome.onPermissionRequest(camera)
        chrome.onPermissionRequest(mic)
        app.settle()
        assertTrue(micDenied)
        dispatch(shadowOf(app.activity).lastRequestedPermission.requestCode, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(android.Manifest.permission.CAMERA))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_GRANTED)))
        assertNotNull(granted)

        var answer: Boolean? = null
        chrome.onGeolocationPermissionsShowPrompt("https://appassets.androidplatform.net") { _, allow, _ -> answer = allow }
        // A refused location result must answer the geolocation prompt with allow false.
        WebViewActivity.onGeolocationPermissionResult(app.activity, mapOf(android.Manifest.permission.ACCESS_FINE_LOCATION to false))
        assertEquals(false, answer)
        // With the geolocation setting off, a held location grant doesn't let the page have it.
        shadowOf(app.activity).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        AppWebChromeClient(app.activity, false, WebViewActivity.WebViewSettings(false))
            .onGeolocationPermissionsShowPrompt("https://appassets.androidplatform.net") { _, allow, _ -> answer = allow }
        assertEquals(false, answer)
    }
    @Test
    fun splashShowsTheRoundedIconUntilTheLoadedPageHadItsTime() {
        val app = AppHarness()
        val splash = app.activity.findViewById<View>(R.id.splash_view)
        assertEquals(View.VISIBLE, splash.visibility)
        // The splash icon clips to its outline, which gives it the rounded shape.
        assertTrue(app.activity.findViewById<View>(R.id.splash_icon_view).clipToOutline)
        // The splash stays visible when the page has loaded. After 3 s more of looper time it must
        // be gone.
        app.loadPage()
        assertEquals(View.VISIBLE, splash.visibility)
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(View.GONE, splash.visibility)
    }
    @Test
    fun rearPhotoComesFromTheCameraAppAsBase64() {
        val app = AppHarness().loadPage()
        shadowOf(app.activity).grantPermissions(android.Manifest.permission.CAMERA)
        app.call { capturePhoto("c1") }
        val capture = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // The camera app would write to the EXTRA_OUTPUT URI. The test writes three bytes there
        // itself, and after RESULT_OK the page must receive those bytes as base64.
        val output = capture.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        app.activity.contentResolver.openOutputStream(output)!!.use { it.write(byteArrayOf(1, 2, 3)) }
        shadowOf(app.activity).receiveResult(capture.intent, Activity.RESULT_OK, null)
        val deadline = System.currentTimeMillis() + 5_000
        while (app.events("cameraResult").isEmpty() && System.currentTimeMillis() < deadline) app.settle(1)
        assertEquals("AQID", app.lastEvent("cameraResult").getString("base64"))
    }
    @Test
    fun frontPhotoComesFromCameraXAsBase64() {
        val app = AppHarness().loadPage()
        host.HostCameras.install(app.activity)
        shadowOf(app.activity).grantPermissions(android.Manifest.permission.CAMERA)
        app.call { capturePhoto("c2", "front") }
        // Waits for the cameraResult with callback id c2. Any error text becomes the assertion
        // message.
        val photo = app.awaitEvent("cameraResult", "c2")
        assertTrue(photo.optString("error"), photo.getBoolean("success"))
        // A JPEG file: it starts with the FF D8 FF marker.
        assertEquals("/9j/", photo.getString("base64").take(4))
    }
    @Test
    fun systemBarInsetsPadTheContentAndSizeTheScrims() {
        val app = AppHarness()
        val root = app.activity.findViewById<View>(R.id.root_layout)
        // System bars of 24 px at the top and 48 px at the bottom. The top inset pads the content
        // and is remembered; the bottom inset sizes the navigation-bar scrim.
        val insets = androidx.core.view.WindowInsetsCompat.Builder()
            .setInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars(), androidx.core.graphics.Insets.of(0, 24, 0, 48))
            .build()
        androidx.core.view.ViewCompat.dispatchApplyWindowInsets(root, insets)
        assertEquals(24, app.activity.findViewById<View>(R.id.main_content_container).paddingTop)
        assertEquals(48, app.activity.findViewById<View>(R.id.nav_bar_scrim).layoutParams.height)
        assertEquals(24, app.activity.lastTopBarInset)
    }

    @Test
    fun pullToRefreshReloadsThePage() {
        val app = AppHarness().loadPage()
        // The refresh listener is private to SwipeRefreshLayout, so it is read by reflection and
        // called directly.
        val listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(app.activity.swipeRefreshLayout) as androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
        // Offline, the pull shows the no-internet dialog; online, it reloads.
        listener.onRefresh()
        assertNotNull(app.activity.noInternetDialog)
        val connectivity = app.activity.getSystemService(android.net.ConnectivityManager::class.java)
        val online = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Giving the active network the internet capability is what makes the second pull reload
        // instead of showing the dialog.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
        listener.onRefresh()
        assertEquals(1, shadowOf(app.webView).reloadInvocations)
    }
    @Test
    fun cameraPreviewShowsTheRearCameraAndStops() {
        val app = AppHarness().loadPage()
        host.HostCameras.install(app.activity)
        shadowOf(app.activity).grantPermissions(android.Manifest.permission.CAMERA)
        // The bridge's preview is Pro-only; the activity's preview behind that check:
        app.activity.startCameraPreview()
        val deadline = System.currentTimeMillis() + 5_000
        while (app.events("cameraPreviewResult").isEmpty() && System.currentTimeMillis() < deadline) app.settle(1)
        // active true means the preview started and its view is shown. Stopping must hide the view
        // and report active false.
        assertTrue(app.lastEvent("cameraPreviewResult").toString(), app.lastEvent("cameraPreviewResult").getBoolean("active"))
        assertEquals(View.VISIBLE, app.activity.findViewById<View>(R.id.preview_view).visibility)
        app.activity.stopCameraPreview()
        app.settle()
        assertEquals(View.GONE, app.activity.findViewById<View>(R.id.preview_view).visibility)
        assertFalse(app.lastEvent("cameraPreviewResult").getBoolean("active"))
    }
    @Test
    fun overlappingPermissionRequestsAreEachAnswered() {
        val app = AppHarness().loadPage()
        // Two requests in a row: the second must wait for the first to be answered and then be
        // launched on its own.
        app.activity.requestPermission(android.Manifest.permission.CAMERA, "first")
        app.activity.requestPermission(android.Manifest.permission.RECORD_AUDIO, "second")
        WebViewActivity.onPermissionLauncherResult(app.activity, true)
        // After the first result, the launcher asks only for RECORD_AUDIO. Each callback id then
        // gets its own answer.
        assertEquals(android.Manifest.permission.RECORD_AUDIO, shadowOf(app.activity).lastRequestedPermission.requestedPermissions.single())
        WebViewActivity.onPermissionLauncherResult(app.activity, false)
        app.settle()
        val answers = app.events("permissionResult").associate { it.getString("callbackId") to it.getBoolean("granted") }
        assertEquals(mapOf("first" to true, "second" to false), answers)
    }
}
