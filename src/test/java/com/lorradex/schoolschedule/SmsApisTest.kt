package com.lorradex.schoolschedule

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.telephony.SmsManager
import android.widget.TextView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSmsManager

/**
 * The SMS module's own rules, on the host's SMS radio (stubs/host/ShadowSmsManager). On the bridge
 * sendSms is Pro-only and answers pro_required (this build's config); here the module is built with
 * Pro on, as its constructor allows.
 */
@RunWith(RobolectricTestRunner::class)
class SmsApisTest {
    private lateinit var h: AppHarness
    private val results = ArrayList<JSONObject>()

    @Before
    fun start() {
        h = AppHarness().loadPage()
        shadowOf(h.activity.application).grantPermissions(Manifest.permission.SEND_SMS)
        shadowOf(h.activity.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
    }

    private fun sms(isPro: Boolean = true, local: Boolean = true) =
        SmsApis(h.activity, isPro, { name, payload -> results += payload.put("event", name) }, { it() }, { local })

    private fun answer(): String = results.last().let { it.getString("callbackId") + " " + it.getString("error") }

    private fun sent() = Shadow.extract<ShadowSmsManager>(h.activity.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams

    /** Lets the radio report the parts it sent. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A minute passing for the SMS quota, which counts wall-clock time. */
    private fun nextMinute() = h.activity.getSharedPreferences("lorradex_sms", 0).edit().putLong("last", System.currentTimeMillis() - 61_000).commit()

    @Test
    fun confirmedTextIsSentInPartsAndAnsweredWhenAllAreSent() {
        sms().sendSms(" +1 555-0100 ", "x".repeat(200), "m1")
        assertEquals("Send SMS to +15550100", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.ios_dialog_title).text.toString())
        answerDialog(confirm = true)
        assertEquals("+15550100", sent().destinationAddress)
        assertEquals(listOf(153, 47), sent().parts.map { it.length })
        assertTrue(results.isEmpty())
        idle()
        assertEquals("m1 ", answer())
        assertEquals("smsResult", results.single().getString("event"))
    }

    @Test
    fun refusalsFailuresAndTheTimeout() {
        sms(local = false).sendSms("5550100", "hi", "o1")
        assertEquals("o1 not_allowed_origin", answer())
        sms(isPro = false).sendSms("5550100", "hi", "p1")
        assertEquals("p1 pro_required", answer())
        val api = sms()
        api.sendSms("five", "hi", "v1")
        assertEquals("v1 invalid_argument", answer())
        api.sendSms("5550100", "  ", "v2")
        assertEquals("v2 invalid_argument", answer())

        api.sendSms("5550100", "hi", "c1")
        answerDialog(confirm = false)
        assertEquals("c1 cancelled", answer())
        // One text a minute at most.
        api.sendSms("5550100", "hi", "r1")
        assertEquals("r1 rate_limited", answer())

        // In airplane mode the radio is off.
        nextMinute()
        Settings.Global.putInt(h.activity.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)
        api.sendSms("5550100", "hi", "f1")
        answerDialog(confirm = true)
        idle()
        assertEquals("f1 no_service", answer())
        Settings.Global.putInt(h.activity.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0)

        // A part whose report is lost: no answer until the timeout.
        nextMinute()
        api.sendSms("5550100", "x".repeat(200), "t1")
        answerDialog(confirm = true)
        sent().sentIntents[1].cancel()
        idle()
        assertEquals("f1 no_service", answer())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SmsApis.SEND_TIMEOUT_MS))
        assertEquals("t1 send_failed", answer())
    }
}
