package com.lorradex.schoolschedule

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.hardware.ConsumerIrManager
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.floor

/**
 * Consumer infrared, Do Not Disturb status and Android 14+ screen-capture
 * watching for the page.
 *
 * This class is handed the host [WebViewActivity] plus two callbacks for
 * reaching the page:
 *
 * - [emit]: push an event (`irResult`, `screenCaptured`) at the page.
 * - [runOnUi]: run a block on the main thread; used to fold results back onto the
 *   UI thread after [ConsumerIrManager.transmit] runs off-thread.
 */
internal class SystemApis(
    private val activity: WebViewActivity,
    private val emit: (eventName: String, detail: JSONObject) -> Unit,
    private val runOnUi: (action: () -> Unit) -> Unit,
) {
    // --- Consumer Infrared ------------------------------------------------

    /**
     * Resolved once on first use; null when the device has no consumer IR
     * service or the lookup fails.
     */
    private val irManager: ConsumerIrManager? by lazy {
        try {
            activity.getSystemService(Context.CONSUMER_IR_SERVICE) as? ConsumerIrManager
        } catch (_: Exception) {
            null
        }
    }

    fun emitIr(callbackId: String, error: String) {
        emit(
            "irResult",
            JSONObject().apply {
                put("callbackId", callbackId)
                // Success is keyed on an empty error string, so callers pass "" for success and a
                // code such as "unsupported" otherwise.
                put("success", error.isNullOrEmpty())
                put("error", error ?: "")
            },
        )
    }

    fun irStatusJson(): String {
        val frequencies = JSONArray()
        val manager = irManager
        val supported =
            manager != null &&
            try {
                manager.hasIrEmitter()
            } catch (_: Exception) {
                false
            }
        // The null check is repeated because the smart cast on manager does not carry through the
        // supported boolean.
        if (supported && manager != null) {
            try {
                manager.carrierFrequencies?.forEach { range ->
                    frequencies.put(
                        JSONObject().apply {
                            put("min", range.minFrequency)
                            put("max", range.maxFrequency)
                        },
                    )
                }
            } catch (_: Exception) {
                // Leave an empty range set. irTransmit repeats these checks and
                // turns any subsequent enumeration failure into unsupported.
            }
        }
        return JSONObject().apply {
            // An emitter that reports no carrier ranges comes out as supported=false without an
            // error key, since error is only added when hasIrEmitter failed.
            put("supported", supported && frequencies.length() > 0)
            put("frequencies", frequencies)
            if (!supported) put("error", "unsupported")
        }.toString()
    }

    /**
     * Transmits [patternJson] (on/off durations in microseconds) at [carrier] Hz
     * on a background thread and reports the outcome as an `irResult` event.
     * The pattern is limited to [MAX_IR_ENTRIES] entries and [MAX_IR_TOTAL_US]
     * in total.
     */
    fun irTransmit(carrier: Int, patternJson: String?, callbackId: String) {
        val manager = irManager
        val frequencies = try {
            if (manager == null || !manager.hasIrEmitter()) {
                null
            } else {
                manager.carrierFrequencies
            }
        } catch (_: Exception) {
            null
        }
        // An empty range list is treated like a missing emitter, so the page gets "unsupported"
        // rather than a carrier mismatch.
        if (manager == null || frequencies == null || frequencies.isEmpty()) {
            emitIr(callbackId, "unsupported")
            return
        }
        // Checks run in a fixed order (hardware, manifest declaration, pattern, carrier), and the
        // first failure is the only error reported.
        if (!activity.permissionBroker.isDeclared(TRANSMIT_IR)) {
            emitIr(callbackId, "not_declared")
            return
        }
        val pattern = parsePattern(patternJson)
        if (pattern == null) {
            emitIr(callbackId, "invalid_argument")
            return
        }
        // The ranges are queried again here; min and max are both inclusive, so a carrier equal to
        // maxFrequency is accepted.
        val supportedCarrier = try {
            manager.carrierFrequencies.any { carrier in it.minFrequency..it.maxFrequency }
        } catch (_: Exception) {
            false
        }
        if (!supportedCarrier) {
            emitIr(callbackId, "invalid_argument")
            return
        }
        // Transmit runs on its own thread so the caller never waits for the pattern to play; the
        // result is posted back through runOnUi.
        Thread(ApisRunnable(manager, carrier, pattern, this, callbackId), "shell-ir").start()
    }

    fun transmitIr(manager: ConsumerIrManager, carrier: Int, pattern: IntArray, callbackId: String) {
        val error = try {
            manager.transmit(carrier, pattern)
            ""
        } catch (e: Exception) {
            Log.w(TAG, "irTransmit failed", e)
            "io_failed"
        }
        runOnUi(ApiInvokeThunk(this, callbackId, error, 11) as () -> Unit)
    }

    /**
     * Parses a JSON array of microsecond durations into the pattern passed to
     * [ConsumerIrManager.transmit]; null when it is malformed or out of bounds.
     */
    private fun parsePattern(patternJson: String?): IntArray? {
        val json = patternJson?.trim()?.toString().orEmpty()
        // The length cap is applied before JSONArray parses, so oversized input is never parsed.
        if (json.isEmpty() || json.length > MAX_IR_JSON_CHARS) return null
        return try {
            val array = JSONArray(json)
            // Between 1 and MAX_IR_ENTRIES entries; an empty array is rejected.
            if (array.length() !in 1..MAX_IR_ENTRIES) return null
            IntArray(array.length()).also { pattern ->
                var total = 0L
                for (index in pattern.indices) {
                    val item = array.opt(index)
                    // Avoid JSONArray.getInt's documented truncation that would
                    // turn 1.9 into 1 and slip past validation.
                    if (item !is Number) return null
                    // Whole-valued doubles pass: 2.0 becomes 2, while 1.9 returns null.
                    if (item is Double && item != floor(item)) return null
                    val value = item.toLong()
                    // Zero and negative durations are rejected, and so are saturated conversions
                    // of huge doubles.
                    if (value !in 1..MAX_IR_ELEMENT_US) return null
                    total += value
                    // The running total is checked after each entry. For example, [1500000,
                    // 600000] fails at the second entry with 2,100,000. Since every value is at
                    // most 2,000,000, toInt cannot overflow.
                    if (total > MAX_IR_TOTAL_US) return null
                    pattern[index] = value.toInt()
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    // --- Do Not Disturb -------------------------------------------------------

    /**
     * Reports the current interruption filter and whether notification policy
     * access is granted.
     */
    fun dndStatusJson(): String {
        val status = JSONObject()
        try {
            // A failed cast or service lookup falls through to the "unknown"/"unsupported" result
            // instead of throwing to the page.
            val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            status.put(
                "filter",
                when (manager.currentInterruptionFilter) {
                    NotificationManager.INTERRUPTION_FILTER_ALL -> "all"
                    NotificationManager.INTERRUPTION_FILTER_PRIORITY -> "priority"
                    NotificationManager.INTERRUPTION_FILTER_NONE -> "none"
                    NotificationManager.INTERRUPTION_FILTER_ALARMS -> "alarms"
                    else -> "unknown"
                },
            )
            status.put("accessGranted", manager.isNotificationPolicyAccessGranted)
            status.put("error", "")
        } catch (_: Exception) {
            status.put("filter", "unknown")
            status.put("accessGranted", false)
            status.put("error", "unsupported")
        }
        return status.toString()
    }

    // --- Screen-capture watching -----------------------------------------

    private var captureRegistration: CaptureRegistration? = null

    /** Registers an [Activity.ScreenCaptureCallback] that invokes [onCaptured]. */
    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    class CaptureRegistration(
        private val activity: WebViewActivity,
        private val onCaptured: () -> Unit,
    ) {
        /**
         * Held in a field so that unregister passes the exact instance that was registered.
         */
        private val callback: Activity.ScreenCaptureCallback = Activity.ScreenCaptureCallback {
            onCaptured()
        }

        fun register() {
            // The main executor delivers onCaptured on the UI thread.
            activity.registerScreenCaptureCallback(activity.mainExecutor, callback)
        }

        fun unregister() {
            activity.unregisterScreenCaptureCallback(callback)
        }
    }

    /**
     * Whether `watchScreenCapture` was called with `enabled=true`, tracked apart
     * from whether an actual registration currently exists: [onStop]/[onStart]
     * tear down and re-register [captureRegistration] without touching whether
     * the page still wants to be watched.
     */
    private var captureWanted = false

    /** Whether the host is currently started; registration only happens while it is. */
    private var activityStarted = false

    fun onStart() {
        activityStarted = true
        if (captureWanted) registerCapture()
    }

    fun onStop() {
        activityStarted = false
        // Only the registration is dropped; captureWanted survives so that onStart can register
        // again.
        unregisterCapture()
    }

    fun onDestroy() {
        // After destroy nothing re-registers until the page asks again.
        captureWanted = false
        activityStarted = false
        unregisterCapture()
    }

    /**
     * Starts or stops watching for screen captures. Returns false when watching
     * is unavailable (below API 34 or [DETECT_SCREEN_CAPTURE] not declared); the
     * change itself is applied on the UI thread.
     */
    fun watchScreenCapture(enabled: Boolean): Boolean {
        if (!enabled) {
            // Turning watching off always succeeds, even below API 34, where there is nothing to
            // undo.
            runOnUi { captureWanted = false; unregisterCapture() }
            return true
        }
        // The API level is checked before the permission lookup, so older devices return false
        // without a log line.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return false
        if (!activity.permissionBroker.isDeclared(DETECT_SCREEN_CAPTURE)) {
            Log.w(TAG, "watchScreenCapture: DETECT_SCREEN_CAPTURE is not declared")
            return false
        }
        runOnUi {
            captureWanted = true
            // If the host is stopped, registration waits for the next onStart.
            if (activityStarted) registerCapture()
        }
        return true
    }

    private fun registerCapture() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        // This makes repeated enable calls and onStart calls idempotent: at most one callback is
        // registered.
        if (captureRegistration != null) return
        try {
            // If register throws, the also block never assigns, so captureRegistration stays null
            // and a later call can retry.
            captureRegistration = CaptureRegistration(activity) {
                emit("screenCaptured", JSONObject().apply { put("time", System.currentTimeMillis()) })
            }.also(CaptureRegistration::register)
        } catch (e: Exception) {
            Log.w(TAG, "registerScreenCaptureCallback failed", e)
        }
    }

    private fun unregisterCapture() {
        val registration = captureRegistration ?: return
        // The field is cleared before unregistering, so a throwing unregister cannot leave a stale
        // registration behind.
        captureRegistration = null
        try {
            registration.unregister()
        } catch (_: Exception) {
        }
    }

    companion object {
        private const val MAX_IR_JSON_CHARS = 65_536
        private const val MAX_IR_ENTRIES = 1_024
        const val TRANSMIT_IR = "android.permission.TRANSMIT_IR"
        const val DETECT_SCREEN_CAPTURE = "android.permission.DETECT_SCREEN_CAPTURE"

        // Bounds for a single pattern entry and for the whole pattern, in
        // microseconds.
        private const val MAX_IR_ELEMENT_US = 2_000_000L
        /**
         * Equal to the per-entry cap, so a single entry may use the whole budget.
         */
        private const val MAX_IR_TOTAL_US = 2_000_000L
        private const val TAG = "AndroidAPI"
    }
}
