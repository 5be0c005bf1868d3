package com.lorradex.schoolschedule

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/**
 * The start command (./start.sh [CALLS]): runs WebViewActivity under Robolectric as the host
 * would, plays the browser's part for the page it loads, calls the bridge as a page would and
 * prints what the app sends back. Not a test: surefire never runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private var lastScript: String? = null
    private var lastDialog: Dialog? = null
    private var printing = false
    private lateinit var window: Activity

    @Test
    fun start() {
        // The host's part the device has and Robolectric lacks (see stubs/).
        com.lorradex.host.HostKeyStore.install()
        host.HostCameras.install(org.robolectric.RuntimeEnvironment.getApplication())
        host.HostProviders.install()
        // The device as a phone usually is: Bluetooth switched on, and its user has allowed the
        // permissions the app declares.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val declared = app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PERMISSIONS)
            .requestedPermissions.orEmpty()
        shadowOf(app).grantPermissions(*declared)
        // A model with an infrared emitter (stubs/host's emitter), a mobile radio (stubs/host's SMS radio)
        // with a ready SIM, and NFC switched on.
        shadowOf(app.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_CONSUMER_IR, true)
        shadowOf(app.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true)
        shadowOf(app.getSystemService(android.telephony.TelephonyManager::class.java)).setSimState(android.telephony.TelephonyManager.SIM_STATE_READY)
        shadowOf(app.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true)
        org.robolectric.shadows.ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(android.nfc.NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        // Its local calendar, which the user can write to.
        app.contentResolver.insert(Calendars.CONTENT_URI, ContentValues().apply {
            put(Calendars.ACCOUNT_NAME, "Phone")
            put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            put(Calendars.CALENDAR_DISPLAY_NAME, "Calendar")
            put(Calendars.CALENDAR_COLOR, 0xFF039BE5.toInt())
            put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER)
            put(Calendars.IS_PRIMARY, 1)
        })
        val activity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        window = activity
        val webView = activity.findViewById<WebView>(R.id.webview)
        val url = shadowOf(webView).lastLoadedUrl
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, url, null)
        runTasks(webView)
        client.onPageFinished(webView, url)
        runTasks(webView)
        println("loaded: $url")
        printing = true

        val callsFile = System.getProperty("start.calls").orEmpty()
        if (callsFile.isNotEmpty()) {
            val api = shadowOf(webView).getJavascriptInterface(AndroidAPI.INTERFACE_NAME)
            for (line in File(callsFile).readLines().map { it.trim() }) {
                if (line.isEmpty() || line.startsWith("#")) continue
                println("call: $line")
                call(api, line, webView)
            }
        }
        picture(window)
    }

    /** Calls one bridge method on the bridge's own thread, as the WebView does, then settles the main looper. */
    private fun call(api: Any, line: String, webView: WebView) {
        val name = line.substringBefore('(').trim()
        val args = JSONArray("[" + line.substringAfter('(', "").substringBeforeLast(')') + "]")
        if (name == "navigate") {
            navigate(args.getString(0), webView)
            return
        }
        if (name == "tap") {
            tap(args.getString(0))
            runTasks(webView)
            reportPrinted()
            return
        }
        val method = api.javaClass.methods.firstOrNull {
            it.name == name && it.parameterCount == args.length() && it.isAnnotationPresent(JavascriptInterface::class.java)
        }
        if (method == null) {
            println("error: no bridge method $name with ${args.length()} arguments")
            return
        }
        val values = method.parameterTypes.mapIndexed { i, type -> convert(args.opt(i), type) }.toTypedArray()
        var result: Any? = null
        val bridge = Thread({
            result = try {
                method.invoke(api, *values)
            } catch (e: java.lang.reflect.InvocationTargetException) {
                "exception: ${e.targetException}"
            }
        }, "JavaBridge")
        bridge.start()
        val deadline = System.currentTimeMillis() + 10_000
        while (bridge.isAlive && System.currentTimeMillis() < deadline) {
            if (!runOneTask(webView)) Thread.sleep(5)
        }
        bridge.join(1_000)
        if (method.returnType != Void.TYPE) println("returned: $result")
        runTasks(webView)
        // Screens of other apps the call opened (the camera, the dialer, a chooser…).
        while (true) {
            val started = shadowOf(window).nextStartedActivity ?: break
            println("started: ${started.action ?: started.component?.className} ${started.dataString ?: ""}".trimEnd())
        }
        reportPrinted()
    }

    private val printed = HashSet<String>()

    /** Documents the print spooler (stubs/host/ShadowPrintManager) saved since the last look. */
    private fun reportPrinted() {
        val folder = File(org.robolectric.RuntimeEnvironment.getApplication().cacheDir, "print")
        folder.listFiles().orEmpty().filter { printed.add("${it.path} ${it.lastModified()}") }
            .forEach { println("printed: ${it.path} (${it.length()} bytes)") }
    }

    /**
     * A link the page opened: the app's WebViewClient decides; a link it leaves to the WebView loads
     * there, and an activity of the app it starts comes up as the host would start it.
     */
    private fun navigate(url: String, webView: WebView) {
        val request = object : android.webkit.WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val client = shadowOf(webView).webViewClient
        if (!client.shouldOverrideUrlLoading(webView, request)) {
            webView.loadUrl(url)
            client.onPageStarted(webView, url, null)
            runTasks(webView)
            client.onPageFinished(webView, url)
            println("loaded: $url")
        }
        runTasks(webView)
        val started = shadowOf(window).nextStartedActivity ?: return
        val component = started.component ?: return
        if (component.packageName != window.packageName) return
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(component.className) as Class<Activity>
        window = Robolectric.buildActivity(type, started).setup().get()
        println("started: ${component.className}")
        runTasks(webView)
    }

    /**
     * Taps what shows [label], as the user would: an item of the open popup menu, else a view of the
     * dialog on screen or of the window whose text or description is [label].
     */
    private fun tap(label: String) {
        val popup = ShadowPopupMenu.getLatestPopupMenu()?.takeIf { shadowOf(it).isShowing }
        val item = popup?.menu?.let { menu -> (0 until menu.size()).map(menu::getItem).firstOrNull { it.title == label } }
        if (popup != null && item != null) {
            popup.dismiss()
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
            return
        }
        val roots = listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView, window.window.decorView)
        val view = roots.firstNotNullOfOrNull { find(it, label) }
        if (view == null) println("error: nothing labelled $label") else view.performClick()
    }

    private fun find(view: View, label: String): View? {
        if ((view as? TextView)?.text?.toString() == label || view.contentDescription?.toString() == label) return view
        val group = view as? ViewGroup ?: return null
        return (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), label) }
    }

    private fun convert(value: Any?, type: Class<*>): Any? = when {
        value == null || value == org.json.JSONObject.NULL -> null
        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
        type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> (value as Number).toLong()
        type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
        type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType -> (value as Number).toFloat()
        type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> value as Boolean
        else -> value.toString()
    }

    /**
     * Runs the main looper one task at a time, letting workers post their answers, then the
     * scheduled tasks of the next minute (timeouts, scan ends) in order.
     */
    private fun runTasks(webView: WebView) {
        repeat(50) {
            while (runOneTask(webView)) Unit
            Thread.sleep(10)
        }
        val looper = shadowOf(Looper.getMainLooper())
        val end = android.os.SystemClock.uptimeMillis() + 60_000
        var count = 0
        while (count++ < 2_000) {
            val next = looper.nextScheduledTaskTime.toMillis()
            if (next == 0L || next > end) break
            looper.runOneTask()
            report(webView)
        }
    }

    private fun runOneTask(webView: WebView): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        if (looper.isIdle) return false
        looper.runOneTask()
        report(webView)
        return true
    }

    /** Prints a script sent to the page or a dialog shown since the last look. */
    private fun report(webView: WebView) {
        val script = shadowOf(webView).lastEvaluatedJavascript
        if (script != null && script !== lastScript) {
            lastScript = script
            if (printing) println("page: $script")
        }
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog !== lastDialog && dialog.isShowing) {
            lastDialog = dialog
            val title = dialog.findViewById<TextView>(R.id.ios_dialog_title)?.text
                ?: (dialog as? AlertDialog)?.let { shadowOf(it).title }
            val message = dialog.findViewById<TextView>(R.id.ios_dialog_message)?.text
                ?: (dialog as? AlertDialog)?.let { shadowOf(it).message }
            println("dialog: ${title ?: ""} | ${message ?: ""}")
        }
    }

    /** window.png: the activity's window drawn with Robolectric's native graphics. */
    private fun picture(activity: Activity) {
        val decor: View = activity.window.decorView
        val width = decor.width.takeIf { it > 0 } ?: 1080
        val height = decor.height.takeIf { it > 0 } ?: 1920
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val out = File(System.getProperty("start.png", "window.png"))
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("window: ${out.path}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(StartApp::class.java)
            result.failures.forEach { println("failed: ${it.trace}") }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
