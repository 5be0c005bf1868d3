/*
 * Exercises the contacts and calendar bridge calls against rows put straight into the content
 * providers. It checks paging, field choice, validation errors, writes and deletes that need the
 * user's confirmation. Each test grants only the permissions it needs and seeds rows with insert
 * and contact. It then calls a bridge method and waits for the result event that carries the same
 * callback id. Deletes put a dialog on screen from a worker thread, so the tests wait for it with
 * awaitDialog and answer it with answerDialog before they read the write result. The last test
 * pauses the activity to show that calls are refused while it is in the background.
 */
package com.lorradex.schoolschedule

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import host.HostProviders
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Contacts and calendar read and written through the bridge, deletes confirmed by the user. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding for contact photos
class ContactsCalendarApisTest {
    /**
     * A new harness is built in start for each test, so every test loads its own page.
     */
    private lateinit var h: AppHarness

    @Before
    fun start() {
        h = AppHarness().loadPage()
        // Every test here reads or writes contacts or calendars, so the providers are installed in
        // each one.
        HostProviders.install()
    }

    /**
     * Grants at the application level through Robolectric's shadow. Permissions that are not
     * listed stay denied, so each test names exactly the ones its calls need.
     */
    private fun grant(vararg permissions: String) = shadowOf(h.activity.application).grantPermissions(*permissions)

    /**
     * Joins the id and the error of a write result with one space. A success reads as the id
     * followed by a space, and a failure as the id followed by the error name. For example,
     * updating id 99 gives "99 not_found", and a failed insert with no id gives " write_failed".
     */
    private fun write(event: String, callbackId: String): String =
        h.awaitEvent(event, callbackId).let { it.getString("id") + " " + it.getString("error") }

    /** Inserts a row as another app on the phone would, answering its id. */
    private fun insert(uri: Uri, vararg values: Pair<String, Any>): Long = ContentUris.parseId(h.activity.contentResolver.insert(uri,
        ContentValues().apply { values.forEach { (k, v) -> when (v) { is Int -> put(k, v); is Long -> put(k, v); is ByteArray -> put(k, v); else -> put(k, v as String) } } })!!)

    /**
     * Creates a raw contact and gives it a StructuredName row with the display name. When data
     * pairs are given it adds one more Data row built from them, and those pairs must include the
     * MIMETYPE. It returns the raw contact id.
     */
    private fun contact(name: String, vararg data: Pair<String, Any>): Long {
        val raw = insert(ContactsContract.RawContacts.CONTENT_URI)
        insert(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.RAW_CONTACT_ID to raw,
            ContactsContract.Data.MIMETYPE to StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME to name)
        // Only one extra row is added, so a contact made here carries at most one phone or one
        // photo.
        if (data.isNotEmpty()) insert(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.RAW_CONTACT_ID to raw, *data)
        return raw
    }

    /**
     * Calls queryContacts and waits up to ten seconds for the contactsResult whose callbackId
     * matches.
     */
    private fun contacts(options: String, callbackId: String): JSONObject {
        h.call { queryContacts(options, callbackId) }
        return h.awaitEvent("contactsResult", callbackId)
    }

    /**
     * The default window of 0 to 86400000 ms covers the first day after the epoch, which holds
     * every event time seeded here (1000 to 6000). The result is "id title" pairs joined by ", ".
     */
    private fun events(callbackId: String, options: String = """{"from":0,"to":86400000}"""): String {
        h.call { queryEvents(options, callbackId) }
        val events = h.awaitEvent("eventsResult", callbackId).getJSONArray("events")
        return (0 until events.length()).joinToString(", ") { events.getJSONObject(it).let { e -> e.getString("id") + " " + e.getString("title") } }
    }

    @Test
    fun contactsArePagedWithTheFieldsAsked() {
        grant(Manifest.permission.READ_CONTACTS)
        // Bob is inserted first with a 300×200 PNG photo, and Ada second with one mobile phone.
        contact("Bob", ContactsContract.Data.MIMETYPE to Photo.CONTENT_ITEM_TYPE, Photo.PHOTO to pngBytes(300, 200))
        contact("Ada", ContactsContract.Data.MIMETYPE to Phone.CONTENT_ITEM_TYPE, Phone.NUMBER to "+1 555", Phone.TYPE to Phone.TYPE_MOBILE)
        // A limit of 1 returns one contact, while total still counts both and hasMore is true. Ada
        // comes first on that page although Bob was inserted first.
        val result = contacts("""{"limit":1,"fields":["phones","note","photo"]}""", "q1")
        assertEquals(listOf(true, 2, true), listOf(result.getBoolean("success"), result.getInt("total"), result.getBoolean("hasMore")))
        val ada = result.getJSONArray("contacts").getJSONObject(0)
        // Ada is the second raw contact, so her id is 2 and her lookup key is 0r2. Note and photo
        // were asked for but she has neither, so both come back as empty strings, which leaves two
        // trailing spaces.
        assertEquals("2 0r2 Ada  ", "${ada.getString("id")} ${ada.getString("lookupKey")} ${ada.getString("name")} ${ada.getString("note")} ${ada.getString("photo")}")
        // Phone.TYPE_MOBILE is reported as the word mobile, and a missing label as an empty
        // string.
        assertEquals("""[{"number":"+1 555","type":"mobile","label":""}]""", ada.getJSONArray("phones").toString())
        // A search finds Bob, whose photo comes as a small JPEG.
        val bob = contacts("""{"search":"bo","fields":["photo"]}""", "q2").getJSONArray("contacts").getJSONObject(0)
        assertEquals("Bob", bob.getString("name"))
        // 0xFF is the first byte of every JPEG stream, so the stored PNG was re-encoded rather
        // than passed through.
        assertEquals(0xFF.toByte(), android.util.Base64.decode(bob.getString("photo"), 0)[0])

        // A zero limit, an unknown field name and unparsable JSON each fail with invalid_argument.
        // The result is read with lastEvent rather than awaited, because these answers are
        // expected by the time call returns.
        for (bad in listOf("""{"limit":0}""", """{"fields":["age"]}""", "{bad")) {
            h.call { queryContacts(bad, "q3") }
            assertEquals("invalid_argument", h.lastEvent("contactsResult").getString("error"))
        }
    }

    @Test
    fun contactsAreWrittenAndDeletedOnlyWhenConfirmed() {
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        // The insert answers with the new id. The lookup key is then expected as 0r followed by
        // that id.
        h.call { insertContact("""{"name":"Ada","phones":[{"number":"+1 555","type":"work"}]}""", "i1") }
        val id = h.awaitEvent("contactWriteResult", "i1").getString("id")
        // The phone keeps its work type and gets an empty label. With no note given, the note
        // reads as an empty string.
        assertEquals("""[{"id":"$id","lookupKey":"0r$id","name":"Ada","phones":[{"number":"+1 555","type":"work","label":""}],"note":""}]""",
            contacts("""{"fields":["phones","note"]}""", "q1").getJSONArray("contacts").toString())

        // An update replaces only the kinds given: their rows go, the new ones come.
        h.call { updateContact(id, """{"note":"Maths","phones":["+1 666"]}""", "u1") }
        // A successful update answers with the id and an empty error.
        assertEquals("$id ", write("contactWriteResult", "u1"))
        // A phone given as a bare string gets the type other. The old work phone is gone rather
        // than kept beside the new one.
        assertEquals("""[{"id":"$id","lookupKey":"0r$id","name":"Ada","phones":[{"number":"+1 666","type":"other","label":""}],"note":"Maths"}]""",
            contacts("""{"fields":["phones","note"]}""", "q2").getJSONArray("contacts").toString())
        // An id that matches no contact answers not_found and echoes back the id it was given.
        h.call { updateContact("99", """{"note":"x"}""", "u2") }
        assertEquals("99 not_found", write("contactWriteResult", "u2"))

        // The delete waits on a confirmation dialog whose message names the contact, so no result
        // comes until the user answers.
        h.call { deleteContact(id, "d1") }
        h.awaitDialog()
        assertTrue(ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(R.id.ios_dialog_message).text.contains("Ada"))
        // A second delete while the first dialog is still open answers busy at once.
        h.call { deleteContact(id, "d2") }
        assertEquals("$id busy", write("contactWriteResult", "d2"))
        // Cancelling settles the first request, d1, as cancelled, and the contact stays.
        answerDialog(confirm = false)
        assertEquals("$id cancelled", write("contactWriteResult", "d1"))
        // With the first dialog answered, a new delete may prompt again.
        h.call { deleteContact(id, "d3") }
        h.awaitDialog()
        // Confirming removes the contact: the write answers the id with no error, and a later
        // query totals 0.
        answerDialog(confirm = true)
        assertEquals("$id ", write("contactWriteResult", "d3"))
        assertEquals(0, contacts("{}", "q3").getInt("total"))
    }

    @Test
    fun calendarsAndEventsAreReadAndWritten() {
        grant(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        // School has owner access, a colour and IS_PRIMARY set, while Holidays has read access
        // only and no colour. So the two calendars differ in every flag that listCalendars
        // reports.
        val school = insert(Calendars.CONTENT_URI, Calendars.CALENDAR_DISPLAY_NAME to "School", Calendars.ACCOUNT_NAME to "me",
            Calendars.CALENDAR_COLOR to 0xFF336699.toInt(), Calendars.CALENDAR_ACCESS_LEVEL to Calendars.CAL_ACCESS_OWNER, Calendars.IS_PRIMARY to 1)
        val holidays = insert(Calendars.CONTENT_URI, Calendars.CALENDAR_DISPLAY_NAME to "Holidays", Calendars.ACCOUNT_NAME to "me",
            Calendars.CALENDAR_ACCESS_LEVEL to Calendars.CAL_ACCESS_READ)
        // Exam repeats weekly through RRULE, which the query reports as recurring. Easter sits in
        // the read-only calendar.
        val exam = insert(Events.CONTENT_URI, Events.CALENDAR_ID to school, Events.TITLE to "Exam", Events.DTSTART to 3000, Events.DTEND to 4000,
            Events.EVENT_LOCATION to "Room 1", Events.RRULE to "FREQ=WEEKLY")
        insert(Events.CONTENT_URI, Events.CALENDAR_ID to holidays, Events.TITLE to "Easter", Events.DTSTART to 5000, Events.DTEND to 6000)

        h.call { listCalendars("l1") }
        // The ARGB colour 0xFF336699 is reported as #336699 with the alpha byte dropped, and a
        // calendar with no colour gets an empty string. Owner access reads as writable and read
        // access as not.
        assertEquals("""[{"id":"$school","name":"School","account":"me","color":"#336699","writable":true,"primary":true},""" +
            """{"id":"$holidays","name":"Holidays","account":"me","color":"","writable":false,"primary":false}]""",
            h.awaitEvent("calendarsResult", "l1").getJSONArray("calendars").toString())

        // One reminder of 10 minutes is requested. It is checked directly in the Reminders table,
        // not through the bridge.
        h.call { insertEvent("""{"calendarId":$school,"title":"Trip","start":1000,"end":2000,"timezone":"UTC","reminders":[10]}""", "i1") }
        val trip = h.awaitEvent("eventWriteResult", "i1").getString("id")
        h.activity.contentResolver.query(Reminders.CONTENT_URI, arrayOf(Reminders.MINUTES), "${Reminders.EVENT_ID}=?", arrayOf(trip), null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(10, it.getInt(0))
        }
        // Within School, Trip (start 1000) and Exam (start 3000) fall in the window. With limit 1
        // and offset 1 the page returns Exam, as ordering by start would give. hasMore is false
        // because nothing follows.
        h.call { queryEvents("""{"from":0,"to":86400000,"calendarId":"$school","limit":1,"offset":1}""", "q1") }
        val page = h.awaitEvent("eventsResult", "q1")
        val event = page.getJSONArray("events").getJSONObject(0)
        assertEquals("$exam $school Exam 3000 4000 Room 1 true false", listOf("id", "calendarId", "title", "start", "end", "location", "recurring").joinToString(" ") { event.getString(it) } + " " + page.getBoolean("hasMore"))

        // An update that gives only a title answers with the id and an empty error.
        h.call { updateEvent("$exam", """{"title":"Exam 2"}""", "u1") }
        assertEquals("$exam ", write("eventWriteResult", "u1"))
        // Deleting an event waits on a dialog that names it, just as a contact delete does.
        h.call { deleteEvent(trip, "d1") }
        h.awaitDialog()
        assertTrue(ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(R.id.ios_dialog_message).text.contains("Trip"))
        answerDialog(confirm = true)
        assertEquals("$trip ", write("eventWriteResult", "d1"))
        // No calendarId filter is given, so both calendars are read: the renamed Exam and Easter
        // remain. Easter's id is expected to be exam + 1, since it was inserted right after Exam.
        assertEquals("$exam Exam 2, ${exam + 1} Easter", events("q2"))

        // Inserting into the read-only Holidays calendar fails as write_failed with an empty id.
        h.call { insertEvent("""{"calendarId":$holidays,"start":1,"end":2}""", "i2") }
        assertEquals(" write_failed", write("eventWriteResult", "i2"))
        // A calendar id that matches no calendar answers not_found.
        h.call { insertEvent("""{"calendarId":99,"start":1,"end":2}""", "i3") }
        assertEquals(" not_found", write("eventWriteResult", "i3"))
        // A window that ends before it starts is refused at once.
        h.call { queryEvents("""{"from":10,"to":5}""", "q3") }
        assertEquals("invalid_argument", h.lastEvent("eventsResult").getString("error"))
        // insertEvent requires a calendarId, so leaving it out is refused.
        h.call { insertEvent("""{"title":"No calendar","start":1,"end":2}""", "i4") }
        assertEquals("invalid_argument", h.lastEvent("eventWriteResult").getString("error"))
    }

    @Test
    fun promptsAndWritesWaitForTheForeground() {
        grant(Manifest.permission.READ_CALENDAR)
        // While the activity is paused, listCalendars is refused with background_not_allowed.
        // After resume the same call succeeds.
        h.controller.pause()
        h.call { listCalendars("l1") }
        assertEquals("background_not_allowed", h.lastEvent("calendarsResult").getString("error"))
        h.controller.resume()
        h.call { listCalendars("l2") }
        assertTrue(h.awaitEvent("calendarsResult", "l2").getBoolean("success"))
    }
}

/** Waits until a worker thread has put a dialog on screen. */
private fun AppHarness.awaitDialog() {
    // Polls for up to ten seconds, settling one step at a time. A null latest dialog counts as not
    // shown yet. On timeout it returns silently, so a missing dialog only shows up in the caller's
    // next step.
    val deadline = System.currentTimeMillis() + 10_000
    while (ShadowDialog.getLatestDialog()?.isShowing != true && System.currentTimeMillis() < deadline) settle(1)
}
