/*
 * Robolectric tests that drive the app's AndroidAPI bridge the way a page does and check what
 * comes back. Before each test a fresh AppHarness builds WebViewActivity and replays a page load.
 * Each call then runs on a bridge thread through h.call. Answers are read back from the scripts
 * the app evaluated in the WebView, which the harness parses into named event payloads. Events
 * sent from worker threads need awaitEvent, which keeps running the main looper until the event
 * shows up. Permissions are granted on the application shadow, and the activity's permission
 * dialogs are answered through answerPermissionDialog.
 */
package com.lorradex.schoolschedule

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.pdf.PdfRenderer
import android.hardware.camera2.CameraManager
import android.os.ParcelFileDescriptor
import android.provider.Settings
import android.util.Base64
import android.view.WindowManager
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The bridge as the app registers it, called as a page calls it. */
@RunWith(RobolectricTestRunner::class)
class AndroidApiTest {
    /**
     * Rebuilt for every test, so the activity, the files directory state and the recorded scripts
     * never carry over between tests.
     */
    private lateinit var h: AppHarness

    @Before
    fun start() {
        // loadPage() with no argument replays the start page's load. Later calls then come from
        // the app's own page, which the refused-origin test shows the bridge requires.
        h = AppHarness().loadPage()
    }

    /**
     * The grant applies only to later status reads. A request answered before this call keeps its
     * answer.
     */
    private fun grant(vararg permissions: String) = shadowOf(h.activity.application).grantPermissions(*permissions)

    /** Waits for an event a worker thread sends, running the main looper meanwhile. */
    private fun awaitEvent(name: String): JSONObject {
        // Ten seconds at most. If no event arrives by then, lastEvent throws and lists every
        // recorded script.
        val deadline = System.currentTimeMillis() + 10_000
        while (h.events(name).isEmpty() && System.currentTimeMillis() < deadline) h.settle(1)
        return h.lastEvent(name)
    }

    @Test
    fun vibratePatternReachesThePageAsAnEvent() {
        // Four entries with repeat -1, so the answer reports steps = 4.
        h.call { vibratePattern("[0, 100, 50, 100]", -1) }
        val event = h.lastEvent("vibrateResult")
        assertTrue(event.toString(), event.getBoolean("success"))
        assertEquals(4, event.getInt("steps"))
        // Each event script both calls window.onAndroidEvent and dispatches a CustomEvent, so
        // pages using either style receive it.
        val script = h.scripts.last { "vibrateResult" in it }
        assertTrue(script.contains("window.onAndroidEvent(eventName, payload)"))
        assertTrue(script.contains("new CustomEvent(eventName, { detail: payload })"))

        // Malformed, negative, non-numeric and empty patterns are refused with the input echoed.
        for (bad in listOf("nope", "[100, -1]", "[\"a\"]", "[]")) {
            h.call { vibratePattern(bad, -1) }
            val refused = h.lastEvent("vibrateResult")
            assertEquals("invalid_pattern", refused.getString("error"))
            assertEquals(bad, refused.getString("pattern"))
        }
    }

    @Test
    fun appFilesRoundTripAndNameRules() {
        assertTrue(h.call { writeAppFile("notes.txt", "first") })
        // The second write replaces the first, which the read below confirms.
        assertTrue(h.call { writeAppFile("notes.txt", "second") })
        assertEquals("second", h.call { readAppFile("notes.txt") })
        // After a success the error reads as an empty string, not the previous error.
        assertEquals("", h.call { lastAppFileError() })
        val listed = JSONArray(h.call { listAppFiles() })
        val names = (0 until listed.length()).map { listed.getJSONObject(it).getString("name") }
        assertTrue(names.toString(), "notes.txt" in names)
        // The atomic write leaves no temp file behind.
        assertFalse(File(h.activity.filesDir, ".notes.txt.tmp").exists())

        // Written straight to disk, outside the bridge, to check that dot files are neither listed
        // nor overwritable.
        File(h.activity.filesDir, ".hidden").writeText("x")
        assertFalse(JSONArray(h.call { listAppFiles() }).toString().contains(".hidden"))
        // Empty, blank, dot names, both separator styles, a leading dot and a 256-character name
        // must all fail the same name check.
        for (bad in listOf("", " ", ".", "..", "../escape.txt", "dir/file.txt", "a\\b", ".hidden", "x".repeat(256))) {
            assertFalse(bad, h.call { writeAppFile(bad, "data") })
            assertEquals(bad, "invalid_file_name", h.call { lastAppFileError() })
            assertEquals("", h.call { readAppFile(bad) })
        }
        // The unchanged content proves the refused write to ".hidden" never reached the file.
        assertEquals("x", File(h.activity.filesDir, ".hidden").readText())

        assertTrue(h.call { deleteAppFile("notes.txt") })
        // Deleting a file that no longer exists fails and sets not_found. Reading it afterwards
        // returns an empty string with the same error.
        assertFalse(h.call { deleteAppFile("notes.txt") })
        assertEquals("not_found", h.call { lastAppFileError() })
        assertEquals("", h.call { readAppFile("notes.txt") })
        assertEquals("not_found", h.call { lastAppFileError() })
    }

    @Test
    fun callsFromAPageThatIsNotTheAppsOwnAreRefused() {
        // A foreign URL. The script count taken next shows that none of the refused calls sent
        // anything to the page.
        h.loadPage("https://elsewhere.example/page.html")
        val before = h.scripts.size
        // A refused getDeviceInfo returns an empty JSON object rather than throwing.
        assertEquals("{}", h.call { getDeviceInfo() })
        assertFalse(h.call { writeAppFile("planted.txt", "x") })
        h.call { showToast("hello") }
        h.call { vibratePattern("[100]", -1) }
        assertEquals(before, h.scripts.size)
        assertFalse(File(h.activity.filesDir, "planted.txt").exists())

        h.loadPage()
        // Back on the app's page the info is real again; under this test setup the reported sdk is
        // 35.
        assertEquals(35, JSONObject(h.call { getDeviceInfo() }).getInt("sdk"))
    }

    @Test
    fun proOnlyCallsAnswerProRequired() {
        // This build reports isPro false, so every call below meets the Pro gate.
        assertFalse(JSONObject(h.call { getAppInfo() }).getBoolean("isPro"))
        h.call { getLocation("l1") }
        h.call { startLocationUpdates("l2") }
        h.call { getAddress(48.85, 2.35, "a1") }
        h.call { startAudioRecording("take.m4a") }
        h.call { stopAudioRecording("s1") }
        h.call { startCameraPreview() }
        h.call { scheduleNotification("n1", "Title", "Body", 1000L) }
        h.call { sendSms("+15550100", "hi", "m1") }
        assertEquals("pro_required", h.lastEvent("locationResult").getString("error"))
        assertEquals("pro_required", h.lastEvent("locationUpdate").getString("error"))
        assertEquals("pro_required", h.lastEvent("addressResult").getString("error"))
        assertEquals("a1", h.lastEvent("addressResult").getString("callbackId"))
        assertEquals("pro_required", h.lastEvent("audioRecordingStartResult").getString("error"))
        assertEquals("pro_required", h.lastEvent("audioRecordingResult").getString("error"))
        assertEquals("pro_required", h.lastEvent("cameraPreviewResult").getString("error"))
        assertEquals("pro_required", h.lastEvent("scheduledNotificationResult").getString("error"))
        assertEquals("pro_required", h.lastEvent("smsResult").getString("error"))
        // Eight calls each answered pro_required, yet proRequired counts seven, so not every gated
        // call also fires proRequired.
        assertEquals(7, h.events("proRequired").size)

        // Pro-only calls without an answer of their own say so through proRequired alone.
        h.call { startSensor("accelerometer", "c") }
        h.call { writeFile("out.txt", "text/plain", "x", "w1") }
        // The sensor and file-writing calls add one proRequired each, taking the count from 7 to
        // 9, and send no answer event of their own.
        assertEquals(9, h.events("proRequired").size)
        assertTrue(h.events("sensorData").isEmpty() && h.events("fileWritten").isEmpty())
    }

    @Test
    fun permissionStatusesAndRequests() {
        // Short names such as "CAMERA" are accepted. Without a grant the status is denied; a
        // permission missing from the manifest reads not_declared.
        assertEquals("denied", h.call { getPermissionStatus("CAMERA") })
        assertEquals("not_declared", h.call { getPermissionStatus("android.permission.BODY_SENSORS") })
        assertFalse(h.call { hasPermission(Manifest.permission.CAMERA) })
        grant(Manifest.permission.CAMERA)
        assertEquals("granted", h.call { getPermissionStatus("android.permission.CAMERA") })
        assertTrue(h.call { hasPermission(Manifest.permission.CAMERA) })
        assertTrue(JSONArray(h.call { getDeclaredPermissions() }).toString().contains(Manifest.permission.RECORD_AUDIO))

        // An argument that isn't a JSON array is answered with invalid_argument and no dialog.
        h.call { requestPermissionsDetailed("not json", "p1") }
        assertEquals("invalid_argument", h.lastEvent("permissionsDetailedResult").getString("error"))
        // CAMERA is already granted and BODY_SENSORS is undeclared, so the answer comes at once
        // without any dialog.
        h.call { requestPermissionsDetailed("[\"CAMERA\", \"BODY_SENSORS\"]", "p2", "Needed for photos") }
        val results = h.lastEvent("permissionsDetailedResult").getJSONObject("results")
        assertEquals("granted", results.getString(Manifest.permission.CAMERA))
        assertEquals("not_declared", results.getString("android.permission.BODY_SENSORS"))
    }

    /** The user's answer to the permission dialog on screen, delivered as the system delivers it. */
    private fun answerPermissionDialog(grant: Int): List<String> {
        // Holds the request code and names of the last requestPermissions call the activity made.
        val asked = shadowOf(h.activity).lastRequestedPermission
        // Delivers the answer through the activity-result path the framework uses for permission
        // requests. Every asked permission gets the same grant value.
        shadowOf(h.activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.requestedPermissions.size) { grant }))
        // Lets the app's callback post its event to the page.
        h.settle()
        return asked.requestedPermissions.toList()
    }

    @Test
    fun aPageRequestWaitsForTheRequestOnScreen() {
        h.call { requestPermissionsDetailed("[\"READ_CONTACTS\"]", "p1") }
        h.call { requestPermission(Manifest.permission.CAMERA, "p2") }
        // Asked in turn, not answered at once: the camera is asked once the contacts request is answered.
        assertTrue(h.events("permissionResult").isEmpty())
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), answerPermissionDialog(PackageManager.PERMISSION_DENIED))
        // Granted before answering, so the status the app reads after the dialog agrees with the
        // answer.
        grant(Manifest.permission.CAMERA)
        assertEquals(listOf(Manifest.permission.CAMERA), answerPermissionDialog(PackageManager.PERMISSION_GRANTED))
        assertEquals("p2 true", h.lastEvent("permissionResult").let { "${it.getString("callbackId")} ${it.getBoolean("granted")}" })
        // A dialog that never showed (another was open) answers nothing, and the permission stays askable.
        h.call { requestPermissionsDetailed("[\"READ_CALENDAR\"]", "p3") }
        val asked = shadowOf(h.activity).lastRequestedPermission
        // Empty names and results stand for a request the system dropped because another dialog
        // was showing.
        h.activity.onRequestPermissionsResult(asked.requestCode, emptyArray(), IntArray(0))
        h.settle()
        // Still denied rather than recorded as refused, so a later request can show the dialog
        // again.
        assertEquals("denied", h.call { getPermissionStatus("READ_CALENDAR") })
    }

    @Test
    fun notificationsArePostedAndCancelled() {
        h.call { showNotification("Lesson", "Maths at 9") }
        // The first post asks for POST_NOTIFICATIONS. Denying that request answers with
        // permission_denied.
        answerPermissionDialog(PackageManager.PERMISSION_DENIED)
        assertEquals("permission_denied", h.lastEvent("notificationResult").getString("error"))
        grant(Manifest.permission.POST_NOTIFICATIONS)
        val manager = h.activity.getSystemService(NotificationManager::class.java)
        h.call { showNotification("Lesson", "Maths at 9") }
        assertTrue(h.lastEvent("notificationResult").getBoolean("success"))
        h.call { sendNotification("Break", "10 minutes") }
        assertTrue(h.lastEvent("pushNotification").getBoolean("success"))
        // showNotification and sendNotification each posted one notification.
        assertEquals(2, shadowOf(manager).allNotifications.size)
        h.call { cancelAllNotifications() }
        assertEquals("cancelAll", h.lastEvent("notificationResult").getString("action"))
        assertEquals(0, shadowOf(manager).allNotifications.size)
        // Blocked notifications are dropped, so the page isn't told it was posted.
        shadowOf(manager).setNotificationsEnabled(false)
        h.call { sendNotification("Break", "10 minutes") }
        assertFalse(h.lastEvent("pushNotification").getBoolean("success"))
    }

    @Test
    fun toastClipboardAndScreen() {
        h.call { showToast("Saved") }
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        h.call { copyToClipboard("timetable") }
        assertEquals("timetable", h.call { pasteFromClipboard() })

        h.call { keepScreenOn(true) }
        val window = h.activity.window
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals("keepScreenOn", h.lastEvent("screenSettingResult").getString("setting"))
        // Brightness: 0..1 as given, above 1 on the 0-255 scale, negative for the system's own.
        for ((given, applied) in listOf(0.25f to 0.25f, 127.5f to 0.5f, 1000f to 1f, -3f to -1f)) {
            h.call { setScreenBrightness(given) }
            assertEquals(applied, window.attributes.screenBrightness, 0.001f)
        }
    }

    @Test
    fun torchUsesTheRearCameraWithAFlash() {
        grant(Manifest.permission.CAMERA)
        h.call { setTorch(true) }
        // The sandbox has no camera until HostCameras installs one, so the torch call fails with
        // this message.
        assertEquals("No camera with flashlight found", h.lastEvent("torchResult").getString("error"))

        // Installs camera "0", which has a flash, so the torch lands on it.
        host.HostCameras.install(h.activity)
        h.call { setTorch(true) }
        assertTrue(h.lastEvent("torchResult").getBoolean("success"))
        assertTrue(shadowOf(h.activity.getSystemService(CameraManager::class.java)).getTorchMode("0"))
    }

    @Test
    fun httpGetFollowsRedirectsAndReportsTheBody() {
        // Port 0 lets the system pick a free port, which the call reads back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/old") { exchange ->
            exchange.responseHeaders.add("Location", "/new")
            // A length of -1 sends the 302 with no body.
            exchange.sendResponseHeaders(302, -1)
            exchange.close()
        }
        server.createContext("/new") { exchange ->
            val body = "timetable".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            h.call { httpGet("http://127.0.0.1:${server.address.port}/old", "h1") }
            // The response arrives from a worker thread after the call has returned, so the test
            // must wait for it.
            val event = awaitEvent("httpResult")
            assertEquals("h1", event.getString("callbackId"))
            assertEquals(200, event.getInt("status"))
            assertEquals("timetable", event.getString("body"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun recordedAudioIsReadBackAsBase64() {
        // The audio file is read from the cache directory by bare name.
        File(h.activity.cacheDir, "clip.m4a").writeBytes(byteArrayOf(1, 2, 3))
        h.call { getAudioFileBase64("clip.m4a", "c1") }
        val event = awaitEvent("audioFileResult")
        assertTrue(event.toString(), event.getBoolean("success"))
        assertEquals(Base64.encodeToString(byteArrayOf(1, 2, 3), Base64.NO_WRAP), event.getString("base64"))

        // A name containing a path segment is refused before any file is read.
        h.call { getAudioFileBase64("../clip.m4a", "c2") }
        assertEquals("invalid_file_name", h.lastEvent("audioFileResult").getString("error"))
    }

    @Test
    fun settingsShareAndPrintOpenTheirScreens() {
        h.call { openAppSettings() }
        // nextStartedActivity pops one started intent each time, so every check consumes its own
        // intent.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(h.activity).nextStartedActivity.action)
        assertTrue(h.lastEvent("appSettingsResult").getBoolean("success"))

        h.call { openSpecialAccessSettings("no_such_kind", "s1") }
        // An unknown kind is refused rather than opening any settings screen.
        assertEquals("invalid_argument", h.lastEvent("specialAccessResult").getString("error"))

        h.call { shareText("Maths at 9") }
        assertEquals("android.intent.action.CHOOSER", shadowOf(h.activity).nextStartedActivity.action)
        assertEquals("text", h.lastEvent("shareResult").getString("kind"))

        // The spooler (stubs/host/ShadowPrintManager) saves the page's document: one page of its A4 paper.
        h.call { printPage() }
        assertEquals("opened", h.lastEvent("printResult").getString("status"))
        // single() fails if the spooler saved no file or more than one.
        val printed = File(h.activity.cacheDir, "print").listFiles()!!.single()
        PdfRenderer(ParcelFileDescriptor.open(printed, ParcelFileDescriptor.MODE_READ_ONLY)).use { document ->
            assertEquals(1, document.pageCount)
            // 595 × 842 points is A4 at 72 points per inch.
            document.openPage(0).use { assertEquals(listOf(595, 842), listOf(it.width, it.height)) }
        }
    }

    @Test
    fun unsupportedSpeechAndAdsOffAnswerAsDesigned() {
        // Speech recognition is reported unavailable. With ads off, a banner load only reports
        // failure.
        assertFalse(h.call { speechRecognitionAvailable() })
        assertFalse(h.call { speechListenStart("en", "l1") })
        h.call { adsLoadBanner() }
        assertTrue(h.events("adFailedToLoad").isNotEmpty())
        assertFalse(h.call { isBannerAdLoaded() })
    }
}
