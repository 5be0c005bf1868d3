package com.lorradex.schoolschedule

import android.Manifest
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Instances
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Contacts and calendar read and written through the bridge, deletes confirmed by the user. */
@RunWith(RobolectricTestRunner::class)
class ContactsCalendarApisTest {
    private lateinit var h: AppHarness
    private lateinit var contacts: FakeProvider
    private lateinit var calendar: FakeProvider

    @Before
    fun start() {
        h = AppHarness().loadPage()
        contacts = Robolectric.setupContentProvider(FakeProvider::class.java, ContactsContract.AUTHORITY)
        calendar = Robolectric.setupContentProvider(FakeProvider::class.java, CalendarContract.AUTHORITY)
    }

    private fun grant(vararg permissions: String) = shadowOf(h.activity.application).grantPermissions(*permissions)

    private fun write(event: String, callbackId: String): String =
        h.awaitEvent(event, callbackId).let { it.getString("id") + " " + it.getString("error") }

    @Test
    fun contactsArePagedWithTheFieldsAsked() {
        grant(Manifest.permission.READ_CONTACTS)
        contacts.tables["contacts"] = listOf(1L to "Ada", 2L to "Bob").map { (id, name) ->
            mapOf("_id" to id, ContactsContract.Contacts.LOOKUP_KEY to "k$id", ContactsContract.Contacts.DISPLAY_NAME_PRIMARY to name)
        }
        contacts.tables["data"] = listOf(mapOf(ContactsContract.Data.CONTACT_ID to 1L, ContactsContract.Data.MIMETYPE to Phone.CONTENT_ITEM_TYPE,
            ContactsContract.Data.DATA1 to "+1 555", ContactsContract.Data.DATA2 to Phone.TYPE_MOBILE, ContactsContract.Data.DATA3 to null))
        h.call { queryContacts("""{"limit":1,"fields":["phones","note"]}""", "q1") }
        val result = h.awaitEvent("contactsResult", "q1")
        assertEquals(listOf(true, 2, true), listOf(result.getBoolean("success"), result.getInt("total"), result.getBoolean("hasMore")))
        val ada = result.getJSONArray("contacts").getJSONObject(0)
        assertEquals("1 k1 Ada ", "${ada.getString("id")} ${ada.getString("lookupKey")} ${ada.getString("name")} ${ada.getString("note")}")
        assertEquals("""[{"number":"+1 555","type":"mobile","label":""}]""", ada.getJSONArray("phones").toString())
        // The data query binds the ids and mime types as arguments.
        assertTrue(contacts.calls.toString(), "query /data [1, ${Phone.CONTENT_ITEM_TYPE}, vnd.android.cursor.item/note]" in contacts.calls)

        for (bad in listOf("""{"limit":0}""", """{"fields":["age"]}""", "{bad")) {
            h.call { queryContacts(bad, "q2") }
            assertEquals("invalid_argument", h.lastEvent("contactsResult").getString("error"))
        }
    }

    @Test
    fun contactsAreWrittenAndDeletedOnlyWhenConfirmed() {
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        contacts.tables["raw_contacts"] = listOf(mapOf("_id" to 41L, ContactsContract.RawContacts.CONTACT_ID to 9L))
        h.call { insertContact("""{"name":"Ada","phones":[{"number":"+1 555","type":"work"}]}""", "i1") }
        assertEquals("9 ", write("contactWriteResult", "i1"))
        assertTrue(contacts.calls.toString(), contacts.calls.any { it.startsWith("insert /raw_contacts") })
        assertTrue(contacts.calls.any { it.startsWith("insert /data") && "data1=Ada" in it })
        assertTrue(contacts.calls.any { it.startsWith("insert /data") && "data1=+1 555" in it && "data2=${Phone.TYPE_WORK}" in it })

        // An update replaces only the kinds given: their rows go, the new ones come.
        contacts.calls.clear()
        h.call { updateContact("9", """{"note":"Maths"}""", "u1") }
        assertEquals("9 ", write("contactWriteResult", "u1"))
        assertEquals(listOf("delete /data [41, vnd.android.cursor.item/note]"), contacts.calls.filter { it.startsWith("delete") })
        assertTrue(contacts.calls.any { it.startsWith("insert /data") && "data1=Maths" in it && "raw_contact_id=41" in it })

        h.call { deleteContact("9", "d1") }
        h.awaitDialog()
        h.call { deleteContact("9", "d2") }
        assertEquals("9 busy", write("contactWriteResult", "d2"))
        answerDialog(confirm = false)
        assertEquals("9 cancelled", write("contactWriteResult", "d1"))
        h.call { deleteContact("9", "d3") }
        h.awaitDialog()
        answerDialog(confirm = true)
        assertEquals("9 ", write("contactWriteResult", "d3"))
        assertTrue(contacts.calls.toString(), "delete /contacts/9 null" in contacts.calls)
    }

    @Test
    fun calendarsAndEventsAreReadAndWritten() {
        grant(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        calendar.tables["calendars"] = listOf(mapOf("_id" to 3L, Calendars.CALENDAR_DISPLAY_NAME to "School", Calendars.ACCOUNT_NAME to "me",
            Calendars.CALENDAR_COLOR to 0xFF336699.toInt(), Calendars.CALENDAR_ACCESS_LEVEL to Calendars.CAL_ACCESS_OWNER, Calendars.IS_PRIMARY to 1))
        calendar.tables["instances"] = listOf(mapOf(Instances.EVENT_ID to 5L, Instances.CALENDAR_ID to 3L, Instances.TITLE to "Exam", Instances.BEGIN to 1000L,
            Instances.END to 2000L, Instances.ALL_DAY to 0, Instances.EVENT_LOCATION to "Room 1", Instances.DESCRIPTION to null, Instances.RRULE to "FREQ=WEEKLY"))
        calendar.tables["events"] = listOf(mapOf("_id" to 5L, CalendarContract.Events.TITLE to "Exam"))

        h.call { listCalendars("l1") }
        assertEquals("""[{"id":"3","name":"School","account":"me","color":"#336699","writable":true,"primary":true}]""",
            h.awaitEvent("calendarsResult", "l1").getJSONArray("calendars").toString())
        h.call { queryEvents("""{"from":0,"to":86400000,"calendarId":"3"}""", "q1") }
        val event = h.awaitEvent("eventsResult", "q1").getJSONArray("events").getJSONObject(0)
        assertEquals("5 3 Exam 1000 2000 Room 1 true", listOf("id", "calendarId", "title", "start", "end", "location", "recurring").joinToString(" ") { event.getString(it) })
        assertTrue(calendar.calls.toString(), "query /instances/when/0/86400000 [3]" in calendar.calls)

        h.call { insertEvent("""{"calendarId":3,"title":"Trip","start":1000,"end":2000,"timezone":"UTC","reminders":[10]}""", "i1") }
        assertEquals("41 ", write("eventWriteResult", "i1"))
        assertTrue(calendar.calls.toString(), calendar.calls.any { it.startsWith("insert /events") && "title=Trip" in it && "eventTimezone=UTC" in it })
        assertTrue(calendar.calls.any { it.startsWith("insert /reminders") && "event_id=41" in it && "minutes=10" in it })
        h.call { updateEvent("5", """{"title":"Exam 2"}""", "u1") }
        assertEquals("5 ", write("eventWriteResult", "u1"))
        assertTrue(calendar.calls.contains("update /events/5 title=Exam 2"))

        h.call { deleteEvent("5", "d1") }
        h.awaitDialog()
        assertTrue(ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(R.id.ios_dialog_message).text.contains("Exam"))
        answerDialog(confirm = true)
        assertEquals("5 ", write("eventWriteResult", "d1"))
        assertTrue(calendar.calls.contains("delete /events/5 null"))

        h.call { queryEvents("""{"from":10,"to":5}""", "q2") }
        assertEquals("invalid_argument", h.lastEvent("eventsResult").getString("error"))
        h.call { insertEvent("""{"title":"No calendar","start":1,"end":2}""", "i2") }
        assertEquals("invalid_argument", h.lastEvent("eventWriteResult").getString("error"))
    }

    @Test
    fun promptsAndWritesWaitForTheForeground() {
        grant(Manifest.permission.READ_CALENDAR)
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
    val deadline = System.currentTimeMillis() + 10_000
    while (ShadowDialog.getLatestDialog()?.isShowing != true && System.currentTimeMillis() < deadline) settle(1)
}
