package com.lorradex.schoolschedule

import android.os.Looper
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts WebViewActivity as the host does and plays the page's part: it loads the start page
 * through the app's WebViewClient, calls the registered AndroidAPI on a bridge thread as the
 * WebView does, and keeps every script the app sends back to the page.
 */
class AppHarness {
    init {
        // Each start is a new process on a device, but the test sandbox keeps statics: FileProvider's
        // cache of roots would still point at an earlier test's folders.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
            .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    val controller: ActivityController<WebViewActivity> = Robolectric.buildActivity(WebViewActivity::class.java).setup()
    val activity: WebViewActivity get() = controller.get()
    val webView: WebView = activity.findViewById(R.id.webview)
    val api: AndroidAPI = shadowOf(webView).getJavascriptInterface(AndroidAPI.INTERFACE_NAME) as AndroidAPI
    val scripts = ArrayList<String>()
    private var lastScript: String? = null

    /** The browser's part for a page load: started, settled, finished, settled. */
    fun loadPage(url: String = shadowOf(webView).lastLoadedUrl): AppHarness {
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, url, null)
        settle()
        client.onPageFinished(webView, url)
        settle()
        return this
    }

    /** Calls the bridge on its own thread, as a page does, running the main looper meanwhile. */
    fun <T> call(block: AndroidAPI.() -> T): T {
        var result: Result<T>? = null
        val bridge = Thread({ result = runCatching { api.block() } }, "JavaBridge")
        bridge.start()
        val deadline = System.currentTimeMillis() + 10_000
        while (bridge.isAlive && System.currentTimeMillis() < deadline) {
            if (!runOneTask()) Thread.sleep(2)
        }
        bridge.join(1_000)
        settle()
        return result!!.getOrThrow()
    }

    /** Runs the main looper's tasks one at a time, keeping each script sent to the page. */
    fun settle(rounds: Int = 5) {
        repeat(rounds) {
            while (runOneTask()) Unit
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
            record()
        }
    }

    private fun runOneTask(): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        if (looper.isIdle) return false
        looper.runOneTask()
        record()
        return true
    }

    private fun record() {
        val script = shadowOf(webView).lastEvaluatedJavascript
        if (script != null && script !== lastScript) {
            lastScript = script
            scripts += script
        }
    }

    /** Payloads of the events the page got under this name, oldest first. */
    fun events(name: String): List<JSONObject> = scripts.mapNotNull { script ->
        EVENT.find(script)?.takeIf { JSONObject("{\"n\":${it.groupValues[1]}}").getString("n") == name }
            ?.let { JSONObject(it.groupValues[2]) }
    }

    fun lastEvent(name: String): JSONObject = events(name).lastOrNull() ?: error("no $name event in $scripts")

    companion object {
        private val EVENT = Regex("var eventName = (\"(?:[^\"\\\\]|\\\\.)*\");\\s*var payload = (.*);")
    }
}
