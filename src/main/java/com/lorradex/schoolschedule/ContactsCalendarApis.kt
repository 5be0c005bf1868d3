/*
 * Serves JSON-described contact and calendar requests against the platform Contacts and Calendar
 * providers and answers each one as a JSON payload on a named result channel, keyed by its
 * callbackId. A public handler parses and bounds its input first, then hands a permission request
 * to askThen, which passes it to the runOnUi runner; askOnUi refuses unless the activity is
 * resumed and the permission is declared. Granted work is queued by onWorker on a two-thread pool,
 * where the provider queries and batched writes run. Deletes take an extra round trip: the worker
 * reads a display label, the UI thread shows one confirmation dialog guarded by confirmOpen and
 * confirmDialog, and an accepted dialog queues the delete back on the worker. onDestroy comes
 * last: it dismisses any open dialog and shuts the pool down, after which new worker tasks are
 * dropped without an answer.
 */
package com.lorradex.schoolschedule

import android.Manifest
import android.app.Dialog
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.CalendarContract
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import android.provider.ContactsContract.RawContacts
import android.util.Base64
import android.util.Log
import androidx.lifecycle.Lifecycle
import java.io.ByteArrayOutputStream
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Contacts and Calendar JS APIs on top of the platform content providers. Reads need the
 * READ_* permission and writes the WRITE_* one; contact inserts and updates also ask for
 * READ_CONTACTS, and deletes are confirmed with a native dialog. Every permission request goes
 * through [askThen] and is only made while the activity is resumed.
 *
 * Each handler answers its callbackId on its result channel; inputs are validated before any
 * permission request and any dialog.
 */
class ContactsCalendarApis(
    private val activity: WebViewActivity,
    private val emit: (channel: String, payload: JSONObject) -> Unit,
    private val runOnUi: (() -> Unit) -> Unit
) {
    // Provider queries and writes run here, off the UI thread.
    private val worker = Executors.newFixedThreadPool(2)
    /**
     * The dialog currently on screen, kept only so onDestroy can dismiss it; onDeleteDecision and
     * onDestroy set it back to null.
     */
    private var confirmDialog: Dialog? = null
    /**
     * True from just before a confirmation is shown until its decision or onDestroy;
     * showDeleteDialog answers "busy" while it is set, so at most one delete confirmation is open
     * at a time.
     */
    private var confirmOpen = false

    /**
     * parse turns a null or blank options string into an empty object, so every default applies;
     * only malformed JSON yields null, and the -1 fallbacks below then fail the range checks as
     * well.
     */
    fun queryContacts(options: String?, callbackId: String) {
        val json = parse(options)
        // A missing "limit" becomes DEFAULT_PAGE (100). An explicit 0 or 501 is kept as given and
        // rejected below, because the allowed range is 1..MAX_PAGE.
        val limit = json?.optInt("limit", DEFAULT_PAGE) ?: -1
        val offset = json?.optInt("offset", 0) ?: -1
        // optString yields "" for a missing key, so an absent search lists all contacts. The
        // 200-character limit is checked after trimming.
        val search = json?.optString("search")?.trim() ?: ""
        // Null here means the "fields" value was not an array or named an unknown field; a missing
        // key gives DEFAULT_FIELDS.
        val fields = parseFields(json)

        // All input checks finish before any permission prompt, so a malformed request never shows
        // a system dialog. For example, {"offset":-1} answers invalid_argument at once.
        if (json == null || limit !in 1..MAX_PAGE || offset < 0 || search.length > MAX_SEARCH || fields == null) {
            emitContacts(callbackId, "invalid_argument", null, 0, false)
            return
        }
        // Both the error object and the grant task capture callbackId, so whichever path runs can
        // answer this same request.
        askThen(READ_CONTACTS, onError = ContactsCalendarStringCall(this, callbackId, 0), ContactQueryTask(this, callbackId, search, limit, offset, fields))
    }

    fun insertContact(contact: String?, callbackId: String) {
        val spec = parseContact(contact)
        // isEmpty is true when none of name, phones, emails, organization or note was given, so
        // "{}" is rejected; the id is "" because no contact exists yet.
        if (spec == null || spec.isEmpty()) {
            emitContactWrite(callbackId, "", "invalid_argument")
            return
        }
        // Insert needs only WRITE_CONTACTS; the READ_CONTACTS outcome passed on by
        // askWriteThenRead decides only whether saveContact can look up and report the new contact
        // id.
        askWriteThenRead(onError = ContactsCalendarStringCall(this, callbackId, 3), ApiResultFunction(this, callbackId, spec, 0) as (Boolean) -> Unit)
    }

    fun updateContact(id: String?, contact: String?, callbackId: String) {
        // The id arrives as a string and is trimmed before parsing, so " 42 " gives 42 while "abc"
        // or "" gives null. A null id answers invalid_argument and echoes the raw id.
        val contactId = id?.trim()?.toLongOrNull()
        val spec = parseContact(contact)
        if (contactId == null || spec == null || spec.isEmpty()) {
            emitContactWrite(callbackId, id ?: "", "invalid_argument")
            return
        }
        // Unlike insert, update cannot go ahead without READ_CONTACTS. The lambda ends the request
        // here when reading was refused.
        askWriteThenRead(onError = ContactsCalendarCallback(this, callbackId, contactId, 0)) { canRead ->
            if (!canRead) {
                emitContactWrite(
                    callbackId,
                    contactId.toString(),
                    if (activity.permissionBroker.isDeclared(READ_CONTACTS)) "permission_denied" else "not_declared"
                )
                return@askWriteThenRead
            }
            // The provider work runs on the worker, with an error object for the same contactId
            // and callbackId in case the task throws.
            onWorker(ContactsCalendarTask(this, contactId, callbackId, 0), ApiCallThunk(this, contactId, callbackId, spec, 1))
        }
    }

    fun deleteContact(id: String?, callbackId: String) {
        // Only the id is checked here; the contact's existence shows up later as "not_found" from
        // the delete count, after the user has confirmed.
        val contactId = id?.trim()?.toLongOrNull()
        if (contactId == null) {
            emitContactWrite(callbackId, id ?: "", "invalid_argument")
            return
        }
        // After the grant, the delete still needs a worker label lookup and a user confirmation
        // before anything is removed.
        askThen(WRITE_CONTACTS, onError = ContactsCalendarCallback(this, callbackId, contactId, 1), ContactsCalendarTask(this, contactId, callbackId, 1))
    }

    fun listCalendars(callbackId: String) {
        // There is no input to validate, so the request goes straight to the READ_CALENDAR prompt.
        askThen(READ_CALENDAR, onError = ContactsCalendarStringCall(this, callbackId, 2), ContactsTask(this, callbackId, 2))
    }

    fun queryEvents(options: String?, callbackId: String) {
        val json = parse(options)
        // from and to are epoch milliseconds. The -1 fallback for a missing key fails the from < 0
        // check below, so both bounds are required.
        val from = json?.optLong("from", -1L) ?: -1L
        val to = json?.optLong("to", -1L) ?: -1L
        val limit = json?.optInt("limit", DEFAULT_PAGE) ?: -1
        val offset = json?.optInt("offset", 0) ?: -1
        // optString also turns a numeric calendarId into its text, so 3 and "3" both parse; a
        // missing or blank value means every calendar.
        val rawCalendarId = json?.optString("calendarId")?.trim() ?: ""
        // An empty raw value maps to null (no filter). A non-numeric one also maps to null, but
        // the check below tells the two apart through rawCalendarId.isNotEmpty().
        val calendarId = if (rawCalendarId.isEmpty()) null else rawCalendarId.toLongOrNull()

        // Bound the instance window and the page size.
        if (json == null || from < 0 || to <= from || to - from > MAX_RANGE_MS || to > MAX_EPOCH_MS ||
            limit !in 1..MAX_PAGE || offset < 0 || (rawCalendarId.isNotEmpty() && calendarId == null)
        ) {
            // For example, from=0 and to=31_622_400_000 is exactly 366 days and passes, because
            // only a span greater than MAX_RANGE_MS is rejected; to equal to from is rejected by
            // to <= from.
            emitEvents(callbackId, "invalid_argument", null, false)
            return
        }
        askThen(READ_CALENDAR, onError = ContactsCalendarStringCall(this, callbackId, 1), EventQueryTask(this, callbackId, from, to, calendarId, limit, offset))
    }

    fun insertEvent(event: String?, callbackId: String) {
        val spec = parseEvent(event)
        // An insert needs a target calendar and both times. validTimes then bounds them and,
        // unless allDay is set, requires end > start.
        if (spec == null || spec.calendarId == null || spec.start == null || spec.end == null || !validTimes(spec)) {
            emitEventWrite(callbackId, "", "invalid_argument")
            return
        }
        // The calendar's access level is checked later on the worker, since that needs a provider
        // query.
        askThen(WRITE_CALENDAR, onError = ContactsCalendarStringCall(this, callbackId, 4), CalendarEventTask(this, callbackId, spec))
    }

    fun updateEvent(id: String?, event: String?, callbackId: String) {
        val eventId = id?.trim()?.toLongOrNull()
        // parseEvent leaves absent keys null, which later means "leave this column unchanged" in
        // eventValues.
        val spec = parseEvent(event)
        // start and end must be given together.
        if (eventId == null || spec == null || (spec.start == null) != (spec.end == null) || !validTimes(spec)) {
            emitEventWrite(callbackId, id ?: "", "invalid_argument")
            return
        }
        // The event's existence is checked on the worker, not here, so a missing event answers
        // "not_found" after the grant.
        askThen(WRITE_CALENDAR, onError = ContactsCalendarCallback(this, callbackId, eventId, 2), EventUpdateTask(this, callbackId, eventId, spec))
    }

    fun deleteEvent(id: String?, callbackId: String) {
        // The same trimmed-Long parsing as the contact ids; the raw id is echoed back on failure.
        val eventId = id?.trim()?.toLongOrNull()
        if (eventId == null) {
            emitEventWrite(callbackId, id ?: "", "invalid_argument")
            return
        }
        // As with contacts, the grant leads to a worker label lookup and a confirmation before the
        // event is deleted.
        askThen(WRITE_CALENDAR, onError = ContactsCalendarCallback(this, callbackId, eventId, 3), ContactsCalendarTask(this, eventId, callbackId, 5))
    }

    // ---- delete confirmation -----------------------------------------------------------------

    /**
     * Show the native confirmation for a delete; [onResult] receives whether the user accepted.
     * Returns "" when the dialog is shown, "busy" while another one is open, or "launch_failed".
     */
    private fun showDeleteDialog(contact: Boolean, label: String, onResult: (Boolean) -> Unit): String {
        // A second delete request while a dialog is open is refused instead of stacking dialogs;
        // its caller reports "busy" on its own channel.
        if (confirmOpen) return "busy"
        // Title and message texts are chosen by the contact flag; the message is formatted with
        // the label, such as a display name or "#42".
        val title = ShellTexts.text(
            activity,
            if (contact) R.string.data_delete_contact_title else R.string.data_delete_event_title
        )
        val message = ShellTexts.text(
            activity,
            if (contact) R.string.data_delete_contact_message else R.string.data_delete_event_message,
            label
        )
        // The flag is set before the dialog is shown, so a request that arrives while the dialog
        // is being built already sees "busy".
        confirmOpen = true
        val dialog = IosDialogHelper.showConfirmation(
            activity,
            title,
            message,
            ShellTexts.text(activity, R.string.data_delete_confirm),
            ShellTexts.text(activity, R.string.ios_dialog_cancel),
            true,
            onDecision = ResultFunction(this, onResult, 0) as (Boolean) -> Unit
        )
        // A null dialog means nothing appeared; the flag is cleared so later deletes are not
        // blocked forever.
        if (dialog == null) {
            confirmOpen = false
            return "launch_failed"
        }
        // Kept so onDestroy can dismiss it if the activity ends while the user has not answered.
        confirmDialog = dialog
        return ""
    }

    /**
     * Confirm the delete with a native dialog and delete on the worker only when the user accepts;
     * a decline answers "cancelled".
     */
    private fun confirmThenDeleteContact(callbackId: String, contactId: Long, label: String) {
        // The request gets exactly one answer: either the synchronous error below, when no dialog
        // opened, or later the decision callback.
        val error = showDeleteDialog(true, label) { accepted ->
            if (!accepted) {
                emitContactWrite(callbackId, contactId.toString(), "cancelled")
            } else {
                // The provider delete does I/O, so it goes back to the worker rather than running
                // on the UI thread that delivered the decision.
                onWorker(ContactsCalendarCall(this, contactId, callbackId, 2), ContactsCalendarCall(this, contactId, callbackId, 0))
            }
        }
        // "busy" or "launch_failed" is sent as a failed write for this id; in those cases the
        // decision callback does not run.
        if (error.isNotEmpty()) {
            emitContactWrite(callbackId, contactId.toString(), error)
        }
    }

    private fun confirmThenDeleteEvent(callbackId: String, eventId: Long, label: String) {
        // The same single-answer pattern as confirmThenDeleteContact, answering on the event-write
        // channel.
        val error = showDeleteDialog(false, label) { accepted ->
            if (!accepted) {
                emitEventWrite(callbackId, eventId.toString(), "cancelled")
            } else {
                // The accepted delete runs on the worker for the same reason as for contacts.
                onWorker(ContactsCalendarCall(this, eventId, callbackId, 3), ContactsCalendarCall(this, eventId, callbackId, 1))
            }
        }
        if (error.isNotEmpty()) {
            emitEventWrite(callbackId, eventId.toString(), error)
        }
    }

    /** The contact's display name for a confirmation dialog; never throws (falls back to "#id"). */
    private fun contactLabel(contactId: Long): String {
        // Without READ_CONTACTS the name cannot be read, so the dialog shows "#" plus the id, for
        // example "#42".
        if (!activity.permissionBroker.isGranted(READ_CONTACTS)) return "#$contactId"
        return try {
            activity.contentResolver.query(
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
                arrayOf(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY), null, null, null
            )?.use { if (it.moveToFirst()) it.getString(0)?.takeIf { name -> name.isNotBlank() } else null }
                ?: "#$contactId"
        } catch (e: Exception) {
            "#$contactId"
        }
    }

    private fun eventLabel(eventId: Long): String {
        // The same fallback as contactLabel, using READ_CALENDAR and the event title.
        if (!activity.permissionBroker.isGranted(READ_CALENDAR)) return "#$eventId"
        return try {
            activity.contentResolver.query(
                ContentUris.withAppendedId(Events.CONTENT_URI, eventId), arrayOf(Events.TITLE), null, null, null
            )?.use { if (it.moveToFirst()) it.getString(0)?.takeIf { title -> title.isNotBlank() } else null }
                ?: "#$eventId"
        } catch (e: Exception) {
            "#$eventId"
        }
    }

    // ---- result channels -----------------------------------------------------------------------

    fun emitCalendars(callbackId: String, error: String, calendars: JSONArray? = null) {
        // success is derived from the error string alone: "" means success, and any code such as
        // "not_found" means failure.
        val payload = JSONObject()
        payload.put("callbackId", callbackId)
        payload.put("success", error.isEmpty())
        payload.put("error", error)
        // The calendars key is present even on failure, as an empty array, so the script side can
        // read it without a null check.
        payload.put("calendars", calendars ?: JSONArray())
        emit("calendarsResult", payload)
    }

    /**
     * id is text on purpose: failed inserts send "", and invalid input echoes whatever the caller
     * passed.
     */
    fun emitContactWrite(callbackId: String, id: String, error: String) {
        val payload = JSONObject()
        payload.put("callbackId", callbackId)
        payload.put("success", error.isEmpty())
        payload.put("id", id)
        payload.put("error", error)
        emit("contactWriteResult", payload)
    }

    /**
     * total is the size of the whole matching list, not of this page; hasMore is worked out by the
     * caller from offset, page size and total.
     */
    fun emitContacts(
        callbackId: String,
        error: String,
        contacts: JSONArray? = null,
        total: Int = 0,
        hasMore: Boolean = false
    ) {
        val payload = JSONObject()
        payload.put("callbackId", callbackId)
        payload.put("success", error.isEmpty())
        payload.put("error", error)
        payload.put("contacts", contacts ?: JSONArray())
        payload.put("total", total)
        payload.put("hasMore", hasMore)
        emit("contactsResult", payload)
    }

    /**
     * Answers insert, update and delete of events; for inserts the id is the new event's row id,
     * and "" on failure.
     */
    fun emitEventWrite(callbackId: String, id: String, error: String) {
        val payload = JSONObject()
        payload.put("callbackId", callbackId)
        payload.put("success", error.isEmpty())
        payload.put("id", id)
        payload.put("error", error)
        emit("eventWriteResult", payload)
    }

    /**
     * There is no total here: the Instances query only detects more rows by reading one past the
     * page (see readEvents).
     */
    fun emitEvents(callbackId: String, error: String, events: JSONArray? = null, hasMore: Boolean = false) {
        val payload = JSONObject()
        payload.put("callbackId", callbackId)
        payload.put("success", error.isEmpty())
        payload.put("error", error)
        payload.put("events", events ?: JSONArray())
        payload.put("hasMore", hasMore)
        emit("eventsResult", payload)
    }

    // ---- permission helpers (all gated by foreground) -----------------------------------------

    /** Run [onGranted] once the activity is resumed and [permission] is granted. */
    internal fun askOnUi(permission: String, onError: (String) -> Any?, onGranted: () -> Any?) {
        // Permission prompts are allowed only while the activity is resumed; otherwise the request
        // fails with "background_not_allowed" and no prompt appears.
        if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            onError("background_not_allowed")
            return
        }
        val broker = activity.permissionBroker
        // A permission missing from the manifest cannot be granted at runtime, so this answers
        // "not_declared" without asking.
        if (!broker.isDeclared(permission)) {
            onError("not_declared")
            return
        }
        // The broker's outcome comes back through the callback built from permission, onError and
        // onGranted.
        broker.ensure(listOf(permission), null, PermissionCallback(permission, onError, onGranted))
    }

    private fun askThen(permission: String, onError: (String) -> Any?, onGranted: () -> Any?) {
        // The whole request, including the lifecycle check and the prompt, is handed to runOnUi
        // rather than run on the calling thread.
        runOnUi(ApiCallThunk(this, permission, onError, onGranted, 5) as () -> Unit)
    }

    /**
     * Ask for WRITE_CONTACTS, then for READ_CONTACTS when it is declared; [onReady] receives whether
     * reading contacts is allowed.
     */
    private fun askWriteThenRead(onError: (String) -> Any?, onReady: (Boolean) -> Unit) {
        // If WRITE_CONTACTS is refused, only onError runs and onReady is never called.
        askThen(WRITE_CONTACTS, onError) {
            val broker = activity.permissionBroker
            // When READ_CONTACTS is already granted, no second prompt is shown.
            if (broker.isGranted(READ_CONTACTS)) {
                onReady(true)
            } else if (!broker.isDeclared(READ_CONTACTS)) {
                // READ_CONTACTS is missing from the manifest, so no prompt can be shown; onReady
                // learns that reading is not allowed.
                onReady(false)
            } else {
                // Any result other than "granted", including a cancelled prompt or a missing
                // entry, counts as not readable.
                broker.ensure(listOf(READ_CONTACTS)) { readResults ->
                    onReady(readResults[READ_CONTACTS] == "granted")
                }
            }
        }
    }

    // ---- isolated provider helpers (run on the worker thread) ----------------------------------

    private fun onWorker(onError: () -> Any?, task: () -> Any?) {
        // Work given to a pool that has been shut down throws RejectedExecutionException; it is
        // swallowed, so neither the task nor its error answer runs.
        try {
            worker.execute(ApiEventRunnable(task, onError, 6))
        } catch (e: RejectedExecutionException) {
            // Worker already shut down.
        }
    }

    private fun readContacts(search: String, limit: Int, offset: Int, fields: Set<String>): Pair<JSONArray, Int> {
        val resolver = activity.contentResolver
        // With no search text the plain Contacts table is listed; otherwise the encoded text is
        // appended to the filter URI and the provider does the matching.
        val uri = if (search.isEmpty()) {
            ContactsContract.Contacts.CONTENT_URI
        } else {
            Uri.withAppendedPath(
                ContactsContract.Contacts.CONTENT_FILTER_URI,
                Uri.encode(search)
            )
        }
        val rows = ArrayList<ContactRow>()
        var total = 0
        // Sorting by name without case and then by _ID gives a stable order, so pages with
        // increasing offsets neither repeat nor skip contacts that share a name.
        resolver.query(
            uri,
            arrayOf(
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.DISPLAY_NAME_PRIMARY
            ),
            null,
            null,
            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + " COLLATE NOCASE ASC, " +
                ContactsContract.Contacts._ID + " ASC"
        )?.use {
            // total is the count of every matching contact, taken before paging.
            total = it.count
            // moveToPosition fails when offset is past the end, which yields an empty page. For
            // example, with 250 contacts, offset 200 and limit 100, rows 200..249 are read, 50 in
            // all.
            if (it.moveToPosition(offset)) {
                // The do-while reads the row already at offset first, then stops when the page is
                // full or the cursor runs out.
                do {
                    rows.add(ContactRow(it.getLong(0), it.getString(1) ?: "", it.getString(2) ?: ""))
                } while (rows.size < limit && it.moveToNext())
            }
        }

        val contacts = JSONArray()
        val byId = HashMap<Long, JSONObject>()
        for (row in rows) {
            // Each requested field is pre-filled with an empty value, so it is present even when
            // the contact has no data of that kind.
            val proto = JSONObject().put("id", row.id.toString()).put("lookupKey", row.lookupKey).put("name", row.name)
            if ("phones" in fields) proto.put("phones", JSONArray())
            if ("emails" in fields) proto.put("emails", JSONArray())
            if ("organization" in fields) proto.put("organization", "")
            if ("note" in fields) proto.put("note", "")
            if ("birthday" in fields) proto.put("birthday", "")
            if ("photo" in fields) proto.put("photo", "")
            // byId lets the single batched Data query below append to the right contact's object.
            byId[row.id] = proto
            contacts.put(proto)
        }
        // Phones, emails, organization, note and birthday for the whole page come from one Data
        // query instead of one query per contact.
        loadContactData(rows.map { it.id }, fields, byId)
        // Photos are read per contact here because each needs its own photo stream, and only when
        // "photo" was requested.
        if ("photo" in fields) {
            for (row in rows) {
                byId[row.id]?.put("photo", photoThumbnail(resolver, row.id))
            }
        }
        return contacts to total
    }

    /** Load the requested fields for all [ids] in one batched Data query, appending into the protos. */
    private fun loadContactData(ids: List<Long>, fields: Set<String>, byId: Map<Long, JSONObject>) {
        // An empty page needs no Data query.
        if (ids.isEmpty()) return
        val mimes = ArrayList<String>()
        if ("phones" in fields) mimes.add(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
        if ("emails" in fields) mimes.add(CommonDataKinds.Email.CONTENT_ITEM_TYPE)
        if ("organization" in fields) mimes.add(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
        if ("note" in fields) mimes.add(CommonDataKinds.Note.CONTENT_ITEM_TYPE)
        if ("birthday" in fields) mimes.add(CommonDataKinds.Event.CONTENT_ITEM_TYPE)
        // When only "photo" was requested no Data kinds are needed, so the query is skipped.
        if (mimes.isEmpty()) return

        // The args hold the ids first and then the mimetypes, the same order as the two IN lists
        // in the selection. For example, ids [5, 9] with phones only give ["5", "9", phone
        // mimetype].
        val args = ArrayList<String>()
        for (id in ids) args.add(id.toString())
        args.addAll(mimes)
        val placeholders = ids.joinToString(",", transform = ValueConverter(2) as (Long) -> CharSequence)
        val mimePlaceholders = mimes.joinToString(",", transform = ValueConverter(3) as (String) -> CharSequence)
        val selection = "${ContactsContract.Data.CONTACT_ID} IN ($placeholders) AND " +
            "${ContactsContract.Data.MIMETYPE} IN ($mimePlaceholders)"

        activity.contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1,
                ContactsContract.Data.DATA2,
                ContactsContract.Data.DATA3
            ),
            selection,
            args.toTypedArray(),
            null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Rows for contacts not on this page are skipped.
                val proto = byId[cursor.getLong(0)] ?: continue
                // For these kinds, DATA1/DATA2/DATA3 are the value, the type code and the custom
                // label; for a note or an organization only DATA1 is used.
                when (cursor.getString(1)) {
                    // Phone and email rows are appended, so a contact can have several; the
                    // optJSONArray null-safe call also tolerates a proto without the array.
                    CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> proto.optJSONArray("phones")?.put(
                        JSONObject()
                            .put("number", cursor.getString(2) ?: "")
                            .put("type", phoneTypeName(cursor.getInt(3)))
                            .put("label", cursor.getString(4) ?: "")
                    )
                    CommonDataKinds.Email.CONTENT_ITEM_TYPE -> proto.optJSONArray("emails")?.put(
                        JSONObject()
                            .put("address", cursor.getString(2) ?: "")
                            .put("type", mailTypeName(cursor.getInt(3)))
                            .put("label", cursor.getString(4) ?: "")
                    )
                    CommonDataKinds.Organization.CONTENT_ITEM_TYPE -> {
                        // Only the first non-empty organization is kept. The query has no sort
                        // order, so which row wins when there are several is not defined.
                        if (proto.optString("organization").isEmpty()) {
                            proto.put("organization", cursor.getString(2) ?: "")
                        }
                    }
                    CommonDataKinds.Note.CONTENT_ITEM_TYPE -> {
                        if (proto.optString("note").isEmpty()) proto.put("note", cursor.getString(2) ?: "")
                    }
                    CommonDataKinds.Event.CONTENT_ITEM_TYPE -> {
                        // Only Event rows of the birthday type fill "birthday"; anniversaries and
                        // other dates are skipped.
                        if (cursor.getInt(3) == CommonDataKinds.Event.TYPE_BIRTHDAY &&
                            proto.optString("birthday").isEmpty()
                        ) {
                            proto.put("birthday", cursor.getString(2) ?: "")
                        }
                    }
                }
            }
        }
    }

    /**
     * One page row from the Contacts query; a null lookup key or name becomes "".
     */
    class ContactRow(val id: Long, val lookupKey: String, val name: String)

    /** The contact's photo as a small base64-JPEG thumbnail, or "" when it has no/oversized photo. */
    private fun photoThumbnail(resolver: ContentResolver, contactId: Long): String {
        /**
         * The photo is read through the aggregate contact URI, so the provider picks which photo
         * to return.
         */
        val uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)
        /**
         * A contact without a photo gives a null stream and an empty string.
         */
        val stream = ContactsContract.Contacts.openContactPhotoInputStream(resolver, uri) ?: return ""
        /**
         * A read or decode failure also gives "", so one bad photo does not fail the whole page.
         */
        return try {
            val bytes = stream.use { it.readBytes() }
            encodeThumbnail(bytes)
        } catch (e: Exception) {
            ""
        }
    }

    private fun encodeThumbnail(bytes: ByteArray): String {
        // Sources above 4 MiB are skipped before any decoding, which bounds memory use per
        // contact.
        if (bytes.isEmpty() || bytes.size > PHOTO_MAX_SOURCE_BYTES) return ""
        // A bounds-only decode reads the width and height without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Bytes that are not a decodable image leave the bounds at zero or below and give "".
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return ""
        // Doubles the sample size while both dimensions stay at least PHOTO_MAX_PX after dividing.
        // For example, 1000x800 stops at sample 8 (about 125x100), since sample 16 would give 62
        // wide.
        var sample = 1
        while (true) {
            val next = sample * 2
            if (bounds.outWidth / next < PHOTO_MAX_PX || bounds.outHeight / next < PHOTO_MAX_PX) break
            sample = next
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return ""
        // For example, 125x100 gives scale 96/125 = 0.768, so the image becomes 96x76. A decoded
        // image already within 96 px gets scale >= 1 and is not enlarged.
        val scale = PHOTO_MAX_PX.toFloat() / max(bitmap.width, bitmap.height)
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt().coerceAtLeast(1),
                (bitmap.height * scale).toInt().coerceAtLeast(1),
                true
            )
        }
        val out = ByteArrayOutputStream()
        // JPEG at quality 85, and NO_WRAP keeps the base64 on one line with no newline characters.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Maps a new raw contact to its aggregate contact id; a missing row throws, and saveContact
     * catches that and reports an empty id.
     */
    private fun contactIdOf(rawContactId: Long): Long =
        activity.contentResolver.query(
            RawContacts.CONTENT_URI,
            arrayOf(RawContacts.CONTACT_ID),
            RawContacts._ID + "=?",
            arrayOf(rawContactId.toString()),
            null
        )?.use { if (it.moveToFirst()) it.getLong(0) else null } ?: error("raw contact without contact")

    private fun readCalendars(): JSONArray {
        val array = JSONArray()
        // IS_PRIMARY is only available from API 28.
        val supportsPrimary = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        // The projection is built so IS_PRIMARY, when present, is column 5.
        val projection = ArrayList<String>()
        projection.add(CalendarContract.Calendars._ID)
        projection.add(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
        projection.add(CalendarContract.Calendars.ACCOUNT_NAME)
        projection.add(CalendarContract.Calendars.CALENDAR_COLOR)
        projection.add(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL)
        if (supportsPrimary) projection.add(CalendarContract.Calendars.IS_PRIMARY)

        activity.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            projection.toTypedArray(),
            null,
            null,
            null
        )?.use {
            while (it.moveToNext()) {
                array.put(
                    JSONObject()
                        .put("id", it.getLong(0).toString())
                        .put("name", it.getString(1) ?: "")
                        .put("account", it.getString(2) ?: "")
                        .put("color", if (it.isNull(3)) "" else colorHex(it.getInt(3)))
                        .put("writable", it.getInt(4) >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)
                        .put("primary", supportsPrimary && it.getInt(5) == 1)
                )
            }
        }
        return array
    }

    /**
     * Masking drops the alpha byte, and %06X zero-pads. For example, 0xFF3366CC gives "#3366CC",
     * and 0x000000FF gives "#0000FF".
     */
    private fun colorHex(color: Int): String = String.format(Locale.ROOT, "#%06X", color and 0xffffff)

    /**
     * Null means no calendar has that id; otherwise it is the raw access level used for the
     * contributor check.
     */
    private fun calendarAccess(calendarId: Long): Int? =
        activity.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL),
            CalendarContract.Calendars._ID + "=?",
            arrayOf(calendarId.toString()),
            null
        )?.use { if (it.moveToFirst()) it.getInt(0) else null }

    /**
     * A null cursor counts as "does not exist", the same as an empty one.
     */
    private fun eventExists(eventId: Long): Boolean =
        activity.contentResolver.query(
            ContentUris.withAppendedId(Events.CONTENT_URI, eventId),
            arrayOf(Events._ID), null, null, null
        )?.use { it.moveToFirst() } ?: false

    private fun readEvents(from: Long, to: Long, calendarId: Long?, limit: Int, offset: Int): Pair<JSONArray, Boolean> {
        // Putting from/to in the Instances URI makes the provider expand recurring events, so each
        // row is one occurrence and the same event id can appear on several rows.
        val uri = Uri.withAppendedPath(CalendarContract.Instances.CONTENT_URI, "$from/$to")
        val array = JSONArray()
        var hasMore = false
        activity.contentResolver.query(
            uri,
            arrayOf(
                CalendarContract.Instances.EVENT_ID,
                CalendarContract.Instances.CALENDAR_ID,
                CalendarContract.Instances.TITLE,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.ALL_DAY,
                CalendarContract.Instances.EVENT_LOCATION,
                CalendarContract.Instances.DESCRIPTION,
                CalendarContract.Instances.RRULE
            ),
            if (calendarId == null) null else CalendarContract.Instances.CALENDAR_ID + "=?",
            if (calendarId == null) null else arrayOf(calendarId.toString()),
            CalendarContract.Instances.BEGIN + " ASC, " + CalendarContract.Instances.EVENT_ID + " ASC"
        )?.use {
            // An offset past the last occurrence gives an empty page with hasMore false.
            if (it.moveToPosition(offset)) {
                do {
                    // The check comes before put, so hasMore is set only when a row exists beyond
                    // a full page. For example, limit 2 with 3 rows left sets hasMore on the third
                    // row; with exactly 2 left the loop ends on moveToNext and hasMore stays
                    // false.
                    if (array.length() == limit) { hasMore = true; break }
                    array.put(
                        JSONObject()
                            .put("id", it.getLong(0).toString())
                            .put("calendarId", it.getLong(1).toString())
                            .put("title", it.getString(2) ?: "")
                            .put("start", it.getLong(3))
                            .put("end", it.getLong(4))
                            .put("allDay", it.getInt(5) == 1)
                            .put("location", it.getString(6) ?: "")
                            .put("description", it.getString(7) ?: "")
                            .put("recurring", !it.getString(8).isNullOrEmpty())
                    )
                } while (it.moveToNext())
            }
        }
        return array to hasMore
    }

    /**
     * Only the fields that were given are written, so the same values serve an insert and a
     * partial update that leaves other columns alone.
     */
    private fun eventValues(spec: EventSpec): ContentValues {
        val values = ContentValues()
        spec.calendarId?.let { values.put(Events.CALENDAR_ID, it) }
        spec.title?.let { values.put(Events.TITLE, it) }
        spec.location?.let { values.put(Events.EVENT_LOCATION, it) }
        spec.description?.let { values.put(Events.DESCRIPTION, it) }
        val start = spec.start
        val end = spec.end
        // The times are written only as a pair; updateEvent's validation rejects a single one.
        if (start != null && end != null) {
            if (spec.allDay) {
                // All-day events span whole UTC days; DTEND is exclusive.
                val dayStart = Math.floorDiv(start, DAY_MS) * DAY_MS
                var dayEnd = Math.floorDiv(end + DAY_MS - 1, DAY_MS) * DAY_MS
                // validTimes lets all-day events have end <= start. For example, start = end =
                // 86_400_000 would round to an empty day, so the end is pushed to one day later.
                if (dayEnd <= dayStart) dayEnd = dayStart + DAY_MS
                values.put(Events.DTSTART, dayStart)
                values.put(Events.DTEND, dayEnd)
                values.put(Events.ALL_DAY, 1)
                values.put(Events.EVENT_TIMEZONE, "UTC")
            } else {
                values.put(Events.DTSTART, start)
                values.put(Events.DTEND, end)
                values.put(Events.ALL_DAY, 0)
                // A timed event without a given zone takes the device's default zone id.
                values.put(Events.EVENT_TIMEZONE, spec.timezone ?: TimeZone.getDefault().id)
            }
        }
        return values
    }

    /**
     * Each reminder is an alert set this many minutes before the event; the minutes were bounded
     * to 0..40320 by parseEvent.
     */
    private fun reminderValues(minutes: Int): ContentValues {
        val values = ContentValues()
        values.put(Reminders.MINUTES, minutes)
        values.put(Reminders.METHOD, Reminders.METHOD_ALERT)
        return values
    }

    /**
     * A null rawContactId means the raw contact is inserted by op 0 of the same batch
     * (saveContact); a number means an existing raw contact (runUpdateContact).
     */
    private fun contactDataOps(ops: ArrayList<ContentProviderOperation>, rawContactId: Long?, spec: ContactSpec) {
        val name = spec.name
        // An empty name adds no row. In an update, replacedMimes still deletes the old name rows,
        // so "" clears the name.
        if (!name.isNullOrEmpty()) {
            val values = ContentValues()
            values.put(CommonDataKinds.StructuredName.DISPLAY_NAME, name)
            ops.add(dataOp(rawContactId, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, values))
        }
        // Each phone becomes its own Data row; a given empty list adds none, which clears all
        // phones on update.
        spec.phones?.forEach { phone ->
            val values = ContentValues()
            values.put(CommonDataKinds.Phone.NUMBER, phone.number)
            values.put(CommonDataKinds.Phone.TYPE, phone.type)
            values.put(CommonDataKinds.Phone.LABEL, phone.label)
            ops.add(dataOp(rawContactId, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, values))
        }
        spec.emails?.forEach { email ->
            val values = ContentValues()
            values.put(CommonDataKinds.Email.ADDRESS, email.address)
            values.put(CommonDataKinds.Email.TYPE, email.type)
            values.put(CommonDataKinds.Email.LABEL, email.label)
            ops.add(dataOp(rawContactId, CommonDataKinds.Email.CONTENT_ITEM_TYPE, values))
        }
        val organization = spec.organization
        if (!organization.isNullOrEmpty()) {
            val values = ContentValues()
            values.put(CommonDataKinds.Organization.COMPANY, organization)
            ops.add(dataOp(rawContactId, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, values))
        }
        val note = spec.note
        if (!note.isNullOrEmpty()) {
            val values = ContentValues()
            values.put(CommonDataKinds.Note.NOTE, note)
            ops.add(dataOp(rawContactId, CommonDataKinds.Note.CONTENT_ITEM_TYPE, values))
        }
    }

    /**
     * The back reference to index 0 works only while the raw contact insert is the batch's first
     * op, as saveContact builds it.
     */
    private fun dataOp(rawContactId: Long?, mime: String, values: ContentValues): ContentProviderOperation {
        val builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
        if (rawContactId == null) {
            builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
        } else {
            builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
        }
        return builder.withValue(ContactsContract.Data.MIMETYPE, mime).withValues(values).build()
    }

    /**
     * A field that is non-null, even as "" or an empty list, has all its existing rows deleted
     * before the new ones are inserted; null fields are left alone.
     */
    private fun replacedMimes(spec: ContactSpec): List<String> {
        val mimes = ArrayList<String>()
        if (spec.name != null) mimes.add(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
        if (spec.phones != null) mimes.add(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
        if (spec.emails != null) mimes.add(CommonDataKinds.Email.CONTENT_ITEM_TYPE)
        if (spec.organization != null) mimes.add(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
        if (spec.note != null) mimes.add(CommonDataKinds.Note.CONTENT_ITEM_TYPE)
        return mimes
    }

    /**
     * Updates go to the lowest-numbered raw contact that is not marked deleted; the other raw
     * contacts joined into the same contact are not changed.
     */
    private fun firstRawContactId(contactId: Long): Long? =
        activity.contentResolver.query(
            RawContacts.CONTENT_URI,
            arrayOf(RawContacts._ID),
            RawContacts.CONTACT_ID + "=? AND deleted=0",
            arrayOf(contactId.toString()),
            RawContacts._ID + " ASC"
        )?.use { if (it.moveToFirst()) it.getLong(0) else null }

    // ---- value objects and parsing -------------------------------------------------------------

    class ContactSpec {
        /**
         * Null means "not given"; a given but empty value is kept as "" or an empty list, and that
         * difference drives replacedMimes.
         */
        var name: String? = null
        var phones: ArrayList<PhoneSpec>? = null
        var emails: ArrayList<MailSpec>? = null
        var organization: String? = null
        var note: String? = null
        /**
         * True when no known key was given, which both insert and update reject as
         * invalid_argument.
         */
        fun isEmpty() = name == null && phones == null && emails == null && organization == null && note == null
    }

    /**
     * type is the provider's integer code, produced by phoneTypeCode.
     */
    class PhoneSpec(val number: String, val type: Int, val label: String)
    class MailSpec(val address: String, val type: Int, val label: String)

    /**
     * Null fields mean "not given", for partial updates; allDay defaults to false when missing,
     * and reminders are minutes before the start.
     */
    class EventSpec {
        var calendarId: Long? = null
        var title: String? = null
        var start: Long? = null
        var end: Long? = null
        var allDay = false
        var location: String? = null
        var description: String? = null
        var timezone: String? = null
        var reminders: ArrayList<Int>? = null
    }

    /** Every provided key must be a present (non-null) JSON value so it parses to a non-null type. */
    private fun hasKey(json: JSONObject, key: String): Boolean = json.has(key) && !json.isNull(key)

    /**
     * A blank or null string gives an empty object, so optional keys take their defaults.
     * Malformed JSON, or a top-level array, throws and gives null.
     */
    private fun parse(options: String?): JSONObject? = try {
        if (options.isNullOrBlank()) JSONObject() else JSONObject(options)
    } catch (e: Exception) {
        null
    }

    private fun parseFields(json: JSONObject?): Set<String>? {
        if (json == null) return null
        // A missing or null "fields" key selects the defaults: phones and emails.
        if (!hasKey(json, "fields")) return DEFAULT_FIELDS
        // A "fields" value that is not an array makes the whole request invalid.
        val array = json.optJSONArray("fields") ?: return null
        val fields = HashSet<String>()
        for (i in 0 until array.length()) {
            val name = array.optString(i)
            // One unknown name rejects the request rather than being ignored. Duplicates collapse
            // in the set, and an empty array returns only id, lookup key and name.
            if (name !in KNOWN_FIELDS) return null
            fields.add(name)
        }
        return fields
    }

    private fun parseContact(options: String?): ContactSpec? {
        val json = parse(options) ?: return null
        val spec = ContactSpec()
        // The name is trimmed; longer than MAX_NAME (500) after trimming, the whole spec is
        // rejected rather than truncated.
        if (hasKey(json, "name")) spec.name = json.optString("name").trim().takeIf { it.length <= MAX_NAME } ?: return null
        // A "phones" value that is not an array, or any bad entry, rejects the whole contact.
        if (hasKey(json, "phones")) spec.phones = parsePhones(json.optJSONArray("phones")) ?: return null
        if (hasKey(json, "emails")) spec.emails = parseMails(json.optJSONArray("emails")) ?: return null
        if (hasKey(json, "organization")) {
            spec.organization = json.optString("organization").trim().takeIf { it.length <= MAX_NAME } ?: return null
        }
        if (hasKey(json, "note")) {
            // Unlike name and organization, the note keeps its whitespace; only its length is
            // bounded, to MAX_TEXT (10,000).
            spec.note = json.optString("note").takeIf { it.length <= MAX_TEXT } ?: return null
        }
        return spec
    }

    private fun parsePhones(array: JSONArray?): ArrayList<PhoneSpec>? {
        // More than MAX_ITEMS (20) entries rejects the list.
        if (array == null || array.length() > MAX_ITEMS) return null
        val phones = ArrayList<PhoneSpec>()
        for (i in 0 until array.length()) {
            val entry = array.opt(i)
            val phone = when (entry) {
                is JSONObject -> PhoneSpec(
                    entry.optString("number").trim(),
                    phoneTypeCode(entry.optString("type", "other")) ?: return null,
                    entry.optString("label").trim()
                )
                is String -> PhoneSpec(entry.trim(), ContactsContract.CommonDataKinds.Phone.TYPE_OTHER, "")
                else -> return null
            }
            // The number must be non-empty and at most 64 characters after trimming, and the label
            // at most MAX_NAME.
            if (phone.number.isEmpty() || phone.number.length > 64 || phone.label.length > MAX_NAME) return null
            phones.add(phone)
        }
        return phones
    }

    private fun parseMails(array: JSONArray?): ArrayList<MailSpec>? {
        if (array == null || array.length() > MAX_ITEMS) return null
        val mails = ArrayList<MailSpec>()
        for (i in 0 until array.length()) {
            val entry = array.opt(i)
            val mail = when (entry) {
                is JSONObject -> MailSpec(
                    entry.optString("address").trim(),
                    mailTypeCode(entry.optString("type", "other")) ?: return null,
                    entry.optString("label").trim()
                )
                is String -> MailSpec(entry.trim(), ContactsContract.CommonDataKinds.Email.TYPE_OTHER, "")
                else -> return null
            }
            // The address must be non-empty and at most 320 characters after trimming; the address
            // format itself is not checked.
            if (mail.address.isEmpty() || mail.address.length > 320 || mail.label.length > MAX_NAME) return null
            mails.add(mail)
        }
        return mails
    }

    private fun phoneTypeCode(type: String): Int? =
        when (type.trim().lowercase(Locale.ROOT)) {
            "custom" -> CommonDataKinds.Phone.TYPE_CUSTOM
            "mobile" -> CommonDataKinds.Phone.TYPE_MOBILE
            "home" -> CommonDataKinds.Phone.TYPE_HOME
            "work" -> CommonDataKinds.Phone.TYPE_WORK
            "other" -> CommonDataKinds.Phone.TYPE_OTHER
            "pager" -> CommonDataKinds.Phone.TYPE_PAGER
            "fax_home" -> CommonDataKinds.Phone.TYPE_FAX_HOME
            "fax_work" -> CommonDataKinds.Phone.TYPE_FAX_WORK
            else -> null
        }

    private fun phoneTypeName(type: Int): String =
        when (type) {
            CommonDataKinds.Phone.TYPE_HOME -> "home"
            CommonDataKinds.Phone.TYPE_MOBILE -> "mobile"
            CommonDataKinds.Phone.TYPE_WORK -> "work"
            CommonDataKinds.Phone.TYPE_FAX_WORK -> "fax_work"
            CommonDataKinds.Phone.TYPE_FAX_HOME -> "fax_home"
            CommonDataKinds.Phone.TYPE_PAGER -> "pager"
            CommonDataKinds.Phone.TYPE_OTHER -> "other"
            else -> "custom"
        }

    private fun mailTypeCode(type: String): Int? =
        when (type.trim().lowercase(Locale.ROOT)) {
            "custom" -> CommonDataKinds.Email.TYPE_CUSTOM
            "mobile" -> CommonDataKinds.Email.TYPE_MOBILE
            "home" -> CommonDataKinds.Email.TYPE_HOME
            "work" -> CommonDataKinds.Email.TYPE_WORK
            "other" -> CommonDataKinds.Email.TYPE_OTHER
            else -> null
        }

    private fun mailTypeName(type: Int): String =
        when (type) {
            CommonDataKinds.Email.TYPE_HOME -> "home"
            CommonDataKinds.Email.TYPE_WORK -> "work"
            CommonDataKinds.Email.TYPE_OTHER -> "other"
            CommonDataKinds.Email.TYPE_MOBILE -> "mobile"
            else -> "custom"
        }

    private fun parseEvent(options: String?): EventSpec? {
        val json = parse(options) ?: return null
        val spec = EventSpec()
        if (hasKey(json, "calendarId")) {
            // Accepts a number or a numeric string; anything else rejects the event.
            spec.calendarId = json.optString("calendarId").trim().toLongOrNull() ?: return null
        }
        if (hasKey(json, "title")) spec.title = json.optString("title").takeIf { it.length <= MAX_NAME } ?: return null
        // A non-numeric value falls back to -1 and is rejected, as is any negative time.
        if (hasKey(json, "start")) spec.start = json.optLong("start", -1L).takeIf { it >= 0 } ?: return null
        if (hasKey(json, "end")) spec.end = json.optLong("end", -1L).takeIf { it >= 0 } ?: return null
        // A missing or non-boolean allDay is false.
        spec.allDay = json.optBoolean("allDay", false)
        if (hasKey(json, "location")) spec.location = json.optString("location").takeIf { it.length <= MAX_NAME } ?: return null
        if (hasKey(json, "description")) {
            spec.description = json.optString("description").takeIf { it.length <= MAX_TEXT } ?: return null
        }
        if (hasKey(json, "timezone")) {
            val zone = json.optString("timezone").trim()
            // The id must match one of the runtime's zone ids exactly after trimming; this scans
            // the whole id list on each call.
            if (zone !in TimeZone.getAvailableIDs()) return null
            spec.timezone = zone
        }
        if (hasKey(json, "reminders")) {
            // A "reminders" value that is not an array rejects the event; a given empty array
            // clears reminders on update.
            val array = json.optJSONArray("reminders") ?: return null
            if (array.length() > MAX_REMINDERS) return null
            val minutes = ArrayList<Int>()
            for (i in 0 until array.length()) {
                // A non-numeric entry falls back to -1 and is rejected; the upper bound is four
                // weeks in minutes, which fits easily in an Int.
                val m = array.optLong(i, -1L)
                if (m < 0 || m > MAX_REMINDER_MINUTES) return null
                minutes.add(m.toInt())
            }
            spec.reminders = minutes
        }
        return spec
    }

    private fun validTimes(spec: EventSpec): Boolean {
        val start = spec.start
        val end = spec.end
        // A missing time is not an error here; insertEvent and updateEvent decide whether both are
        // required.
        if (start == null || end == null) return true
        if (start < 0 || end < 0 || start > MAX_EPOCH_MS || end > MAX_EPOCH_MS) return false
        // All-day events may have end <= start, because eventValues widens them to at least one
        // whole day.
        return spec.allDay || end > start
    }

    fun onDestroy() {
        // Dismiss any open confirmation dialog before stopping the worker.
        try {
            // Dismissing can throw once the window is gone; that is ignored so shutdown still
            // happens.
            confirmDialog?.dismiss()
        } catch (e: Exception) {
            // Window already gone.
        }
        // The state is reset so a late decision callback finds no open dialog.
        confirmDialog = null
        confirmOpen = false
        // shutdownNow interrupts running tasks and drops queued ones; later onWorker calls are
        // rejected and answer nothing.
        worker.shutdownNow()
    }

    companion object {
        /**
         * Aliases of the platform permission names, used for the broker and the manifest checks.
         */
        const val READ_CONTACTS = Manifest.permission.READ_CONTACTS
        const val WRITE_CONTACTS = Manifest.permission.WRITE_CONTACTS
        const val READ_CALENDAR = Manifest.permission.READ_CALENDAR
        const val WRITE_CALENDAR = Manifest.permission.WRITE_CALENDAR

        private const val TAG = "AndroidAPI"

        // Explicit field selection; phones+emails+identity by default (photo is opt-in - it is the
        // one field that reads image bytes per contact).
        private val KNOWN_FIELDS = setOf("phones", "emails", "organization", "note", "birthday", "photo")
        /**
         * Used when the request has no "fields" key.
         */
        private val DEFAULT_FIELDS = setOf("phones", "emails")
        /**
         * Largest thumbnail side in pixels, used both for the sample-size loop and for the final
         * scale.
         */
        private const val PHOTO_MAX_PX = 96
        /**
         * Photos larger than 4 MiB are not decoded at all.
         */
        private const val PHOTO_MAX_SOURCE_BYTES = 4 * 1024 * 1024

        private const val MAX_ITEMS = 20
        private const val MAX_NAME = 500
        private const val MAX_TEXT = 10_000
        private const val MAX_SEARCH = 200
        private const val DEFAULT_PAGE = 100
        /**
         * Upper bound of a page for both contact and event queries.
         */
        const val MAX_PAGE = 500
        /**
         * The longest allowed instance window in queryEvents, 366 days in milliseconds.
         */
        private const val MAX_RANGE_MS = 366L * 86_400_000L
        private const val DAY_MS = 86_400_000L
        private const val MAX_EPOCH_MS = 4_102_444_800_000L // 2100-01-01
        private const val MAX_REMINDERS = 5
        private const val MAX_REMINDER_MINUTES = 28 * 24 * 60L // four weeks

        // ---- targets of the compiled-lambda dispatchers (ContactsTask, ContactsCalendarTask, ...) --

        /** READ_CONTACTS granted for [queryContacts]. */
        @JvmStatic
        fun queryContactsGranted(apis: ContactsCalendarApis, callbackId: String, limit: Int, offset: Int, fields: Set<String>, search: String): Any = with(apis) {
            // The grant arrives on the UI thread; the query itself is handed to the worker.
            onWorker(ContactsTask(this, callbackId, 0), ContactQueryTask(this, search, limit, offset, fields, callbackId))
        }

        /** Worker part of [queryContacts]. */
        @JvmStatic
        fun queryContactsOnWorker(apis: ContactsCalendarApis, search: String, limit: Int, offset: Int, fields: Set<String>, callbackId: String): Any = with(apis) {
            val (contacts, total) = readContacts(search, limit, offset, fields)
            // hasMore compares the end of this page with the total. For example, offset 100 with
            // 100 returned and total 250 gives true, and offset 200 with 50 returned gives false.
            emitContacts(callbackId, "", contacts, total, offset + contacts.length() < total)
        }

        /** WRITE_CONTACTS granted for [insertContact]; [canRead] tells whether READ_CONTACTS is too. */
        @JvmStatic
        fun onContactAccessResult(apis: ContactsCalendarApis, spec: ContactSpec, canRead: Boolean, callbackId: String): Any = with(apis) {
            // Both the save and its error answer go to the worker, carrying whether READ_CONTACTS
            // was granted.
            onWorker(ContactsTask(this, callbackId, 1), ContactsNfcTask(this, spec, canRead, callbackId))
        }

        /** Worker part of [insertContact]. */
        @JvmStatic
        fun saveContact(apis: ContactsCalendarApis, spec: ContactSpec, canRead: Boolean, callbackId: String): Any = with(apis) {
            val ops = ArrayList<ContentProviderOperation>()
            // The raw contact has a null account type and name, so it is a device-local contact
            // and not tied to a synced account.
            ops.add(
                ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_TYPE, null)
                    .withValue(RawContacts.ACCOUNT_NAME, null)
                    .build()
            )
            // The data rows back-reference op 0, so they must follow the raw contact insert in
            // this list.
            contactDataOps(ops, null, spec)
            val results = activity.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
            // Result 0 belongs to the raw contact insert; this is a raw contact id, which must
            // still be mapped to the contact id.
            val rawId = ContentUris.parseId(requireNotNull(results[0].uri))
            // Without READ_CONTACTS, or when the lookup fails, the id is reported empty.
            val id = if (canRead) {
                // The lookup is a query that needs READ_CONTACTS; a failure is only logged,
                // because the contact was already saved.
                try {
                    contactIdOf(rawId).toString()
                } catch (e: Exception) {
                    Log.w(TAG, "contact id lookup failed", e)
                    ""
                }
            } else {
                ""
            }
            emitContactWrite(callbackId, id, "")
        }

        /** Worker part of [updateContact]; [contactId] was parsed before the prompt. */
        @JvmStatic
        fun runUpdateContact(apis: ContactsCalendarApis, contactId: Long?, callbackId: String, spec: ContactSpec) = with(apis) {
            // contactId was checked before the prompt; a null here would throw and be answered by
            // the worker's error path.
            requireNotNull(contactId)
            // An update replaces only the fields given; omitted fields are untouched.
            val rawId = firstRawContactId(contactId)
            // No live raw contact means the contact does not exist (or is being deleted), so
            // nothing is written.
            if (rawId == null) {
                emitContactWrite(callbackId, contactId.toString(), "not_found")
            } else {
                val ops = ArrayList<ContentProviderOperation>()
                // The deletes come before the inserts in the same batch, so the new rows are not
                // removed. For example, phones [a, b] deletes every phone row, then inserts a and
                // b.
                for (mime in replacedMimes(spec)) {
                    ops.add(
                        ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                            .withSelection(
                                ContactsContract.Data.RAW_CONTACT_ID + "=? AND " +
                                    ContactsContract.Data.MIMETYPE + "=?",
                                arrayOf(rawId.toString(), mime)
                            )
                            .build()
                    )
                }
                contactDataOps(ops, rawId, spec)
                // The batch may hold only deletes when the given fields were all empty, which
                // clears them.
                activity.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
                emitContactWrite(callbackId, contactId.toString(), "")
            }
        }

        /** WRITE_CONTACTS granted for [deleteContact]. */
        @JvmStatic
        fun deleteContactGranted(apis: ContactsCalendarApis, contactId: Long, callbackId: String): Any = with(apis) {
            // The label lookup is a provider query, so it runs on the worker before the dialog.
            onWorker(ContactsCalendarTask(this, contactId, callbackId, 2), ContactsCalendarTask(this, contactId, callbackId, 3))
        }

        /** Worker part of [deleteContact]: the label, then the confirmation on the UI thread. */
        @JvmStatic
        fun deleteContactOnWorker(apis: ContactsCalendarApis, contactId: Long, callbackId: String): Any = with(apis) {
            // contactLabel falls back to "#id" rather than throwing, so the confirmation still
            // appears.
            val label = contactLabel(contactId)
            // The dialog must be created on the UI thread, so the flow hops back through runOnUi.
            runOnUi { confirmThenDeleteContact(callbackId, contactId, label) }
        }

        /** Confirmed contact delete, on the worker. */
        @JvmStatic
        fun runDeleteContact(apis: ContactsCalendarApis, contactId: Long, callbackId: String): Any = with(apis) {
            val deleted = activity.contentResolver.delete(
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), null, null
            )
            // A zero count, for example when the contact vanished while the dialog was open, is
            // reported as "not_found".
            emitContactWrite(callbackId, contactId.toString(), if (deleted > 0) "" else "not_found")
        }

        /** READ_CALENDAR granted for [listCalendars]. */
        @JvmStatic
        fun listCalendarsGranted(apis: ContactsCalendarApis, callbackId: String): Any = with(apis) {
            onWorker(ContactsTask(this, callbackId, 3), ContactsTask(this, callbackId, 4))
        }

        /** Worker part of [listCalendars]. */
        @JvmStatic
        fun listCalendarsOnWorker(apis: ContactsCalendarApis, callbackId: String): Any = with(apis) {
            // readCalendars runs here on the worker; a query exception goes to the error task
            // given to onWorker.
            emitCalendars(callbackId, "", readCalendars())
        }

        /** READ_CALENDAR granted for [queryEvents]. */
        @JvmStatic
        fun queryEventsGranted(apis: ContactsCalendarApis, from: Long, to: Long, calendarId: Long?, limit: Int, offset: Int, callbackId: String): Any = with(apis) {
            // The validated window, filter and paging values are passed through unchanged to the
            // worker task.
            onWorker(ContactsTask(this, callbackId, 5), EventQueryTask(this, from, to, calendarId, limit, offset, callbackId))
        }

        /** Worker part of [queryEvents]. */
        @JvmStatic
        fun queryEventsOnWorker(apis: ContactsCalendarApis, from: Long, to: Long, calendarId: Long?, limit: Int, offset: Int, callbackId: String): Any = with(apis) {
            // hasMore comes from reading one row past the page, since the Instances query reports
            // no total.
            val (events, hasMore) = readEvents(from, to, calendarId, limit, offset)
            emitEvents(callbackId, "", events, hasMore)
        }

        /** WRITE_CALENDAR granted for [insertEvent]. */
        @JvmStatic
        fun insertEventGranted(apis: ContactsCalendarApis, spec: EventSpec, callbackId: String): Any = with(apis) {
            onWorker(ContactsTask(this, callbackId, 6), CalendarEventTask(this, spec, callbackId))
        }

        /** Worker part of [insertEvent]. */
        @JvmStatic
        fun insertEventOnWorker(apis: ContactsCalendarApis, spec: EventSpec, callbackId: String): Any = with(apis) {
            // Refuse calendars that cannot be written to.
            val access = calendarAccess(spec.calendarId ?: -1L)
            // calendarId was required non-null before the prompt, so the -1 fallback only
            // satisfies the type. A null level means no such calendar.
            if (access == null) {
                emitEventWrite(callbackId, "", "not_found")
            } else if (access < CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) {
                emitEventWrite(callbackId, "", "write_failed")
            } else {
                val ops = ArrayList<ContentProviderOperation>()
                ops.add(
                    ContentProviderOperation.newInsert(Events.CONTENT_URI)
                        .withValues(eventValues(spec))
                        .build()
                )
                // The first op yields the new event's uri; attach its reminders to it.
                val reminders = spec.reminders
                // Each reminder back-references op 0, so the reminders attach to the event created
                // in this same batch.
                if (reminders != null) {
                    for (minutes in reminders) {
                        ops.add(
                            ContentProviderOperation.newInsert(Reminders.CONTENT_URI)
                                .withValueBackReference(Reminders.EVENT_ID, 0)
                                .withValues(reminderValues(minutes))
                                .build()
                        )
                    }
                }
                val results = activity.contentResolver.applyBatch(CalendarContract.AUTHORITY, ops)
                // Result 0 belongs to the event insert, and its URI ends with the new event id
                // that is reported.
                emitEventWrite(callbackId, ContentUris.parseId(requireNotNull(results[0].uri)).toString(), "")
            }
        }

        /** WRITE_CALENDAR granted for [updateEvent]. */
        @JvmStatic
        fun updateEventGranted(apis: ContactsCalendarApis, eventId: Long, callbackId: String, spec: EventSpec): Any = with(apis) {
            onWorker(ContactsCalendarTask(this, eventId, callbackId, 4), EventUpdateTask(this, eventId, callbackId, spec))
        }

        /** Worker part of [updateEvent]. */
        @JvmStatic
        fun updateEvent(apis: ContactsCalendarApis, eventId: Long, callbackId: String, spec: EventSpec): Any = with(apis) {
            // The existence check comes first because an update of a missing id would change
            // nothing yet still look like success.
            if (!eventExists(eventId)) {
                emitEventWrite(callbackId, eventId.toString(), "not_found")
            } else {
                val ops = ArrayList<ContentProviderOperation>()
                val values = eventValues(spec)
                // values can be empty when only reminders were given, and then no update op is
                // added.
                if (values.size() > 0) {
                    ops.add(
                        ContentProviderOperation.newUpdate(
                            ContentUris.withAppendedId(Events.CONTENT_URI, eventId)
                        ).withValues(values).build()
                    )
                }
                // Reminders are replaced wholesale - but only when the caller gave the list;
                // omitting it leaves the existing reminders untouched.
                val reminders = spec.reminders
                // A given list, even an empty one, deletes all of the event's reminders and
                // inserts the new ones; the EVENT_ID is set directly because the event already
                // exists.
                if (reminders != null) {
                    ops.add(
                        ContentProviderOperation.newDelete(Reminders.CONTENT_URI)
                            .withSelection(Reminders.EVENT_ID + "=?", arrayOf(eventId.toString()))
                            .build()
                    )
                    for (minutes in reminders) {
                        val rv = reminderValues(minutes)
                        rv.put(Reminders.EVENT_ID, eventId)
                        ops.add(ContentProviderOperation.newInsert(Reminders.CONTENT_URI).withValues(rv).build())
                    }
                }
                // A request that changes nothing skips the batch but still answers success for the
                // existing event.
                if (ops.isNotEmpty()) {
                    activity.contentResolver.applyBatch(CalendarContract.AUTHORITY, ops)
                }
                emitEventWrite(callbackId, eventId.toString(), "")
            }
        }

        /** WRITE_CALENDAR granted for [deleteEvent]. */
        @JvmStatic
        fun deleteEventGranted(apis: ContactsCalendarApis, eventId: Long, callbackId: String): Any = with(apis) {
            // As with contacts, the title lookup runs on the worker before the dialog.
            onWorker(ContactsCalendarTask(this, eventId, callbackId, 6), ContactsCalendarTask(this, eventId, callbackId, 7))
        }

        /** Worker part of [deleteEvent]: the label, then the confirmation on the UI thread. */
        @JvmStatic
        fun deleteEventOnWorker(apis: ContactsCalendarApis, eventId: Long, callbackId: String): Any = with(apis) {
            // eventLabel falls back to "#id", so a missing event still gets a confirmation and
            // then answers "not_found" from the delete count.
            val label = eventLabel(eventId)
            runOnUi { confirmThenDeleteEvent(callbackId, eventId, label) }
        }

        /** Confirmed event delete, on the worker. */
        @JvmStatic
        fun runDeleteEvent(apis: ContactsCalendarApis, eventId: Long, callbackId: String): Any = with(apis) {
            // Deletes the event row by id; a zero count below means no such event.
            val deleted = activity.contentResolver.delete(
                ContentUris.withAppendedId(Events.CONTENT_URI, eventId), null, null
            )
            emitEventWrite(callbackId, eventId.toString(), if (deleted > 0) "" else "not_found")
        }

        /** The user's answer to a delete confirmation; frees the dialog slot first. */
        @JvmStatic
        fun onDeleteDecision(apis: ContactsCalendarApis, onResult: (Boolean) -> Unit, accepted: Boolean): Any = with(apis) {
            // The slot is freed before onResult, so an answer that leads to another delete request
            // is not refused as "busy".
            confirmOpen = false
            confirmDialog = null
            onResult(accepted)
        }

        /** Broker outcome for [askOnUi]. */
        @JvmStatic
        fun onPermissionResult(permission: String, onGranted: () -> Any?, onError: (String) -> Any?, results: Map<String, String>) {
            // Any result other than "granted" or "cancelled", including a missing entry, is
            // reported as "permission_denied".
            when (results[permission]) {
                "granted" -> onGranted()
                "cancelled" -> onError("cancelled")
                else -> onError("permission_denied")
            }
        }

        /** Worker body of [onWorker]: any exception in [task] answers through [onError]. */
        @JvmStatic
        fun runActions(task: () -> Any?, onError: () -> Any?) {
            // Catches Exception, not Error: a provider failure is logged and answered through
            // onError instead of ending the worker thread with no reply.
            try {
                task()
            } catch (e: Exception) {
                Log.w(TAG, "contacts/calendar call failed", e)
                onError()
            }
        }
    }
}
