/*
 * Drives the bridge's intent actions and checks both the intents they start, through Robolectric's
 * shadow activity, and the intentResult event each call posts. One test fills in email, SMS, dial,
 * calendar, map, settings, alarm and timer intents. Another feeds invalid input and then, with
 * activity checking on, calls for which no app is installed. Other tests cover the contact picker
 * round trip through receiveResult, pinned shortcuts read back from ShortcutManager, and
 * wallpapers set from base64 images. Results are read with lastEvent straight after the call, or
 * with awaitEvent where a worker thread answers.
 */
package com.lorradex.schoolschedule

import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.ShortcutManager
import android.net.Uri
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.Settings
import android.util.Base64
import host.HostProviders
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Actions handed to other apps, called from the page through the registered bridge. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding: bytes that are no image fail as on a device
class IntentApisTest {
    private lateinit var h: AppHarness

    @Before
    fun start() {
        h = AppHarness().loadPage()
    }

    /**
     * Pops the next started intent from the shadow, so each call consumes one. It returns null
     * when nothing was started.
     */
    private fun started(): Intent = shadowOf(h.activity).nextStartedActivity

    /**
     * Checks the latest intentResult for the callback id, the action name and the error. success
     * must be true exactly when the error is empty. The event's text serves as the failure
     * message.
     */
    private fun result(callbackId: String, action: String, error: String = "") {
        val event = h.lastEvent("intentResult")
        assertEquals(event.toString(), listOf(callbackId, action, error, error.isEmpty()),
            listOf(event.getString("callbackId"), event.getString("action"), event.getString("error"), event.getBoolean("success")))
    }

    @Test
    fun actionsOpenTheirAppsWithTheFieldsFilledIn() {
        // to is given as an array and cc as one comma-separated string, and both end up as string
        // arrays, the cc split at the commas and trimmed. With no bcc given, no EXTRA_BCC is set.
        h.call { composeEmail("""{"to":["a@x.org"],"cc":"b@x.org, c@x.org","subject":"Hi","body":"Text"}""", "e1") }
        result("e1", "email")
        started().let {
            // The intent is SENDTO with a bare mailto: URI, and the addresses travel in extras.
            assertEquals("${Intent.ACTION_SENDTO} mailto:", "${it.action} ${it.dataString}")
            assertArrayEquals(arrayOf("a@x.org"), it.getStringArrayExtra(Intent.EXTRA_EMAIL))
            assertArrayEquals(arrayOf("b@x.org", "c@x.org"), it.getStringArrayExtra(Intent.EXTRA_CC))
            assertNull(it.getStringArrayExtra(Intent.EXTRA_BCC))
            assertEquals("Hi Text", it.getStringExtra(Intent.EXTRA_SUBJECT) + " " + it.getStringExtra(Intent.EXTRA_TEXT))
        }
        h.call { composeSms("+1 555", "Hello", "s1") }
        result("s1", "sms")
        // The number is URL-encoded into the smsto URI, + becoming %2B and the space %20. The text
        // goes in the sms_body extra.
        started().let { assertEquals("smsto:%2B1%20555 Hello", "${it.dataString} ${it.getStringExtra("sms_body")}") }
        h.call { dial("*21#", "d1") }
        result("d1", "dial")
        // Only # is encoded, as %23; * is left as it is.
        assertEquals("tel:*21%23", started().dataString)
        // The intent points at the events URI. The start time goes in EXTRA_EVENT_BEGIN_TIME and
        // allDay in EXTRA_EVENT_ALL_DAY.
        h.call { insertCalendarEvent("""{"title":"Exam","start":1000,"end":2000,"allDay":true}""", "c1") }
        result("c1", "calendar")
        started().let {
            assertEquals(CalendarContract.Events.CONTENT_URI, it.data)
            assertEquals("Exam", it.getStringExtra(CalendarContract.Events.TITLE))
            assertEquals(1000L, it.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
            assertTrue(it.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false))
        }
        h.call { openMap("""{"lat":1,"lng":2,"label":"Gate"}""", "m1") }
        result("m1", "map")
        // The coordinates get six decimals and appear twice: once as the point, and again in the q
        // query followed by the label in brackets.
        assertEquals("geo:1.000000,2.000000?q=1.000000,2.000000(Gate)", started().dataString)
        // The wifi setting opens the Wi-Fi settings screen. Its result event is not checked here;
        // started() only consumes the intent.
        h.call { openSettings("wifi", "w1") }
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started().action)
        // The app setting opens this app's details page, named by its package in the data URI.
        h.call { openSettings("app", "w2") }
        result("w2", "settings")
        assertEquals("package:com.lorradex.schoolschedule", started().dataString)
        // Repeated days are dropped, so 2, 2, 3 gives 2, 3.
        h.call { setAlarmClock("""{"hour":7,"minute":30,"days":[2,2,3],"message":"Wake"}""", "a1") }
        result("a1", "alarm")
        started().let {
            assertEquals(AlarmClock.ACTION_SET_ALARM, it.action)
            assertEquals(listOf(7, 30), listOf(it.getIntExtra(AlarmClock.EXTRA_HOUR, -1), it.getIntExtra(AlarmClock.EXTRA_MINUTES, -1)))
            assertEquals(arrayListOf(2, 3), it.getIntegerArrayListExtra(AlarmClock.EXTRA_DAYS))
        }
        // EXTRA_LENGTH is in seconds, so this asks for a 90-second timer. skipUi maps to
        // EXTRA_SKIP_UI.
        h.call { setTimer(90, "Tea", true, "t1") }
        result("t1", "timer")
        started().let {
            assertEquals(AlarmClock.ACTION_SET_TIMER, it.action)
            assertEquals(90, it.getIntExtra(AlarmClock.EXTRA_LENGTH, 0))
            assertTrue(it.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, false))
        }
    }

    @Test
    fun badArgumentsAndMissingAppsAreRefused() {
        // Each of these inputs is refused: an unknown settings name, a latitude of 91 (outside
        // ±90), hour 24, a zero timer length, an end before the start, broken JSON, and the bare
        // store id example.
        h.call { openSettings("nope", "x1") }
        result("x1", "settings", "invalid_argument")
        h.call { openMap("""{"lat":91,"lng":0}""", "x2") }
        result("x2", "map", "invalid_argument")
        h.call { setAlarmClock("""{"hour":24}""", "x3") }
        result("x3", "alarm", "invalid_argument")
        h.call { setTimer(0, null, false, "x4") }
        result("x4", "timer", "invalid_argument")
        h.call { insertCalendarEvent("""{"start":2000,"end":1000}""", "x5") }
        result("x5", "calendar", "invalid_argument")
        h.call { composeEmail("{bad", "x6") }
        result("x6", "email", "invalid_argument")
        h.call { openAppStorePage("example", "x7") }
        result("x7", "store", "invalid_argument")
        // None of the refused calls started an intent.
        assertNull(shadowOf(h.activity).nextStartedActivity)

        // With no app for an intent, the start fails as on a device; the store page falls back to the web.
        shadowOf(h.activity.application).checkActivities(true)
        // dial turns the failed start into the no_app error.
        h.call { dial("123", "n1") }
        result("n1", "dial", "no_app")
        // Only this web URL gets a resolver, registered here as a browser, so the store call can
        // succeed only by falling back to it.
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.app"))
        shadowOf(h.activity.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        // com.example.app is accepted, and the intent that starts carries the same URI as the
        // registered web intent.
        h.call { openAppStorePage("com.example.app", "n2") }
        result("n2", "store")
        assertEquals(web.data, started().data)
    }

    @Test
    fun pickedContactIsReadBackForTheRequestedKind() {
        HostProviders.install()
        // A raw contact with a name row and an email row, each value stored in DATA1.
        val raw = ContentUris.parseId(h.activity.contentResolver.insert(ContactsContract.RawContacts.CONTENT_URI, ContentValues())!!)
        fun data(mime: String, value: String) = h.activity.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            put(ContactsContract.Data.RAW_CONTACT_ID, raw)
            put(ContactsContract.Data.MIMETYPE, mime)
            put(ContactsContract.Data.DATA1, value)
        })!!
        data(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Ada")
        val email = ContentUris.parseId(data(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "ada@x.org"))
        // Picking the email kind starts ACTION_PICK on the Email content URI and waits for a
        // result.
        h.call { pickContact("email", "p1") }
        val request = shadowOf(h.activity).nextStartedActivityForResult.intent
        assertEquals("${Intent.ACTION_PICK} ${ContactsContract.CommonDataKinds.Email.CONTENT_URI}", "${request.action} ${request.data}")
        // The picker answers with the URI of the email data row. From it the bridge reads back the
        // contact's name and email and leaves phone empty.
        shadowOf(h.activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Email.CONTENT_URI, email)))
        val picked = h.awaitEvent("contactPicked", "p1")
        assertEquals(listOf("p1", "Ada", "", "ada@x.org", true),
            listOf(picked.getString("callbackId"), picked.getString("name"), picked.getString("phone"), picked.getString("email"), picked.getBoolean("success")))

        // A second pick settles the pending one as superseded; closing the picker answers cancelled.
        h.call { pickContact("phone", "p2") }
        // p3 supersedes p2 at once, so the latest contactPicked event is p2's superseded answer.
        h.call { pickContact("phone", "p3") }
        assertEquals("superseded", h.lastEvent("contactPicked").getString("error"))
        val again = shadowOf(h.activity).nextStartedActivityForResult.intent
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, again.data)
        // Closing the picker with RESULT_CANCELED and no data answers p3 as cancelled once the
        // looper settles.
        shadowOf(h.activity).receiveResult(again, Activity.RESULT_CANCELED, null)
        h.settle()
        assertEquals("p3 cancelled", h.lastEvent("contactPicked").let { it.getString("callbackId") + " " + it.getString("error") })
    }

    @Test
    fun pinnedShortcutReopensTheAppOnItsUrl() {
        val url = "https://appassets.androidplatform.net/assets/www/index.html#week"
        // A 48×48 PNG serves as the icon, and the url points into the app's own asset pages.
        h.call { requestPinShortcut("""{"id":"week","label":"Week","url":"$url","iconBase64":"${pngBase64(48, 48)}"}""", "s1") }
        assertTrue(h.awaitEvent("shortcutResult", "s1").getBoolean("success"))
        // single() fails unless exactly one shortcut is pinned.
        val pinned = h.activity.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single()
        assertEquals("week Week", "${pinned.id} ${pinned.shortLabel}")
        pinned.intent!!.let {
            // The shortcut reopens WebViewActivity with the url in EXTRA_SHORTCUT_URL. Its only
            // flags are CLEAR_TOP and SINGLE_TOP, which bring an open instance back instead of
            // stacking a new one.
            assertEquals(WebViewActivity::class.java.name, it.component!!.className)
            assertEquals(url, it.getStringExtra(IntentApis.EXTRA_SHORTCUT_URL))
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, it.flags)
        }
        // A shortcut request without a url is refused at once.
        h.call { requestPinShortcut("""{"id":"x","label":"No url"}""", "s2") }
        assertEquals("invalid_argument", h.lastEvent("shortcutResult").getString("error"))
    }

    @Test
    fun wallpaperIsSetFromBase64Image() {
        // A data-URL prefix before the base64 is accepted, and both is a valid target.
        h.call { setWallpaper("data:image/png;base64," + pngBase64(64, 32), "both", "w1") }
        assertEquals("w1 true", h.awaitEvent("wallpaperResult", "w1").let { it.getString("callbackId") + " " + it.getBoolean("success") })
        // side is not a valid target and is refused at once.
        h.call { setWallpaper(pngBase64(8, 8), "side", "w2") }
        assertEquals("invalid_argument", h.lastEvent("wallpaperResult").getString("error"))
        // Bytes that are not an image pass the argument check, an empty target included. They then
        // fail at decoding, answered from a worker thread.
        h.call { setWallpaper(Base64.encodeToString("not an image".toByteArray(), Base64.NO_WRAP), "", "w3") }
        assertEquals("decode_failed", h.awaitEvent("wallpaperResult", "w3").getString("error"))
    }
}
