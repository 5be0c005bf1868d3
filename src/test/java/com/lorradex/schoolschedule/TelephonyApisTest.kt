/*
 * Checks the call and telephony-info bridge methods. callNumber normalises the number, asks in a
 * confirmation dialog, and starts an ACTION_CALL intent only after the user confirms. Each request
 * is answered with a callResult event whose error is empty on success. The call quota stores its
 * last time in the lorradex_telephony preferences, and laterBy moves that time back so the quota
 * sees time as having passed.
 */
package com.lorradex.schoolschedule

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Phone calls and telephony facts, asked for by the page through the bridge. */
@RunWith(RobolectricTestRunner::class)
class TelephonyApisTest {
    private lateinit var h: AppHarness

    @Before
    fun start() {
        h = AppHarness().loadPage()
    }

    /** Time passing for the call quota, which counts wall-clock time. */
    private fun laterBy(ms: Long) = h.activity.getSharedPreferences("lorradex_telephony", 0).edit().putLong("last", System.currentTimeMillis() - ms).commit()

    /**
     * Joins callbackId and error with a space, so a success reads as the id with a trailing space,
     * as in "c1 ".
     */
    private fun answer(): String = h.lastEvent("callResult").let { it.getString("callbackId") + " " + it.getString("error") }

    @Test
    fun callIsPlacedOnlyAfterTheUserConfirms() {
        shadowOf(h.activity.application).grantPermissions(Manifest.permission.CALL_PHONE)
        // Spaces and dashes are removed but # is kept, so the title shows +15550100#2.
        h.call { callNumber(" +1 555-0100 #2 ", "c1") }
        assertEquals("Call +15550100#2", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.ios_dialog_title).text.toString())
        assertNull(shadowOf(h.activity).nextStartedActivity)
        answerDialog(confirm = true)
        h.settle()
        assertEquals("c1 ", answer())
        shadowOf(h.activity).nextStartedActivity.let {
            // In the tel: URI the # is percent-encoded as %23, so it stays part of the dialled
            // string.
            assertEquals("${Intent.ACTION_CALL} tel:+15550100%232", "${it.action} ${it.dataString}")
        }

        // Calls are at least 10 s apart; a declined confirmation places nothing.
        h.call { callNumber("5550100", "c2") }
        // c2 comes straight after c1, inside the 10 s window, so it is refused.
        assertEquals("c2 rate_limited", answer())
        // Moving the last call 11 s back puts the next request past the 10 s quota.
        laterBy(11_000)
        h.call { callNumber("5550100", "c3") }
        answerDialog(confirm = false)
        h.settle()
        assertEquals("c3 cancelled", answer())
        assertNull(shadowOf(h.activity).nextStartedActivity)
        h.call { callNumber("call me", "c4") }
        // Letters make the number invalid, and it is answered without any dialog being confirmed.
        assertEquals("c4 invalid_argument", answer())
    }

    @Test
    fun networkFieldsNeedAPhoneStatePermission() {
        // Without the telephony feature, the answer holds only hasTelephony.
        assertEquals("""{"hasTelephony":false}""", h.call { getTelephonyInfo() })
        shadowOf(h.activity.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        val telephony = shadowOf(h.activity.getSystemService(TelephonyManager::class.java))
        telephony.setNetworkOperatorName("Campus")
        telephony.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        val limited = JSONObject(h.call { getTelephonyInfo() })
        assertEquals(listOf(true, "Campus", true), listOf(limited.getBoolean("hasTelephony"), limited.getString("operatorName"), limited.getBoolean("limited")))
        // Without READ_PHONE_STATE, networkType is JSON null and limited is true, while the
        // operator name still comes through. Granting the permission fills in the network type and
        // roaming.
        assertEquals(JSONObject.NULL, limited.get("networkType"))
        shadowOf(h.activity.application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val full = JSONObject(h.call { getTelephonyInfo() })
        assertEquals(listOf("lte", false, false), listOf(full.getString("networkType"), full.getBoolean("roaming"), full.getBoolean("limited")))
    }
}
