/*
 * Validates a page's SMS request on the caller's thread, then moves it through UI-thread steps:
 * activity and quota checks, a SEND_SMS request whose answer comes back to onSendPermissionResult,
 * a confirmation dialog, and finally the send. Each send is tracked in the sends map under its own
 * id. The sent broadcasts count down its remaining parts, and finish is the step that removes it
 * and emits its result. Every early exit emits an error code instead of throwing. onDestroy must
 * run with the activity, since it drops pending sends, timeouts, the receiver and any open dialog.
 */
package com.lorradex.schoolschedule

import android.app.Activity
import android.app.Dialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.SmsManager
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import org.json.JSONObject

// Sends a text message directly through SmsManager, without opening the SMS
// app: SEND_SMS at runtime, a confirmation dialog, then a multipart send,
// reporting the outcome as "smsResult" { callbackId, success, error }.
// Success means every part was reported as sent; delivery is not awaited.
// The confirmation dialog keeps a page from texting arbitrary numbers
// without the user's consent.
class SmsApis(
    private val activity: WebViewActivity,
    private val isPro: Boolean,
    private val emit: (String, JSONObject) -> Unit,
    private val runOnUi: (() -> Unit) -> Unit,
    private val isLocalProject: () -> Boolean
) {
    /**
     * At most one confirmation is tracked; a new request dismisses the previous dialog before
     * replacing it.
     */
    private var confirmDialog: Dialog? = null
    /**
     * Only grows, and the pre-increment makes the first id "1", so ids stay unique within this
     * instance and a late broadcast for a finished send cannot match a newer one.
     */
    private var nextSendId = 0
    /**
     * Guards against registering the receiver twice and against unregistering one that was never
     * registered.
     */
    private var receiverRegistered = false
    /**
     * Consulted once per request on the UI thread; when take refuses, the request ends as
     * rate_limited.
     */
    private val quota = ActionQuota("lorradex_sms", 60_000L, 20)
    /**
     * Main-looper handler for the per-send timeouts; onDestroy clears all of its callbacks at
     * once.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Sends still waiting for results, keyed by the string id carried in each sent intent.
     */
    private val sends = HashMap<String, Send>()

    private val sentReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts without the id, or for a send already finished or cleared, are ignored.
            val sendId = intent.getStringExtra(EXTRA_SEND_ID) ?: return
            val send = sends[sendId] ?: return
            // The first failing part decides the reported error.
            if (resultCode != Activity.RESULT_OK && send.error.isEmpty()) {
                send.error = errorForResult(resultCode)
            }
            // Every broadcast counts one part, whatever its result; a three-part message finishes
            // on the third broadcast, reporting the first failure it saw.
            send.remaining = send.remaining - 1
            if (send.remaining <= 0) {
                finish(sendId, send.error)
            }
        }
    }

    /**
     * Only validates input here; everything that touches the activity or dialogs is posted through
     * runOnUi. Checks run in order (origin, Pro, arguments, manifest declaration), and the first
     * one that fails names the error.
     */
    fun sendSms(number: String?, text: String?, callbackId: String) {
        if (!isLocalProject()) {
            emitSms(callbackId, "not_allowed_origin")
            return
        }
        if (!isPro) {
            emitSms(callbackId, "pro_required")
            return
        }
        val phone = number?.trim().orEmpty()
        val message = text.orEmpty()
        // The regex alone accepts strings such as "+--" that hold no digit, so at least one digit
        // is also required.
        val startsLikeNumber = phone.any { it.isDigit() }
        // For " +1 555-0100 " the trim gives "+1 555-0100", which matches the pattern, contains
        // digits and passes.
        if (!NUMBER.matches(phone) || !startsLikeNumber || message.isBlank() ||
            message.length > MAX_TEXT
        ) {
            emitSms(callbackId, "invalid_argument")
            return
        }
        // A permission missing from the manifest can never be granted at runtime, so this is
        // reported before any prompt.
        if (!activity.permissionBroker.isDeclared(SEND_SMS)) {
            emitSms(callbackId, "not_declared")
            return
        }
        // Strip formatting so the dialog shows (and the send uses) only
        // digits and '+'.
        val normalized = buildString {
            for (c in phone) {
                if (c.isDigit() || c == '+') append(c)
            }
        }
        // The same normalized value feeds the dialog title and the send; "+1 555-0100" becomes
        // "+15550100".
        runOnUi(ApiCallThunk(this, callbackId, normalized, message, 8) as () -> Unit)
    }

    /**
     * Removing all handler callbacks stops pending timeouts. Clearing sends means any later
     * broadcast or finish call finds nothing and emits nothing.
     */
    fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        sends.clear()
        if (receiverRegistered) {
            runCatching { activity.unregisterReceiver(sentReceiver) }
            receiverRegistered = false
        }
        runCatching { confirmDialog?.dismiss() }
        confirmDialog = null
    }

    private fun confirmAndSend(callbackId: String, number: String, text: String) {
        // The permission flow can end after the activity has started finishing, and a dialog
        // cannot be shown then, so the request is cancelled.
        if (activity.isFinishing || activity.isDestroyed) {
            emitSms(callbackId, "cancelled")
            return
        }
        confirmDialog?.let { runCatching { it.dismiss() } }
        confirmDialog = IosDialogHelper.showConfirmation(
            activity,
            ShellTexts.text(activity, R.string.sms_send_title, number),
            ShellTexts.text(activity, R.string.sms_send_message) + "\n\n" + text,
            ShellTexts.text(activity, R.string.sms_send_continue),
            ShellTexts.text(activity, R.string.ios_dialog_cancel),
            destructiveConfirm = true
        ) { confirmed ->
            confirmDialog = null
            if (confirmed) send(callbackId, number, text) else emitSms(callbackId, "cancelled")
        }
        // A null dialog from the helper is reported as launch_failed.
        if (confirmDialog == null) emitSms(callbackId, "launch_failed")
    }

    private fun send(callbackId: String, number: String, text: String) {
        // Devices without telephony report no_service before any SmsManager lookup.
        if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            emitSms(callbackId, "no_service")
            return
        }
        val manager = smsManager()
        if (manager == null) {
            emitSms(callbackId, "no_service")
            return
        }
        val parts = try {
            manager.divideMessage(text)
        } catch (e: Exception) {
            Log.w(TAG, "sendSms divide failed", e)
            emitSms(callbackId, "invalid_argument")
            return
        }
        // An empty part list would create a send waiting for zero broadcasts, so it is rejected
        // before anything is registered.
        if (parts.isNullOrEmpty()) {
            emitSms(callbackId, "invalid_argument")
            return
        }
        // Registered before sending so that the first part's sent broadcast cannot arrive unheard.
        registerReceiver()
        val sendId = (++nextSendId).toString()
        val send = Send(callbackId, parts.size)
        sends[sendId] = send
        val sentIntents = ArrayList<PendingIntent>()
        // One PendingIntent per part, with the part index as request code. FLAG_IMMUTABLE
        // satisfies the platform's mutability requirement, and FLAG_UPDATE_CURRENT refreshes the
        // extras if an equal PendingIntent already exists.
        for (part in 0 until parts.size) {
            val intent = sentIntent(activity.packageName, sendId, part)
            sentIntents.add(
                PendingIntent.getBroadcast(
                    activity, part, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        }
        // If the call throws, no broadcast will come, so finish reports at once and no timeout is
        // scheduled.
        try {
            manager.sendMultipartTextMessage(number, null, parts, sentIntents, null)
        } catch (e: SecurityException) {
            finish(sendId, "permission_denied")
            return
        } catch (e: IllegalArgumentException) {
            finish(sendId, "invalid_argument")
            return
        } catch (e: Exception) {
            Log.w(TAG, "sendSms failed", e)
            finish(sendId, "send_failed")
            return
        }
        // The timeout is stored on the send so that finish can cancel it when the parts report
        // first.
        val timeout = ApiEventRunnable(this, sendId, 7)
        send.timeout = timeout
        handler.postDelayed(timeout, SEND_TIMEOUT_MS)
    }

    @Suppress("DEPRECATION")
    private fun smsManager(): SmsManager? {
        return try {
            // From Android 12 the manager comes from the context; older versions use the
            // deprecated default instance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                activity.getSystemService(SmsManager::class.java)
            } else {
                SmsManager.getDefault()
            }
        } catch (e: Exception) {
            Log.w(TAG, "sendSms: no SmsManager", e)
            null
        }
    }

    /**
     * Only no-service and radio-off map to no_service; every other failure code, including generic
     * failure, becomes send_failed.
     */
    private fun errorForResult(resultCode: Int): String = when (resultCode) {
        SmsManager.RESULT_ERROR_NO_SERVICE,
        SmsManager.RESULT_ERROR_RADIO_OFF -> "no_service"
        else -> "send_failed"
    }

    // The single completion path: whichever of (every part reported back,
    // timeout) happens first reports the result and removes the send, so the
    // other is a no-op.
    fun finish(sendId: String, error: String) {
        val send = sends.remove(sendId) ?: return
        send.timeout?.let { handler.removeCallbacks(it) }
        emitSms(send.callbackId, error)
    }

    private fun registerReceiver() {
        if (receiverRegistered) return
        val filter = sentFilter()
        // The sent PendingIntents are our own, so the receiver need not be exported.
        ContextCompat.registerReceiver(activity, sentReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        receiverRegistered = true
    }

    /**
     * Every outcome, success or failure, is emitted under the smsResult event with the same three
     * fields.
     */
    private fun emitSms(callbackId: String, error: String) {
        emit(
            "smsResult",
            JSONObject().apply {
                put("callbackId", callbackId)
                put("success", error.isEmpty())
                put("error", error)
            }
        )
    }

    /**
     * remaining starts at the part count and is decremented by the receiver; error keeps the first
     * failure seen.
     */
    class Send(val callbackId: String, var remaining: Int) {
        var timeout: Runnable? = null
        var error: String = ""
    }

    companion object {
        private const val ACTION_SENT = "com.lorradex.SMS_SENT"
        private const val EXTRA_SEND_ID = "lorradex_sms_send_id"
        /**
         * Limit on the raw message length in chars, checked before the message is split into
         * parts.
         */
        const val MAX_TEXT = 1600
        const val SEND_SMS = "android.permission.SEND_SMS"
        /**
         * Sixty seconds for every part of a send to report back.
         */
        const val SEND_TIMEOUT_MS = 60_000L
        private const val SENT_SCHEME = "lorradex-sms"
        private const val TAG = "AndroidAPI"
        /**
         * Allows up to 32 digits, plus signs, spaces or hyphens, so "(555) 0100" or "555.0100" is
         * rejected as invalid_argument.
         */
        private val NUMBER = Regex("[0-9+ -]{1,32}")

        /** UI-thread part of [sendSms]: activity checks, quota, then SEND_SMS. */
        @JvmStatic
        fun checkAndRequestSendPermission(apis: SmsApis, callbackId: String, normalized: String, message: String) = with(apis) {
            if (activity.isFinishing || activity.isDestroyed) {
                emitSms(callbackId, "cancelled")
                return@with
            }
            // Only a resumed activity may start a permission prompt or dialog, so a request from
            // the background is refused.
            if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                emitSms(callbackId, "background_not_allowed")
                return@with
            }
            // The quota is taken before the permission prompt, so a request that is later denied
            // or cancelled still counts against it.
            if (!quota.take(activity)) {
                emitSms(callbackId, "rate_limited")
                return@with
            }
            activity.permissionBroker.ensure(
                listOf(SEND_SMS),
                ShellTexts.text(activity, R.string.sms_permission_rationale),
                PermissionResultHandler(this, callbackId, normalized, message, 1)
            )
        }

        /** SEND_SMS outcome for [sendSms]. */
        @JvmStatic
        fun onSendPermissionResult(apis: SmsApis, callbackId: String, normalized: String, message: String, results: Map<String, String>) = with(apis) {
            // Any answer other than granted or cancelled, including a missing entry, is treated as
            // a denial.
            when (results[SEND_SMS]) {
                "granted" -> confirmAndSend(callbackId, normalized, message)
                "cancelled" -> emitSms(callbackId, "cancelled")
                else -> emitSms(callbackId, "permission_denied")
            }
        }

        /**
         * Matches only intents with this action and the custom scheme, which are the ones
         * sentIntent builds.
         */
        internal fun sentFilter(): IntentFilter =
            IntentFilter(ACTION_SENT).apply { addDataScheme(SENT_SCHEME) }

        // The send id and part go into the data as well as the extra:
        // PendingIntent equality ignores extras, so the data keeps every
        // part's PendingIntent distinct.
        internal fun sentIntent(packageName: String, sendId: String, part: Int): Intent =
            Intent(ACTION_SENT)
                .setPackage(packageName)
                .setData(Uri.parse("$SENT_SCHEME://$sendId/$part"))
                .putExtra(EXTRA_SEND_ID, sendId)
    }
}
