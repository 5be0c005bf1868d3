package com.lorradex.schoolschedule

import android.app.Activity
import android.content.Intent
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

    private fun request(url: String, headers: Map<String, String> = emptyMap()) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = headers
    }

    @Test
    fun startsAndLoadsTheLocalIndexPage() {
        val app = AppHarness().loadPage()
        assertEquals("https://appassets.androidplatform.net/assets/www/index.html", shadowOf(app.webView).lastLoadedUrl)
        assertTrue(app.activity.pageLoadFinished)
        assertEquals(View.GONE, app.activity.progressBar.visibility)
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
        assertEquals(206, ranged.statusCode)
        assertEquals("{", ranged.data.bufferedReader().readText())
        val folded = client.shouldInterceptRequest(app.webView, request("https://appassets.androidplatform.net/assets/www/INDEX.HTML"))!!
        assertTrue(folded.data.bufferedReader().readText().contains("School Schedule"))
        val directory = client.shouldInterceptRequest(app.webView, request("https://appassets.androidplatform.net/assets/www/"))!!
        assertTrue(directory.data.bufferedReader().readText().contains("School Schedule"))
    }

    @Test
    fun pageLoadTimeoutAndErrorsReportFailure() {
        val app = AppHarness()
        val client = shadowOf(app.webView).webViewClient
        client.onPageStarted(app.webView, "https://appassets.androidplatform.net/assets/www/index.html", null)
        ShadowLooper.idleMainLooper(21, java.util.concurrent.TimeUnit.SECONDS)
        assertFalse(app.activity.pageLoadFinished)
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("too long"))
    }

    @Test
    fun deepLinkReachesThePageOnce() {
        val app = AppHarness().loadPage()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("schoolschedule://timetable/3"))
        app.controller.newIntent(link)
        app.settle()
        assertEquals("schoolschedule://timetable/3", app.lastEvent("deepLink").getString("url"))
        assertEquals("schoolschedule://timetable/3", app.activity.getLaunchDeepLink())
        app.activity.emitDeepLink()
        app.settle()
        assertEquals(1, app.events("deepLink").size)
    }

    @Test
    fun externalSchemesLeaveTheWebViewAndPdfLinksOpenTheViewer() {
        val app = AppHarness()
        assertFalse(app.activity.handleExternalNavigation(Uri.parse("https://example.org/")))
        assertTrue(app.activity.handleExternalNavigation(Uri.parse("mailto:office@school.example")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(app.activity).nextStartedActivity.action)
        assertTrue(app.activity.mainWebViewClient.shouldOverrideUrlLoading(app.webView, request("https://appassets.androidplatform.net/assets/www/plan.pdf")))
        assertEquals(PdfActivity::class.java.name, shadowOf(app.activity).nextStartedActivity.component?.className)
    }

    @Test
    fun pageDialogsAnswerThePage() {
        val app = AppHarness()
        var answer: Pair<Boolean, String?>? = null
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
        assertTrue(shouldOfferCameraCapture(listOf("image/png")))
        assertFalse(shouldOfferCameraCapture(listOf("application/pdf")))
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
        shadowOf(app.activity).receiveResult(create.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        app.settle()
        Thread.sleep(200)
        app.settle()
        assertEquals("Mon: Maths", target.readText())
        assertTrue(app.events("fileWritten").last().getBoolean("success"))

        app.call { pickFile("text/plain", "p1") }
        val pick = shadowOf(app.activity).nextStartedActivityForResult
        shadowOf(app.activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        app.settle()
        assertEquals("cancelled", app.events("filePicked").last().getString("error"))
    }

    @Test
    fun backGoesThroughHistoryThenAsksBeforeExit() {
        val app = AppHarness()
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
        app.activity.downloadDataUri("data:text/plain;base64,SGVsbG8=", "hello.txt", "text/plain")
        val deadline = System.currentTimeMillis() + 5_000
        while (app.events("downloadResult").isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            app.settle(1)
        }
        assertTrue(app.lastEvent("downloadResult").getBoolean("success"))
        assertEquals("Download completed", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun lifecycleReachesTheBridgeAndClosesPopups() {
        val app = AppHarness().loadPage()
        app.controller.pause().stop()
        assertTrue(app.activity.inBackground)
        app.controller.destroy()
        assertNull(app.activity.popupWebView)
    }
}
