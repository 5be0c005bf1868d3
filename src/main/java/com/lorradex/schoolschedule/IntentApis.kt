package com.lorradex.schoolschedule

import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.Settings
import android.util.Base64
import android.util.Log
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import java.io.ByteArrayInputStream
import org.json.JSONArray
import org.json.JSONObject

/** Android actions handed to other apps through intents: dial, SMS, email,
 *  calendar, map, settings, app store, contact pick, alarm, timer, wallpaper
 *  and pinned shortcuts.
 *
 *  - A start that finds no handling app reports `no_app`; any other start
 *    failure reports `launch_failed`.
 *  - [setAlarmClock], [setTimer] and [setWallpaper] are gated through
 *    `PermissionBroker.isDeclared`; a missing declaration reports `not_declared`.
 *  - A contact pick goes through the system contact picker and reports only the
 *    display name plus the phone number or email address.
 *
 *  Input strings are length-capped before being put into Intent extras.
 */
class IntentApis(
    private val activity: WebViewActivity,
    private val emit: (String, JSONObject) -> Unit,
    private val runOnUi: (() -> Unit) -> Unit,
) {
    /**
     * success is derived from error: an empty string means success.
     */
    private fun emitSimple(event: String, callbackId: String, error: String) {
        emit(event, JSONObject().apply {
            put("callbackId", callbackId)
            put("success", error.isEmpty())
            put("error", error)
        })
    }

    private fun emitIntent(callbackId: String, action: String, error: String) {
        emit("intentResult", JSONObject().apply {
            put("callbackId", callbackId)
            put("action", action)
            put("success", error.isEmpty())
            put("error", error)
        })
    }

    /** Pending contact pick (at most one): the callbackId plus which result
     *  kind was requested. */
    private var pendingContact: Pair<String, String>? = null

    fun onContactPicked(uri: Uri?) {
        // Cleared before any result is read, so a second delivery for the same pick emits nothing.
        // A null uri means the picker was closed without a choice.
        val pending = pendingContact ?: return
        pendingContact = null
        val (callbackId, mode) = pending
        if (uri == null) {
            emitContact(callbackId, null, null, null, "cancelled")
            return
        }
        // The content resolver query runs off the UI thread.
        Thread {
            val cursor = try {
                activity.contentResolver.query(
                    uri, arrayOf(ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.DATA1),
                    null, null, null,
                )
            } catch (e: Exception) {
                Log.w(TAG, "pickContact read failed", e)
                emitContact(callbackId, null, null, null, "read_failed")
                return@Thread
            }
            try {
                cursor?.use {
                    if (it.moveToFirst()) {
                        val displayName = it.getString(0) ?: ""
                        val data1 = it.getString(1) ?: ""
                        // The picker was opened on the Email or Phone data table, so DATA1 holds
                        // the address or the number that matches the requested mode.
                        if (mode == "email") {
                            emitContact(callbackId, displayName, "", data1, "")
                        } else {
                            emitContact(callbackId, displayName, data1, "", "")
                        }
                    } else emitContact(callbackId, null, null, null, "read_failed")
                } ?: emitContact(callbackId, null, null, null, "read_failed")
            } catch (e: Exception) {
                Log.w(TAG, "pickContact read failed", e)
                emitContact(callbackId, null, null, null, "read_failed")
            }
        }.start()
    }

    private fun emitContact(callbackId: String, name: String?, phone: String?, email: String?, error: String) {
        emit("contactPicked", JSONObject().apply {
            put("callbackId", callbackId)
            put("success", error.isEmpty())
            put("name", name ?: "")
            put("phone", phone ?: "")
            put("email", email ?: "")
            put("error", error)
        })
    }

    /** Pull a trimmed array-or-comma-string of addresses out of a field. */
    private fun addresses(obj: JSONObject, key: String): Array<String>? {
        val out = ArrayList<String>()
        when (val v = obj.opt(key)) {
            is JSONArray -> for (i in 0 until v.length()) v.optString(i).trim().takeIf { it.isNotEmpty() }?.let(out::add)
            is String -> v.split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach(out::add)
        }
        // Null rather than an empty array, so the caller adds no extra at all.
        return if (out.isEmpty()) null else out.toTypedArray()
    }

    private fun parse(json: String?): JSONObject? = try {
        // Null or blank JSON becomes an empty object so every field takes its default. Malformed
        // JSON gives null, which callers report as "invalid_argument".
        if (json.isNullOrBlank()) JSONObject() else JSONObject(json)
    } catch (e: Exception) {
        null
    }

    /** Starts [intent] on the UI thread and reports the outcome as an
     *  `intentResult` for [action]. */
    private fun launch(callbackId: String, action: String, intent: Intent) {
        // startActivity runs on the UI thread, and the result is emitted only after it returns or
        // throws.
        runOnUi.invoke(ApiCallThunk(this, callbackId, action, intent, 6) as () -> Unit)
    }

    /** Starts [intent]; "" on success, otherwise `no_app` or `launch_failed`. */
    private fun start(intent: Intent): String = try {
        activity.startActivity(intent)
        ""
    } catch (e: ActivityNotFoundException) {
        "no_app"
    } catch (e: Exception) {
        Log.w(TAG, "intent launch failed: ${intent.action}", e)
        "launch_failed"
    }

    /** Data-URL prefix (`data:...,`) removed, if present; trimmed, never null. */
    private fun stripDataUrl(data: String?): String {
        val trimmed = data?.trim() ?: ""
        val comma = trimmed.indexOf(',')
        // "data:image/png;base64,AAAA" becomes "AAAA". Input without the data: prefix, or without
        // a comma, is returned trimmed and otherwise unchanged.
        return if (trimmed.startsWith("data:") && comma > 0) trimmed.substring(comma + 1) else trimmed
    }

    /** open the mail app with prefilled fields; the user confirms the send. */
    fun composeEmail(json: String?, callbackId: String) {
        val obj = parse(json)
        if (obj == null) { emitIntent(callbackId, "email", "invalid_argument"); return }
        val subject = obj.optString("subject")
        val body = obj.optString("body")
        // The subject is capped at 1000 characters; the body uses the general MAX_TEXT cap.
        if (subject.length > 1000 || body.length > MAX_TEXT) {
            emitIntent(callbackId, "email", "invalid_argument"); return
        }
        // ACTION_SENDTO + a mailto: URI = mail clients only.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        addresses(obj, "to")?.let { intent.putExtra(Intent.EXTRA_EMAIL, it) }
        addresses(obj, "cc")?.let { intent.putExtra(Intent.EXTRA_CC, it) }
        addresses(obj, "bcc")?.let { intent.putExtra(Intent.EXTRA_BCC, it) }
        if (subject.isNotEmpty()) intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        if (body.isNotEmpty()) intent.putExtra(Intent.EXTRA_TEXT, body)
        launch(callbackId, "email", intent)
    }

    /** open the SMS app with prefilled recipient and body; the user confirms. */
    fun composeSms(number: String?, body: String?, callbackId: String) {
        val num = number?.trim() ?: ""
        // A null body counts as length 0.
        if (num.length > 256 || (body?.length ?: 0) > MAX_TEXT) {
            emitIntent(callbackId, "sms", "invalid_argument"); return
        }
        // ACTION_SENDTO + smsto: = SMS apps only.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(num, ",;")))
        if (!body.isNullOrEmpty()) intent.putExtra("sms_body", body)
        launch(callbackId, "sms", intent)
    }

    /** open the dialer with the number filled in; the user places the call. */
    fun dial(number: String?, callbackId: String) {
        val num = number?.trim() ?: ""
        if (num.length > 64) { emitIntent(callbackId, "dial", "invalid_argument"); return }
        // Encoding keeps characters like '#' from being parsed as a URI fragment.
        launch(callbackId, "dial", Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(num))))
    }

    /** calendar pre-fill through ACTION_INSERT; the calendar app saves the event. */
    fun insertCalendarEvent(json: String?, callbackId: String) {
        val obj = parse(json)
        if (obj == null) { emitIntent(callbackId, "calendar", "invalid_argument"); return }
        val start = obj.optLong("start", 0)
        val end = obj.optLong("end", 0)
        // 0 means unset. Order is checked only when both times are given, and end == start is
        // allowed.
        if (start < 0 || end < 0 || (start > 0 && end > 0 && end < start)) {
            emitIntent(callbackId, "calendar", "invalid_argument"); return
        }
        val intent = Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
        obj.optString("title").let { if (it.isNotEmpty()) intent.putExtra(CalendarContract.Events.TITLE, it) }
        obj.optString("description").let { if (it.isNotEmpty()) intent.putExtra(CalendarContract.Events.DESCRIPTION, it) }
        obj.optString("location").let { if (it.isNotEmpty()) intent.putExtra(CalendarContract.Events.EVENT_LOCATION, it) }
        if (start > 0) intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start)
        if (end > 0) intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end)
        if (obj.optBoolean("allDay", false)) intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true)
        launch(callbackId, "calendar", intent)
    }

    /** settings screen by keyword. "app" opens the details page of this app's
     *  OWN package; unknown keywords are rejected as invalid. */
    fun openSettings(keyword: String?, callbackId: String) {
        val kw = keyword?.trim() ?: ""
        val selfParams = Uri.fromParts("package", activity.packageName, null)
        val intent: Intent? = when (kw) {
            "wifi" -> Intent(Settings.ACTION_WIFI_SETTINGS)
            "bluetooth" -> Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
            "location" -> Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            "display" -> Intent(Settings.ACTION_DISPLAY_SETTINGS)
            "sound" -> Intent(Settings.ACTION_SOUND_SETTINGS)
            "date" -> Intent(Settings.ACTION_DATE_SETTINGS)
            "language" -> Intent(Settings.ACTION_LOCALE_SETTINGS)
            "battery" -> Intent(Intent.ACTION_POWER_USAGE_SUMMARY)
            "airplane" -> Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS)
            "accessibility" -> Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            "nfc" -> Intent(Settings.ACTION_NFC_SETTINGS)
            "data_roaming" -> Intent(Settings.ACTION_DATA_ROAMING_SETTINGS)
            "security" -> Intent(Settings.ACTION_SECURITY_SETTINGS)
            // Our own notification settings; before API 26 the app details page.
            "notifications" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            } else {
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, selfParams)
            }
            "app" -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, selfParams)
            else -> null
        }
        if (intent == null) { emitIntent(callbackId, "settings", "invalid_argument"); return }
        launch(callbackId, "settings", intent)
    }

    /** contact pick through the system picker; the result arrives in
     *  [onContactPicked] as a phone number or, for kind "email", an email address. */
    fun pickContact(kind: String?, callbackId: String) {
        // Any kind other than "email", null included, picks a phone number.
        val mode = if (kind?.trim() == "email") "email" else "phone"
        val uri = if (mode == "email") {
            ContactsContract.CommonDataKinds.Email.CONTENT_URI
        } else {
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        }
        runOnUi.invoke(ApiCallThunk(this, callbackId, mode, uri, 7) as () -> Unit)
    }

    /** app-store page: market:// first; if no app handles it, the https page
     *  in the browser. Without a package name our OWN package is used. */
    fun openAppStorePage(pkg: String?, callbackId: String) {
        val packageName = (pkg?.trim() ?: "").ifEmpty { activity.packageName }
        // The name is put into the URI unescaped. The regex requires at least two dot-separated
        // segments, each starting with a letter, so "com.example" passes and "example" or "com..x"
        // fail.
        if (packageName.length > 255 || !PACKAGE_NAME.matches(packageName)) {
            emitIntent(callbackId, "store", "invalid_argument"); return
        }
        runOnUi.invoke(ApiInvokeThunk(this, packageName, callbackId, 7) as () -> Unit)
    }

    /** open a location (lat/lng) or a search query in any installed map app
     *  through a geo: URI. */
    fun openMap(json: String?, callbackId: String) {
        val obj = parse(json)
        if (obj == null) { emitIntent(callbackId, "map", "invalid_argument"); return }
        // An explicit JSON null counts as absent. A present but non-numeric value gives NaN and is
        // rejected below.
        val hasCoords = obj.has("lat") && !obj.isNull("lat") && obj.has("lng") && !obj.isNull("lng")
        val lat = obj.optDouble("lat", Double.NaN)
        val lng = obj.optDouble("lng", Double.NaN)
        val query = obj.optString("query").trim()
        val label = obj.optString("label").trim()
        if (hasCoords && (lat.isNaN() || lng.isNaN() || lat !in -90.0..90.0 || lng !in -180.0..180.0)) {
            emitIntent(callbackId, "map", "invalid_argument"); return
        }
        if (!hasCoords && query.isEmpty()) {
            emitIntent(callbackId, "map", "invalid_argument"); return
        }
        // A query wins; otherwise the label travels as geo:lat,lng?q=lat,lng(Label).
        val coords = if (hasCoords) "%.6f,%.6f".format(java.util.Locale.US, lat, lng) else "0,0"
        val geo = when {
            query.isNotEmpty() -> "geo:$coords?q=" + Uri.encode(query)
            // Commas and parentheses are left unencoded so the "lat,lng(Label)" form survives. For
            // example, label "Gate" gives geo:1.000000,2.000000?q=1.000000,2.000000(Gate).
            label.isNotEmpty() -> "geo:" + coords + "?q=" + Uri.encode("$coords($label)", ",()")
            else -> "geo:$coords"
        }
        launch(callbackId, "map", Intent(Intent.ACTION_VIEW, Uri.parse(geo)))
    }

    // ── alarm / timer / wallpaper ────────
    // Each is gated on its permission being declared; alarm and timer reply
    // through [emitIntent] like every other action, wallpaper through
    // "wallpaperResult".

    /** the system clock app creates an alarm; without `skipUi` the clock
     *  shows its UI before saving. */
    fun setAlarmClock(json: String?, callbackId: String) {
        if (!activity.permissionBroker.isDeclared(SET_ALARM)) {
            emitIntent(callbackId, "alarm", "not_declared"); return
        }
        val obj = parse(json)
        if (obj == null) { emitIntent(callbackId, "alarm", "invalid_argument"); return }
        // A missing hour defaults to -1 and is rejected; a missing minute means :00.
        val hour = obj.optInt("hour", -1)
        val minute = obj.optInt("minute", 0)
        if (hour !in 0..23 || minute !in 0..59) {
            emitIntent(callbackId, "alarm", "invalid_argument"); return
        }
        val intent = Intent(AlarmClock.ACTION_SET_ALARM)
            .putExtra(AlarmClock.EXTRA_HOUR, hour)
            .putExtra(AlarmClock.EXTRA_MINUTES, minute)
            .putExtra(AlarmClock.EXTRA_SKIP_UI, obj.optBoolean("skipUi", false))
        // The message is cut to 200 characters rather than rejected.
        obj.optString("message").let { if (it.isNotEmpty()) intent.putExtra(AlarmClock.EXTRA_MESSAGE, it.take(200)) }
        // days: values 1..7, duplicates dropped.
        val days = obj.optJSONArray("days")
        // No array or an empty array adds no EXTRA_DAYS.
        if (days != null && days.length() > 0) {
            val ints = ArrayList<Int>()
            for (i in 0 until days.length()) {
                // Non-numeric entries read as 0 and reject the whole request.
                // AlarmClock.EXTRA_DAYS takes Calendar day constants, SUNDAY = 1 through SATURDAY
                // = 7.
                val d = days.optInt(i, 0)
                if (d !in 1..7) { emitIntent(callbackId, "alarm", "invalid_argument"); return }
                if (d !in ints) ints.add(d)
            }
            intent.putIntegerArrayListExtra(AlarmClock.EXTRA_DAYS, ints)
        }
        launch(callbackId, "alarm", intent)
    }

    /** System timer of 1 second up to one day.
     *  Success means "handed to the clock", nothing more. */
    fun setTimer(seconds: Int, message: String?, skipUi: Boolean, callbackId: String) {
        if (!activity.permissionBroker.isDeclared(SET_ALARM)) {
            emitIntent(callbackId, "timer", "not_declared"); return
        }
        // 86,400 seconds = 24 * 60 * 60.
        if (seconds !in 1..86_400) {
            emitIntent(callbackId, "timer", "invalid_argument"); return
        }
        val intent = Intent(AlarmClock.ACTION_SET_TIMER)
            .putExtra(AlarmClock.EXTRA_LENGTH, seconds)
            .putExtra(AlarmClock.EXTRA_SKIP_UI, skipUi)
        if (!message.isNullOrEmpty()) intent.putExtra(AlarmClock.EXTRA_MESSAGE, message.take(200))
        launch(callbackId, "timer", intent)
    }

    /** wallpaper from base64 (or data-URL) image data. target ⊆ {home, lock,
     *  both}, empty = home — anything else is rejected as invalid, NEVER
     *  silently rerouted to another screen. */
    fun setWallpaper(base64: String?, target: String?, callbackId: String) {
        if (!activity.permissionBroker.isDeclared(SET_WALLPAPER)) {
            emitSimple("wallpaperResult", callbackId, "not_declared"); return
        }
        // A null or blank target means home.
        val which = when (target?.trim()?.ifEmpty { "home" } ?: "home") {
            "home" -> WallpaperManager.FLAG_SYSTEM
            "lock" -> WallpaperManager.FLAG_LOCK
            "both" -> WallpaperManager.FLAG_SYSTEM or WallpaperManager.FLAG_LOCK
            else -> { emitSimple("wallpaperResult", callbackId, "invalid_argument"); return }
        }
        val encoded = stripDataUrl(base64)
        if (encoded.isEmpty()) {
            emitSimple("wallpaperResult", callbackId, "invalid_argument"); return
        }
        // Estimates the decoded size before decoding: every 4 base64 characters give at most 3
        // bytes, so 22,369,624 characters already estimate 16,777,218 bytes and are rejected. The
        // Long arithmetic keeps length * 3 from overflowing Int for very long strings.
        if (encoded.length.toLong() * 3 / 4 > 16_777_216L) {
            emitSimple("wallpaperResult", callbackId, "file_too_large"); return
        }
        Thread {
            val error = try {
                val bytes = Base64.decode(encoded, Base64.DEFAULT)
                // A valid image = bounds are readable; a write failure gets its own code instead of collapsing into
                // "decode_failed".
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // With inJustDecodeBounds only the header is read and no pixel bitmap is
                // allocated. outWidth and outHeight stay non-positive when the bytes are not a
                // readable image.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                val manager = WallpaperManager.getInstance(activity)
                when {
                    // Exact check on the real decoded size, because the estimate above counts
                    // padding and line breaks and is only approximate.
                    bytes.size > 16_777_216L -> "file_too_large"
                    opts.outWidth <= 0 || opts.outHeight <= 0 -> "decode_failed"
                    !manager.isWallpaperSupported || !manager.isSetWallpaperAllowed -> "unsupported"
                    else -> {
                        // A null crop hint means the whole image is used; which selects home, lock
                        // or both.
                        manager.setStream(ByteArrayInputStream(bytes), null, true, which)
                        ""
                    }
                }
            } catch (e: IllegalArgumentException) {
                "decode_failed"
            } catch (e: OutOfMemoryError) {
                "file_too_large"
            } catch (e: Exception) {
                Log.w(TAG, "setWallpaper failed", e)
                "write_failed"
            }
            emitSimple("wallpaperResult", callbackId, error)
        }.start()
    }

    // ── shortcuts ───────────────────────────────────

    /** Pinned home-screen shortcut; the user confirms the launcher's prompt.
     *  Icon decoding runs on a background thread, pinning on the UI thread. */
    fun requestPinShortcut(json: String?, callbackId: String) {
        val obj = parse(json)
        if (obj == null) {
            emitSimple("shortcutResult", callbackId, "invalid_argument"); return
        }
        val id = obj.optString("id").trim()
        val label = obj.optString("label").trim()
        val url = obj.optString("url").trim()
        if (id.isEmpty() || id.length > 64 || label.isEmpty()
            || label.length > 100
            || url.isEmpty() || url.length > 2000
        ) {
            emitSimple("shortcutResult", callbackId, "invalid_argument"); return
        }
        // Checked before any thread starts; below API 26 nothing is decoded.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            emitSimple("shortcutResult", callbackId, "unsupported"); return
        }
        val iconBase64 = obj.optString("iconBase64")
        Thread {
            // Decoded off the UI thread. A null icon makes pinShortcut use the launcher icon.
            val icon = decodeShortcutIcon(iconBase64)
            runOnUi.invoke {
                try {
                    if (!ShortcutManagerCompat.isRequestPinShortcutSupported(activity)) {
                        emitSimple("shortcutResult", callbackId, "unsupported")
                    } else {
                        pinShortcut(id, label, url, icon, callbackId)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "requestPinShortcut failed", e)
                    emitSimple("shortcutResult", callbackId, "launch_failed")
                }
            }
        }.start()
    }

    /** Decodes the optional base64 / data-URL icon; null when it is missing,
     *  larger than [MAX_SHORTCUT_ICON_BYTES] or not decodable. */
    private fun decodeShortcutIcon(data: String): Bitmap? {
        val encoded = stripDataUrl(data)
        // Same 3/4 estimate as for wallpapers: 699,051 base64 characters estimate 524,288 bytes
        // (512 KiB) and still pass. The exact size is checked again after decoding.
        if (encoded.isEmpty() || encoded.length.toLong() * 3 / 4 > MAX_SHORTCUT_ICON_BYTES) return null
        return try {
            val bytes = Base64.decode(encoded, Base64.DEFAULT)
            if (bytes.size > MAX_SHORTCUT_ICON_BYTES) null
            else BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) {
            null
        }
    }

    /** Requests the pinned shortcut that reopens [WebViewActivity] on [url];
     *  the decoded icon if there is one, else the app's own launcher icon. */
    private fun pinShortcut(
        id: String,
        label: String,
        url: String,
        icon: Bitmap?,
        callbackId: String,
    ) {
        // With CLEAR_TOP|SINGLE_TOP, an existing WebViewActivity at the top receives the intent in
        // onNewIntent instead of a new instance being created.
        val intent = Intent(activity, WebViewActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .putExtra(EXTRA_SHORTCUT_URL, url)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val iconCompat = if (icon != null) {
            IconCompat.createWithBitmap(icon)
        } else {
            IconCompat.createWithResource(activity, activity.applicationInfo.icon)
        }
        val shortcut = ShortcutInfoCompat.Builder(activity, id)
            .setShortLabel(label)
            .setIntents(arrayOf(intent))
            .setIcon(iconCompat)
            .build()
        // True only means the pin request reached the launcher. With a null callback intent, the
        // user's accept or decline is never reported.
        val ok = ShortcutManagerCompat.requestPinShortcut(activity, shortcut, null)
        emitSimple("shortcutResult", callbackId, if (ok) "" else "launch_failed")
    }

    companion object {
        private const val TAG = "AndroidAPI"
        /** Cap on the decoded shortcut icon, in bytes (`* 3 / 4`: roughly the
         *  decoded size of the base64 input, checked before decoding). */
        private const val MAX_SHORTCUT_ICON_BYTES = 512 * 1024
        /** A pinned shortcut launches [WebViewActivity] with a VIEW intent and
         *  CLEAR_TOP|SINGLE_TOP; its URL travels in this extra. */
        const val EXTRA_SHORTCUT_URL = "lorradex_shortcut_url"
        /** Permissions checked through the PermissionBroker; missing = "not_declared". */
        const val SET_ALARM = "com.android.alarm.permission.SET_ALARM"
        const val SET_WALLPAPER = "android.permission.SET_WALLPAPER"
        /** Cap on free text put into Intent extras. */
        private const val MAX_TEXT = 10_000
        /**
         * Each segment starts with a letter and continues with letters, digits or '_', with at
         * least two segments.
         */
        private val PACKAGE_NAME = Regex("""[A-Za-z][A-Za-z0-9_]*(\.[A-Za-z][A-Za-z0-9_]*)+""")

        /** UI-thread part of [launch]: starts [intent] and reports the outcome. */
        @JvmStatic
        fun runLaunch(apis: IntentApis, callbackId: String, action: String, intent: Intent) = with(apis) {
            val error = try {
                activity.startActivity(intent)
                ""
            } catch (e: ActivityNotFoundException) {
                "no_app"
            } catch (e: Exception) {
                Log.w(TAG, "intent launch failed: ${intent.action}", e)
                "launch_failed"
            }
            emitIntent(callbackId, action, error)
        }

        /** UI-thread part of [pickContact]: opens the system contact picker. */
        @JvmStatic
        fun runPickContact(apis: IntentApis, callbackId: String, mode: String, uri: Uri) = with(apis) {
            // Settle a still-pending pick as "superseded" instead of leaving its
            // callback unresolved forever.
            pendingContact?.let { (pendingId, _) ->
                emitContact(pendingId, null, null, null, "superseded")
            }
            // Set before the picker opens so the result finds it, and cleared again if the launch
            // throws. Otherwise a later pick would emit "superseded" for a callback that has
            // already failed.
            pendingContact = callbackId to mode
            try {
                activity.launchContactPicker(Intent(Intent.ACTION_PICK, uri))
            } catch (e: ActivityNotFoundException) {
                pendingContact = null
                emitContact(callbackId, null, null, null, "no_app")
            } catch (e: Exception) {
                Log.w(TAG, "pickContact launch failed", e)
                pendingContact = null
                emitContact(callbackId, null, null, null, "launch_failed")
            }
        }

        /** UI-thread part of [openAppStorePage]: the store app, else the web page. */
        @JvmStatic
        fun runOpenAppStorePage(apis: IntentApis, packageName: String, callbackId: String) = with(apis) {
            val primary = start(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
            // Only a missing store app falls back to the web page; "launch_failed" is reported as
            // is.
            val error = if (primary == "no_app") {
                start(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
            } else primary
            emitIntent(callbackId, "store", error)
        }
    }
}
