/*
 * Shows a PDF from a content URI, a bundled app asset or an http(s) address in a full-screen
 * PdfReaderView, and lets the user save a copy through the system document picker. The companion
 * open() puts the accent, colour mode and secure flag into the intent as extras. onCreate reads
 * those extras into the reader config, styles the system bars, builds and restores the reader,
 * then queues the one-time load on the controller's render executor. input picks a stream by URI
 * scheme and records any HTTP connection so that onDestroy or a failed open can disconnect it.
 * requestSave keeps the exported file in pendingSave until the picker result arrives.
 */
package com.lorradex.schoolschedule

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.addCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import pdf.viewer.PdfExport
import pdf.viewer.PdfReaderConfig
import pdf.viewer.PdfReaderView
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class PdfActivity : ComponentActivity() {
    private lateinit var reader: PdfReaderView
    /**
     * Volatile so that a connection stored by a loading thread is visible to onDestroy. It holds
     * only the latest HTTP connection and stays null for content and asset sources.
     */
    @Volatile private var connection: HttpURLConnection? = null
    /**
     * Set by requestSave and cleared on every picker outcome, so a later result can never write a
     * stale file.
     */
    private var pendingSave: File? = null
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity reaches STARTED.
     */
    private val saveLauncher =
        registerForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
            val temp = pendingSave
            pendingSave = null
            // A cancelled picker delivers a null uri, so nothing is written in that case.
            if (uri != null && temp != null) PdfExport.writeTo(this, temp, uri)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        ShellTexts.ensure(this)
        val uri = intent.data
        // Use the final path segment as the title; the generic label is only a
        // fallback for URIs without a readable name.
        val fileName = uri?.lastPathSegment
            ?.substringAfterLast('/')
            ?.takeIf(String::isNotBlank)
            ?: ShellTexts.text(this, R.string.pdf_loading)
        // When the extra is missing, the accent defaults to an opaque blue.
        val accent = intent.getIntExtra(EXTRA_ACCENT, 0xFF2196F3.toInt())
        val configured = intent.getStringExtra(EXTRA_COLOR_MODE)
        val pdfConfig = PdfReaderConfig(
            mode = "vertical", pageFling = "off", colorMode = configured ?: "auto",
            userRotation = true, double = true, pageViewMode = true,
            pageChangeIndicator = true, pageMarquee = true, velocityFling = true,
            keepScreenOn = true, colorSchemeIndex = 1, accentColor = accent, fileName = fileName
        )

        // System bars follow the reader's colour mode, falling back to the system night mode.
        val nightMode = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        val explicitDark = pdfConfig.colorMode == "dark"
        val lightReadingMode = pdfConfig.colorMode == "light"
        // For example, "auto" on a device in night mode gives dark bars, while "light" gives light
        // bars whatever the system mode is.
        val darkBars = when { explicitDark -> true; lightReadingMode -> false; else -> nightMode }
        val barStyle = if (darkBars) SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
            else SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT)
        enableEdgeToEdge(statusBarStyle = barStyle, navigationBarStyle = barStyle)
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and hides the window content in recent apps.
        if (intent.getBooleanExtra(EXTRA_SECURE, false)) {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        }
        reader = PdfReaderView(
            context = this,
            config = pdfConfig,
            randomColorsEnabled = false,
        )
        reader.onBack = ApiStateSupplier(3, this)
        @Suppress("UNCHECKED_CAST")
        reader.document.setupExportCallbacks(this, ResultFunction(this, fileName, 1) as (File?) -> Unit)
        // Restores the state that onSaveInstanceState stored through saveState, before the view is
        // attached.
        reader.restoreState(savedInstanceState)
        setContentView(reader)
        @Suppress("UNCHECKED_CAST")
        onBackPressedDispatcher.addCallback(this, onBackPressed = ResultDispatcher(1, this) as OnBackPressedCallback.() -> Unit)

        // Takes the WebView cookie for this URI. input sends it only on HTTP requests and only
        // when it is not blank.
        val cookie = uri?.toString()?.let(CookieManager.getInstance()::getCookie)
        val streamFactory = ApiInvokeThunk(this, uri, cookie, 10)
        // Open the document once, loading the stream on the controller's executor.
        val controller = reader.controller
        val load = { controller.open(streamFactory) }
        // Throws IllegalStateException on a second open. The flag is set before the load is
        // queued.
        check(!controller.opened) { "Document is already open" }
        controller.opened = true
        // Queuing the load on renderExecutor keeps network and file reads off the main thread.
        controller.renderExecutor.execute { controller.deliver(load) }
    }

    private fun input(uri: Uri, cookie: String?): InputStream = when {
        // openInputStream can return null, which is turned into an IllegalStateException.
        uri.scheme == "content" ->
            contentResolver.openInputStream(uri) ?: error("Cannot open PDF")
        uri.scheme == "https" && uri.host == "appassets.androidplatform.net" &&
            uri.path?.startsWith("/assets/www/") == true ->
            assets.open(uri.path!!.substringAfter("/assets/").also { path ->
                require(path.split('/').none { it == ".." })
            })
        uri.scheme in listOf("https", "http") -> {
            val http = URL(uri.toString()).openConnection() as HttpURLConnection
            // Stored before inputStream connects, so a stalled download can still be disconnected.
            connection = http
            http.connectTimeout = 15_000; http.readTimeout = 20_000
            if (!cookie.isNullOrBlank()) http.setRequestProperty("Cookie", cookie)
            http.inputStream
        }
        else -> error("Unsupported PDF address")
    }

    /**
     * Disconnecting first aborts any in-flight download before the reader is disposed.
     */
    override fun onDestroy() { connection?.disconnect(); reader.dispose(); super.onDestroy() }
    override fun onSaveInstanceState(outState: Bundle) { reader.saveState(outState); super.onSaveInstanceState(outState) }

    companion object {
        private const val EXTRA_ACCENT = "pdf_accent"
        private const val EXTRA_COLOR_MODE = "pdf_color_mode"
        private const val EXTRA_SECURE = "pdf_secure"

        @JvmStatic
        fun closeActivity(activity: PdfActivity): Any = activity.finish()

        @JvmStatic
        fun requestSave(activity: PdfActivity, fileName: String, file: File?): Any = with(activity) {
            pendingSave = file
            try {
                // launch can throw, for example when no picker app exists. The catch then clears
                // pendingSave and shows a toast.
                saveLauncher.launch(PdfExport.suggestedName(fileName))
            } catch (e: Exception) {
                pendingSave = null
                // Save failure message
                Toast.makeText(this, ShellTexts.text(this, R.string.pdf_export_failed), Toast.LENGTH_SHORT).show()
            }
        }

        @JvmStatic
        fun handleBackPress(activity: PdfActivity, callback: OnBackPressedCallback): Any = with(activity) {
            // Resets the zoom if resetZoomIfNeeded reports doing so; otherwise the back press
            // closes the activity.
            if (!reader.controller.resetZoomIfNeeded()) finish()
        }

        @JvmStatic
        fun openDocumentStream(activity: PdfActivity, uri: Uri, cookie: String?): InputStream = with(activity) {
            try { input(uri, cookie) }
            catch (error: Exception) {
                // Drops any half-open connection, then rethrows the original exception to the
                // caller.
                connection?.disconnect()
                throw error
            }
        }

        /**
         * Checks only the path suffix, ignoring case, so "/x/Report.PDF" matches, and the query
         * string is never part of the check.
         */
        fun isPdf(uri: Uri?): Boolean =
            uri?.path?.endsWith(".pdf", ignoreCase = true) == true

        fun open(
            context: Context,
            uri: Uri,
            accentColor: Int = 0xFF2196F3.toInt(),
            colorMode: String = "auto",
            secure: Boolean = false,
        ): Boolean {
            // Other schemes are refused without starting anything. true means startActivity was
            // called.
            if (uri.scheme !in listOf("content", "https", "http")) return false
            val intent = Intent(context, PdfActivity::class.java)
                .setData(uri)
                .putExtra(EXTRA_ACCENT, accentColor)
                .putExtra(EXTRA_COLOR_MODE, colorMode)
                .putExtra(EXTRA_SECURE, secure)
                .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            return true
        }
    }
}
