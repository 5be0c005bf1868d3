package com.lorradex.schoolschedule

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSmsManager

/**
 * The SMS module's own rules. On the bridge sendSms is Pro-only and answers pro_required (this
 * build's config); here the module is built with Pro on, as its constructor allows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SmsApisTest.DividingSmsManager::class])
class SmsApisTest {
    /** The host has no SMS service to split text with: parts of 160 characters, sends recorded as by Robolectric. */
    @Implements(SmsManager::class)
    class DividingSmsManager : ShadowSmsManager() {
        @Implementation
        protected fun divideMessage(text: String): ArrayList<String> = ArrayList(text.chunked(160))
    }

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

    /** The radio network's part: the sent report of each part, with its result code. */
    private fun report(part: Int, resultCode: Int) {
        h.activity.sendOrderedBroadcast(shadowOf(sent().sentIntents[part]).savedIntent, null, null, null, resultCode, null, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A minute passing for the SMS quota, which counts wall-clock time. */
    private fun nextMinute() = h.activity.getSharedPreferences("lorradex_sms", 0).edit().putLong("last", System.currentTimeMillis() - 61_000).commit()

    @Test
    fun confirmedTextIsSentInPartsAndAnsweredWhenAllAreSent() {
        sms().sendSms(" +1 555-0100 ", "x".repeat(200), "m1")
        assertEquals("Send SMS to +15550100", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.ios_dialog_title).text.toString())
        answerDialog(confirm = true)
        assertEquals("+15550100", sent().destinationAddress)
        assertEquals(listOf(160, 40), sent().parts.map { it.length })
        report(0, Activity.RESULT_OK)
        assertTrue(results.isEmpty())
        report(1, Activity.RESULT_OK)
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

        nextMinute()
        api.sendSms("5550100", "hi", "f1")
        answerDialog(confirm = true)
        report(0, SmsManager.RESULT_ERROR_NO_SERVICE)
        assertEquals("f1 no_service", answer())

        nextMinute()
        api.sendSms("5550100", "hi", "t1")
        answerDialog(confirm = true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SmsApis.SEND_TIMEOUT_MS))
        assertEquals("t1 send_failed", answer())
        // A report after the timeout finds nothing left to answer.
        report(0, Activity.RESULT_OK)
        assertEquals("t1 send_failed", answer())
    }
}
