/*
 * Places direct phone calls for the page and reports basic telephony details as JSON. A call
 * request passes through a fixed chain. callNumber checks the origin, the number and the declared
 * permission, then hands off to the main thread. requestCallPermission spends the quota and asks
 * for CALL_PHONE. onCallPermissionResult opens the confirmation dialog, and onConfirmCall places
 * the call. Every failing step and the final attempt each emit one `callResult` event carrying the
 * callback id. confirmDialog is the only state shared between these steps. info() reads
 * TelephonyManager on demand and degrades to a fixed error object.
 */
package com.lorradex.schoolschedule

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import org.json.JSONObject

/**
 * Telephony information for the page, and direct calls placed after the
 * CALL_PHONE permission and an in-app confirmation dialog.
 *
 * [emit] pushes `callResult` events at the page; [runOnUi] runs work on the
 * main thread.
 */
internal class TelephonyApis(
    private val activity: WebViewActivity,
    private val emit: (eventName: String, detail: JSONObject) -> Unit,
    private val runOnUi: (action: () -> Unit) -> Unit,
    private val isLocalProject: () -> Boolean,
) {
    // Rate limit for call attempts: 10 s / 20 calls.
    private val callQuota = ActionQuota("lorradex_telephony", 10_000L, 20)

    /** The pending call-confirmation dialog, dismissed by [onDestroy]. */
    private var confirmDialog: Dialog? = null

    /**
     * Any exception from dismiss is ignored, so the field below is still cleared.
     */
    fun onDestroy() {
        try {
            confirmDialog?.dismiss()
        } catch (_: Exception) {
        }
        confirmDialog = null
    }

    /**
     * Places a direct call to [rawNumber]. Only local projects may call; the
     * number must match [NUMBER] and contain a digit, CALL_PHONE must be
     * declared and granted, and the user confirms in a dialog. The outcome is
     * reported as a `callResult` event.
     */
    fun callNumber(rawNumber: String?, callbackId: String) {
        // The origin gate runs before any parsing, so a caller that is not local gets
        // not_allowed_origin even for a malformed number.
        if (!isLocalProject()) {
            emitCall(callbackId, "not_allowed_origin")
            return
        }
        val number = rawNumber?.trim().orEmpty()
        // The regex alone would accept separator-only input such as " - ", so at least one digit
        // is also required. For example, "12-34" passes and becomes dialNumber "1234".
        if (!NUMBER.matches(number) || number.none(Char::isDigit)) {
            emitCall(callbackId, "invalid_argument")
            return
        }
        // Separators are dropped; only dialable characters are passed on.
        val dialNumber = number.filter { it.isDigit() || it == '+' || it == '*' || it == '#' }
        // Only the manifest declaration is checked here. Whether the permission is granted is
        // settled later, on the main thread, through permissionBroker.ensure.
        if (!activity.permissionBroker.isDeclared(CALL_PHONE)) {
            emitCall(callbackId, "not_declared")
            return
        }
        // The rest of the flow continues through runOnUi. Nothing is emitted from here when
        // validation succeeds.
        runOnUi(ApiInvokeThunk(this, callbackId, dialNumber, 12) as () -> Unit)
    }

    /**
     * On Android 13 and later, READ_BASIC_PHONE_STATE is enough. Otherwise, or when it is not
     * granted, READ_PHONE_STATE decides.
     */
    private fun canReadNetworkFields(): Boolean {
        val broker = activity.permissionBroker
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && broker.isGranted(READ_BASIC_PHONE_STATE)) {
            return true
        }
        return broker.isGranted(READ_PHONE_STATE)
    }

    private fun confirmAndCall(callbackId: String, number: String) {
        // A finishing or destroyed host cannot show a dialog, so the request ends as cancelled
        // instead.
        if (activity.isFinishing || activity.isDestroyed) {
            emitCall(callbackId, "cancelled")
            return
        }
        // A newer request replaces any dialog still open. Errors from dismissing the old one are
        // swallowed by runCatching.
        confirmDialog?.let { runCatching { it.dismiss() } }
        confirmDialog = IosDialogHelper.showPermissionDisclosure(
            activity,
            ShellTexts.text(activity, R.string.telephony_call_title, number),
            ShellTexts.text(activity, R.string.telephony_call_message),
            ShellTexts.text(activity, R.string.telephony_call_continue),
            ShellTexts.text(activity, R.string.ios_dialog_cancel),
            ApiResultFunction(this, callbackId, number, 2) as (Boolean) -> Unit,
        )
        // A null dialog means the disclosure could not be shown, and this is reported as
        // launch_failed.
        if (confirmDialog == null) emitCall(callbackId, "launch_failed")
    }

    private fun place(callbackId: String, number: String) {
        // Uri.encode keeps '+' and '*' literal but percent-encodes '#', so it is not read as a URI
        // fragment. For example, "*31#5" becomes "tel:*31%235".
        val error = try {
            activity.startActivity(
                Intent(Intent.ACTION_CALL, Uri.parse("tel:${Uri.encode(number, "+*")}")),
            )
            ""
        } catch (_: ActivityNotFoundException) {
            "no_app"
        } catch (_: SecurityException) {
            "permission_denied"
        } catch (exception: Exception) {
            // Only unexpected exceptions are logged. Missing-app and security failures map
            // straight to their own error codes.
            Log.w(TAG, "callNumber failed", exception)
            "launch_failed"
        }
        // Exactly one result is sent per attempt, and an empty error means the call activity was
        // started.
        emitCall(callbackId, error)
    }

    private fun emitCall(callbackId: String, error: String) {
        emit(
            "callResult",
            JSONObject().apply {
                put("callbackId", callbackId)
                // success is derived from the error string rather than tracked separately, so
                // callers must pass "" on success.
                put("success", error.isEmpty())
                put("error", error)
            },
        )
    }

    // --- Read capability queries ---

    /** Produces the JSON returned by `telephony.info()`. */
    fun info(): String = try {
        val packageManager = activity.packageManager
        // telephony is null when the feature is absent or the service lookup does not yield a
        // TelephonyManager. Both cases collapse into hasTelephony false.
        val telephony = if (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            activity.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        } else {
            null
        }
        JSONObject().apply {
            if (telephony == null) {
                // No telephony feature or service on this device.
                put("hasTelephony", false)
            } else {
                // Without a phone-state permission, networkType and roaming are sent as JSON null
                // and limited is true. The other fields are still filled in.
                val limitedIdentity = !canReadNetworkFields()
                put("hasTelephony", true)
                put("simState", simStateName(telephony.simState))
                // The name getters may return null, so each is reduced to an empty string to keep
                // the JSON shape fixed.
                put("operatorName", telephony.networkOperatorName.orEmpty())
                put("simOperatorName", telephony.simOperatorName.orEmpty())
                put("countryIso", telephony.networkCountryIso.orEmpty())
                put("phoneType", phoneTypeName(telephony.phoneType))
                // Network type and roaming need a phone-state permission.
                put(
                    "networkType",
                    if (limitedIdentity) JSONObject.NULL else networkTypeName(telephony.dataNetworkType),
                )
                put(
                    "roaming",
                    if (limitedIdentity) JSONObject.NULL else telephony.isNetworkRoaming,
                )
                put("limited", limitedIdentity)
            }
        }.toString()
    } catch (exception: Exception) {
        // The structured `error` never carries the exception message.
        Log.w(TAG, "getTelephonyInfo failed", exception)
        // Any failure while reading yields this fixed object, which still claims hasTelephony true
        // and marks the result as limited.
        JSONObject()
            .put("hasTelephony", true)
            .put("limited", true)
            .put("error", "read_failed")
            .toString()
    }

    private fun simStateName(simState: Int): String = when (simState) {
        TelephonyManager.SIM_STATE_ABSENT -> "absent"
        // The network-lock, PIN and PUK states all collapse to "locked". Disabled and restricted
        // cards become "restricted".
        TelephonyManager.SIM_STATE_NETWORK_LOCKED,
        TelephonyManager.SIM_STATE_PIN_REQUIRED,
        TelephonyManager.SIM_STATE_PUK_REQUIRED -> "locked"
        TelephonyManager.SIM_STATE_PERM_DISABLED,
        TelephonyManager.SIM_STATE_CARD_RESTRICTED -> "restricted"
        TelephonyManager.SIM_STATE_CARD_IO_ERROR -> "io_error"
        TelephonyManager.SIM_STATE_NOT_READY -> "not_ready"
        TelephonyManager.SIM_STATE_READY -> "ready"
        else -> "unknown"
    }

    // 17, 18 and 20 are TD_SCDMA, IWLAN and NR.
    private fun networkTypeName(networkType: Int): String = when (networkType) {
        // Any type not listed here, including unknown future values, maps to "unknown".
        TelephonyManager.NETWORK_TYPE_GPRS -> "gprs"
        TelephonyManager.NETWORK_TYPE_EDGE -> "edge"
        TelephonyManager.NETWORK_TYPE_UMTS -> "umts"
        TelephonyManager.NETWORK_TYPE_CDMA -> "cdma"
        TelephonyManager.NETWORK_TYPE_EVDO_0 -> "evdo_0"
        TelephonyManager.NETWORK_TYPE_EVDO_A -> "evdo_a"
        TelephonyManager.NETWORK_TYPE_1xRTT -> "1xrtt"
        TelephonyManager.NETWORK_TYPE_HSDPA -> "hsdpa"
        TelephonyManager.NETWORK_TYPE_HSUPA -> "hsupa"
        TelephonyManager.NETWORK_TYPE_HSPA -> "hspa"
        TelephonyManager.NETWORK_TYPE_IDEN -> "iden"
        TelephonyManager.NETWORK_TYPE_EVDO_B -> "evdo_b"
        TelephonyManager.NETWORK_TYPE_LTE -> "lte"
        TelephonyManager.NETWORK_TYPE_EHRPD -> "ehrpd"
        TelephonyManager.NETWORK_TYPE_HSPAP -> "hspap"
        17 -> "td_scdma"
        18 -> "iwlan"
        20 -> "nr"
        else -> "unknown"
    }

    private fun phoneTypeName(phoneType: Int): String = when (phoneType) {
        // Unrecognised phone types fall through to "unknown", like the other mappers.
        TelephonyManager.PHONE_TYPE_NONE -> "none"
        TelephonyManager.PHONE_TYPE_GSM -> "gsm"
        TelephonyManager.PHONE_TYPE_CDMA -> "cdma"
        TelephonyManager.PHONE_TYPE_SIP -> "sip"
        else -> "unknown"
    }

    companion object {
        private const val TAG = "AndroidAPI"
        const val READ_PHONE_STATE = "android.permission.READ_PHONE_STATE"
        const val READ_BASIC_PHONE_STATE = "android.permission.READ_BASIC_PHONE_STATE"
        const val CALL_PHONE = "android.permission.CALL_PHONE"
        // Digits, +, *, # and the separators space and hyphen, up to 32
        // characters. Separators are stripped from the value passed to the dialer.
        internal val NUMBER = Regex("[0-9+*# -]{1,32}")

        /** UI-thread part of [callNumber]: spends the quota, then asks for CALL_PHONE. */
        @JvmStatic
        fun requestCallPermission(apis: TelephonyApis, callbackId: String, dialNumber: String) = with(apis) {
            // The quota is spent before the permission prompt, so attempts that are later denied
            // or cancelled still use it up.
            if (!callQuota.take(activity)) {
                emitCall(callbackId, "rate_limited")
                return@with
            }
            // The permission result returns through PermissionCallback, carrying the same
            // callbackId and dialNumber.
            activity.permissionBroker.ensure(listOf(CALL_PHONE), null, PermissionCallback(this, callbackId, dialNumber, 2))
        }

        /** CALL_PHONE outcome for [callNumber]. */
        @JvmStatic
        fun onCallPermissionResult(apis: TelephonyApis, callbackId: String, dialNumber: String, results: Map<String, String>) = with(apis) {
            // Any result other than granted or cancelled, including a missing CALL_PHONE entry, is
            // reported as permission_denied.
            when (results[CALL_PHONE]) {
                "granted" -> confirmAndCall(callbackId, dialNumber)
                "cancelled" -> emitCall(callbackId, "cancelled")
                else -> emitCall(callbackId, "permission_denied")
            }
        }

        /** The user's answer to the call confirmation. */
        @JvmStatic
        fun onConfirmCall(apis: TelephonyApis, callbackId: String, number: String, accepted: Boolean): Any = with(apis) {
            // The dialog has already closed with the user's answer, so the reference is cleared
            // before either outcome is emitted.
            confirmDialog = null
            if (accepted) place(callbackId, number) else emitCall(callbackId, "cancelled")
        }
    }
}
