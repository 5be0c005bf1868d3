package com.lorradex.schoolschedule

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.view.View
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.robolectric.shadows.ShadowDialog

/** Waits for the event a worker thread sends for [callbackId], running the main looper meanwhile. */
fun AppHarness.awaitEvent(name: String, callbackId: String): JSONObject {
    val deadline = System.currentTimeMillis() + 10_000
    fun found() = events(name).lastOrNull { it.optString("callbackId") == callbackId }
    while (found() == null && System.currentTimeMillis() < deadline) settle(1)
    return found() ?: error("no $name for $callbackId in $scripts")
}

/** Taps the confirm or the cancel button of the dialog on screen, as the user does. */
fun answerDialog(confirm: Boolean) {
    ShadowDialog.getLatestDialog().findViewById<View>(if (confirm) R.id.ios_button_confirm else R.id.ios_button_cancel).performClick()
}

/** A real PNG image of the given size. */
fun pngBytes(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
}.toByteArray()

fun pngBase64(width: Int, height: Int): String = Base64.encodeToString(pngBytes(width, height), Base64.NO_WRAP)

/**
 * Test stand-in for a platform content provider the host lacks (contacts, calendar, media store):
 * a query answers the rows of the longest [tables] key its path starts with (only the row of a
 * trailing numeric id when the rows carry an `_id`), an insert gets a new
 * id, an update or delete counts one row, [files] serve opened streams, and [calls] logs it all.
 */
class FakeProvider : ContentProvider() {
    val tables = HashMap<String, List<Map<String, Any?>>>()
    val files = HashMap<String, ByteArray>()
    val calls = ArrayList<String>()
    private var nextId = 40L

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? {
        calls += "query ${uri.path} ${args?.toList()}"
        val path = uri.path!!.trimStart('/')
        val id = uri.lastPathSegment?.toLongOrNull()
        val rows = (tables.keys.filter { path.startsWith(it) }.maxByOrNull { it.length }?.let { tables[it] } ?: return null)
            .filter { id == null || "_id" !in it || it["_id"] == id }
        val columns = projection ?: rows.first().keys.toTypedArray()
        return MatrixCursor(columns).apply { rows.forEach { row -> addRow(columns.map { row[it] }) } }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        calls += "insert ${uri.path} $values"
        return ContentUris.withAppendedId(uri, ++nextId)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        calls += "update ${uri.path} $values"
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        calls += "delete ${uri.path} ${args?.toList()}"
        return 1
    }

    override fun getType(uri: Uri): String? = if (uri.toString() in files) "image/png" else null

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = File.createTempFile("fake", ".bin").apply { writeBytes(files.getValue(uri.toString())) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }
}
