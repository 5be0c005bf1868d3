/*
 * Exercises the media bridge the page calls: picking photos, querying and reading them, and
 * compressing images. Each test runs under Robolectric against a freshly loaded page in
 * `AppHarness`, with two published photo rows already in MediaStore. Every result arrives as a
 * page event (`mediaPicked`, `mediaResult`, `mediaFileResult`, `imageCompressResult`) tagged with
 * the callback id given in the call. `start` loads the page before it inserts the rows, because
 * the rows are written through that page's activity content resolver.
 */
package com.lorradex.schoolschedule

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import host.HostProviders
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Picking, querying, reading and compressing media, as the page asks for them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding and encoding
class MediaApisTest {
    private lateinit var h: AppHarness
    /**
     * One 40 × 20 PNG backs both rows, so every size, dimension and byte comparison below is made
     * against it.
     */
    private val photo = pngBytes(40, 20)
    /**
     * URI strings of the rows added with `DATE_ADDED` 9 and 8. A query with limit 1 is expected to
     * return `first` alone.
     */
    private lateinit var first: String
    private lateinit var second: String

    @Before
    fun start() {
        h = AppHarness().loadPage()
        HostProviders.install()
        first = photoRow(9)
        second = photoRow(8)
    }

    /** A photo on the phone, saved as apps save one: a pending row, its file, then the row published. */
    private fun photoRow(dateAdded: Long): String {
        // The `!!` makes the test fail at once if the resolver refuses the insert, rather than
        // later on a null URI.
        val uri = h.activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "p$dateAdded.png")
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            put(MediaStore.MediaColumns.DATE_ADDED, dateAdded)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        })!!
        h.activity.contentResolver.openOutputStream(uri)!!.use { it.write(photo) }
        // Clearing `IS_PENDING` only after the bytes are written means no reader can see the row
        // while its file is still empty.
        h.activity.contentResolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        return uri.toString()
    }

    @Test
    fun pickedPhotosComeBackAsBase64WithTheirSize() {
        // Passes `"max":2` and expects it back as `EXTRA_PICK_IMAGES_MAX` on the picker intent
        // checked below.
        h.call { pickMedia("""{"type":"image","multiple":true,"max":2}""", "m1") }
        val request = shadowOf(h.activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.action)
        assertEquals(2, request.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))
        // A second pick while the first picker is still open is refused with "busy" and never
        // reaches the picker.
        h.call { pickMedia(null, "m2") }
        assertEquals("busy", h.lastEvent("mediaPicked").getString("error"))

        // A two-item `ClipData` stands for a multiple selection, in the order `first`, then
        // `second`.
        val picked = ClipData.newRawUri("", Uri.parse(first)).apply { addItem(ClipData.Item(Uri.parse(second))) }
        shadowOf(h.activity).receiveResult(request, Activity.RESULT_OK, Intent().apply { clipData = picked })
        // Reading the picked files is asynchronous, so the test waits for the "m1" event instead
        // of reading the last one.
        val event = h.awaitEvent("mediaPicked", "m1")
        assertTrue(event.toString(), event.getBoolean("success"))
        val items = event.getJSONArray("items")
        assertEquals(2, items.length())
        items.getJSONObject(0).let {
            // 40 and 20 are the sizes `pngBytes` was given. The name "p9.png" shows that item 0 is
            // `first`.
            assertEquals(listOf("p9.png", "image/png", photo.size, 40, 20),
                listOf(it.getString("name"), it.getString("mime"), it.getInt("size"), it.getInt("width"), it.getInt("height")))
            assertArrayEquals(photo, Base64.decode(it.getString("base64"), Base64.DEFAULT))
        }
        // Two picked against a max of 2 leaves nothing dropped.
        assertFalse(event.getBoolean("truncated"))

        // A single pick with a thumbnail size returns a small JPEG instead of the bytes; closing the picker cancels.
        h.call { pickMedia("""{"thumbnail":10}""", "m3") }
        val single = shadowOf(h.activity).nextStartedActivityForResult.intent
        shadowOf(h.activity).receiveResult(single, Activity.RESULT_OK, Intent().setData(Uri.parse(first)))
        h.awaitEvent("mediaPicked", "m3").getJSONArray("items").getJSONObject(0).let {
            assertFalse(it.has("base64"))
            // `0xFF` is the first byte of a JPEG stream, so the thumbnail was re-encoded rather
            // than copied from the PNG.
            assertEquals(0xFF.toByte(), Base64.decode(it.getString("thumbnail"), Base64.DEFAULT)[0])
        }
        h.call { pickMedia(null, "m4") }
        shadowOf(h.activity).receiveResult(shadowOf(h.activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // The cancel result is delivered asynchronously; `settle` lets it reach the page before it
        // is read.
        h.settle()
        assertEquals("cancelled", h.lastEvent("mediaPicked").getString("error"))
        // A max of 21 is refused as invalid_argument, while a max of 2 was accepted above.
        h.call { pickMedia("""{"multiple":true,"max":21}""", "m5") }
        assertEquals("invalid_argument", h.lastEvent("mediaPicked").getString("error"))
    }

    @Test
    fun queryAndReadAreProOnlyOnTheBridge() {
        // Through the page's bridge both calls fail with "pro_required". The next test reaches the
        // same methods on `h.api.media` directly.
        h.call { queryMedia("""{"type":"image"}""", "q1") }
        h.call { readMediaFile(first, "r1") }
        assertEquals("pro_required", h.lastEvent("mediaResult").getString("error"))
        assertEquals("pro_required", h.lastEvent("mediaFileResult").getString("error"))
    }

    @Test
    fun onlyQueriedUrisCanBeRead() {
        // Without this grant the query could not list images. With it, a read is still refused
        // until a query has returned the URI.
        shadowOf(h.activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        h.api.media.readMediaFile(first, "r0")
        h.settle()
        assertEquals("not_found", h.lastEvent("mediaFileResult").getString("error"))

        // Limit 1 against two rows: only one item comes back, and `hasMore` is true.
        h.api.media.queryMedia("""{"limit":1}""", "q1")
        val result = h.awaitEvent("mediaResult", "q1")
        assertTrue(result.getBoolean("hasMore"))
        val item = result.getJSONArray("items").getJSONObject(0)
        // Expects id 1, name p9.png, the same URI, the PNG's byte size, and 40 × 20, joined with
        // spaces.
        assertEquals("1 p9.png $first ${photo.size} 40 20", listOf("id", "name", "uri", "size", "width", "height").joinToString(" ") { item.getString(it) })
        assertEquals(0xFF.toByte(), Base64.decode(item.getString("thumbnail"), Base64.DEFAULT)[0])

        h.api.media.readMediaFile(first, "r1")
        val read = h.awaitEvent("mediaFileResult", "r1")
        assertEquals("image/png", read.getString("mime"))
        assertArrayEquals(photo, Base64.decode(read.getString("base64"), Base64.DEFAULT))
        // The row read only to tell hasMore was never handed to the page.
        h.api.media.readMediaFile(second, "r2")
        h.settle()
        assertEquals("not_found", h.lastEvent("mediaFileResult").getString("error"))
    }

    @Test
    fun compressedImageIsScaledJpeg() {
        // The 400 × 200 source comes back 100 × 50 under arguments 100 and 80, keeping its 2:1
        // ratio.
        h.call { compressImage("data:image/png;base64," + pngBase64(400, 200), 100, 80, "c1") }
        val event = h.awaitEvent("imageCompressResult", "c1")
        assertEquals(listOf(true, 100, 50), listOf(event.getBoolean("success"), event.getInt("width"), event.getInt("height")))
        val jpeg = Base64.decode(event.getString("base64"), Base64.DEFAULT)
        // The reported byte count must equal the length of the decoded Base64 data.
        assertEquals(jpeg.size.toLong(), event.getLong("bytes"))
        // FF D8 is the JPEG start-of-image marker.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))

        // The same width with 101 as the third argument is refused before any decoding happens.
        h.call { compressImage(pngBase64(4, 4), 100, 101, "c2") }
        assertEquals("invalid_argument", h.awaitEvent("imageCompressResult", "c2").getString("error"))
        // Bare Base64 without a `data:` prefix gets past the argument check and fails only when
        // decoding.
        h.call { compressImage(Base64.encodeToString("no image".toByteArray(), Base64.NO_WRAP), 100, 80, "c3") }
        assertEquals("decode_failed", h.awaitEvent("imageCompressResult", "c3").getString("error"))
    }
}
