package com.lorradex.schoolschedule

import android.graphics.Bitmap
import android.util.Base64
import android.view.View
import java.io.ByteArrayOutputStream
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
