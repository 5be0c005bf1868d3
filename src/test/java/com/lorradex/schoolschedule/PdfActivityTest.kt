/*
 * Tests the PDF viewer, always launched through `PdfActivity.open`, on tiny PDFs served from the
 * shadow content resolver or a local HTTP server. `start` takes the intent that `open` started and
 * builds the activity from it, recording each controller in `opened` so `closeViewers` can tear
 * them down after every test. Pages render on worker threads, so `await` alternates real sleeps
 * with main-looper time until a condition holds. The tests address toolbar children by index: 0 is
 * previous, 1 the page label, 2 next, 4 bookmark, and the last child opens the menu.
 */
package com.lorradex.schoolschedule

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import pdf.viewer.PageScrubber
import pdf.viewer.PdfReaderView
import pdf.viewer.PdfView
import pdf.viewer.ZoomRecyclerView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

/** The PDF viewer's jobs, each started as WebViewActivity.openPdf starts it, on small PDFs written here. */
@RunWith(RobolectricTestRunner::class)
class PdfActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Kept so viewers left open are destroyed after each test, and so a test can reach the
     * activity it opened last.
     */
    private val opened = mutableListOf<ActivityController<PdfActivity>>()

    @After
    fun closeViewers() = opened.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }

    /** A PDF of [pages] pages, each [width] × [height] points, in plain PDF syntax. */
    private fun pdf(pages: Int, width: Int = 200, height: Int = 300): ByteArray {
        val kids = (0 until pages).joinToString(" ") { "${it + 3} 0 R" }
        val objects = (0 until pages).joinToString("\n") {
            "${it + 3} 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 $width $height] >> endobj"
        }
        return ("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n" +
            "2 0 obj << /Type /Pages /Kids [$kids] /Count $pages >> endobj\n$objects\n" +
            "trailer << /Root 1 0 R >>\n%%EOF\n").toByteArray()
    }

    /**
     * The supplier hands out a fresh stream on every open, so a test can open the same URI twice.
     */
    private fun content(name: String, bytes: ByteArray): Uri = Uri.parse("content://docs.test/$name").also { uri ->
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
    }

    private fun start(uri: Uri): PdfActivity {
        // `open` must report success and have started an activity. That intent is then given to
        // `buildActivity`, since Robolectric does not launch it by itself.
        assertTrue(PdfActivity.open(app, uri))
        val intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(PdfActivity::class.java, intent).setup().also { opened += it }.get()
    }

    private fun reader(activity: PdfActivity) =
        activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as PdfReaderView

    /** Opens [uri] and waits until its pages are rendered. */
    private fun open(uri: Uri): PdfView = reader(start(uri)).document.also { view ->
        await { view.pageCount > 0 && view.renderedPageCount > 0 }
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper while the viewer's worker threads run. */
    private fun await(condition: () -> Boolean) {
        repeat(400) {
            if (condition()) return
            Thread.sleep(5)
            idle(10)
        }
        fail("timed out")
    }

    private fun PdfView.toolbar(index: Int): View = toolbarLayout!!.getChildAt(index)
    private val PdfView.label get() = (toolbar(1) as TextView).text.toString()
    private val PdfView.recycler get() = pageList as ZoomRecyclerView

    /**
     * Opens the overflow popup from the last toolbar child and invokes its click listener for the
     * item with this exact title. It throws if no item has that title.
     */
    private fun PdfView.menu(title: String) {
        toolbar(toolbarLayout!!.childCount - 1).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until popup.menu.size()).map(popup.menu::getItem).first { it.title == title }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
    }

    private fun touch(view: View, action: Int, vararg points: Pair<Float, Float>) {
        // Pointer ids follow the argument order, so the first pair is pointer 0 and the second is
        // pointer 1.
        val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second; pressure = 1f; size = 1f } }
        val now = SystemClock.uptimeMillis()
        // Sent as a touchscreen event with no meta state or buttons, a precision of 1 and no edge
        // flags. The event is recycled once dispatched.
        val event = MotionEvent.obtain(now, now, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    @Test
    fun opensContentAndHttpWithCookiePagesInOrder() {
        val view = open(content("three.pdf", pdf(3)))
        assertEquals(3, view.pageCount)
        assertEquals("1 / 3", view.label)
        // The first laid-out child is adapter position 0, so the list opens at the top rather than
        // at a restored place.
        assertEquals(0, view.pageList.getChildAdapterPosition(view.pageList.getChildAt(0)))
        // Each page is laid out and rendered at its own ratio (300/200) over the list's width less 8 dp margins.
        val first = view.pageList.getChildAt(0)
        // The height is the width times 1.5, truncated to an integer as layout does.
        assertEquals((first.width * 1.5).toInt(), first.height)
        // The base tile bitmap of page 0 is as wide as the view's page width.
        assertEquals(view.pageWidth, view.activeHolders.first { it.pageIndex == 0 }.tileView.base!!.width)

        // Written on the server's thread when the request arrives, and read only after the PDF has
        // opened.
        var cookie: String? = null
        val bytes = pdf(2)
        // Port 0 on loopback lets the system pick a free port, which `address.port` then reports.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/files/two.pdf") { exchange ->
                cookie = exchange.requestHeaders.getFirst("Cookie")
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        try {
            val url = "http://127.0.0.1:${server.address.port}/files/two.pdf"
            // The viewer's download is expected to send this cookie from the shared
            // `CookieManager`.
            CookieManager.getInstance().setCookie(url, "session=abc")
            val web = open(Uri.parse(url))
            assertEquals(2, web.pageCount)
            assertEquals("session=abc", cookie)
            // The title comes from the URL's last path segment.
            assertEquals("two.pdf", reader(opened.last().get()).titleView!!.text)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun nextPreviousAndGoToPageDialog() {
        val view = open(content("five.pdf", pdf(5)))
        // Previous is disabled on page 1.
        assertFalse(view.toolbar(0).isEnabled)
        view.toolbar(2).performClick()
        // A second of looper time lets the scroll to the next page finish before the label is
        // read.
        idle(1000)
        assertEquals("2 / 5", view.label)
        view.toolbar(0).performClick()
        idle(1000)
        assertEquals("1 / 5", view.label)

        // Typing a number moves the seek bar; Go jumps; a number out of range keeps the dialog open.
        view.toolbar(1).performClick()
        idle(100)
        var dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val field = findAll<EditText>(dialog.window!!.decorView).first()
        val seekBar = findAll<SeekBar>(dialog.window!!.decorView).first()
        // 9 is beyond the 5 pages, so Go leaves the dialog showing.
        field.setText("9")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(dialog.isShowing)
        field.setText("4")
        // The seek bar is zero-based: page 4 is progress 3.
        assertEquals(3, seekBar.progress)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(100)
        assertFalse(dialog.isShowing)
        assertEquals("4 / 5", view.label)

        // The seek bar writes its page into the field; Last and First jump and close.
        view.toolbar(1).performClick()
        idle(100)
        dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val bar = findAll<SeekBar>(dialog.window!!.decorView).first()
        // Progress 1, as if dragged by the user, writes page 2 into the field.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 1, true)
        assertEquals("2", findAll<EditText>(dialog.window!!.decorView).first().text.toString())
        findAll<Button>(dialog.window!!.decorView).first { it.text == "Last page" }.performClick()
        idle(100)
        assertEquals("5 / 5", view.label)
        // Next is disabled on the last page.
        assertFalse(view.toolbar(2).isEnabled)
        // The menu item opens the same page dialog as the label.
        view.menu("Go to page")
        idle(100)
        dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        findAll<Button>(dialog.window!!.decorView).first { it.text == "First page" }.performClick()
        idle(100)
        assertEquals("1 / 5", view.label)
    }

    /**
     * Depth-first, parent before children, over the whole subtree.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private inline fun <reified T : View> findAll(root: View): List<T> = views(root).filterIsInstance<T>()

    @Test
    fun scrubberDragScrollsToTheEnd() {
        val view = open(content("long.pdf", pdf(6)))
        view.toolbar(2).performClick()
        idle(500)
        val scrubber = findAll<PageScrubber>(view).single()
        assertEquals(6, scrubber.pageCount)
        // Paging with next shows the scrubber fully opaque.
        assertEquals(1f, scrubber.alpha)
        // Touching 4 px inside the right edge starts a drag, and moving to the bottom scrolls to
        // the end.
        val x = scrubber.width - 4f
        touch(scrubber, MotionEvent.ACTION_DOWN, x to 40f)
        assertTrue(scrubber.dragging)
        touch(scrubber, MotionEvent.ACTION_MOVE, x to scrubber.height.toFloat())
        // The fraction at the bottom maps to the last page.
        assertEquals("6 / 6", scrubber.label(scrubber.fraction))
        touch(scrubber, MotionEvent.ACTION_UP, x to scrubber.height.toFloat())
        idle(100)
        assertEquals("6 / 6", view.label)
        // It fades out 1.2 s after the drag.
        idle(2000)
        assertEquals(0f, scrubber.alpha)
    }

    @Test
    fun pinchZoomsWithDetailTilesAndBackResetsZoomThenCloses() {
        val activity = start(content("zoom.pdf", pdf(2)))
        val view = reader(activity).document
        await { view.renderedPageCount > 0 }
        val recycler = view.recycler
        touch(recycler, MotionEvent.ACTION_DOWN, 110f to 150f)
        // The second finger goes down as pointer index 1, encoded into the action with the
        // pointer-index shift.
        touch(recycler, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110f to 150f, 210f to 350f)
        // The fingers spread apart: their distance grows from about 224 px to about 447 px by step
        // 5, roughly twice as far apart.
        for (step in 1..5) touch(recycler, MotionEvent.ACTION_MOVE, 110f - step * 10 to 150f - step * 20, 210f + step * 10 to 350f + step * 20)
        touch(recycler, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60f to 50f, 260f to 450f)
        touch(recycler, MotionEvent.ACTION_UP, 60f to 50f)
        assertTrue(view.zoom > 1.5f)
        // Zooming past 1 renders sharper detail tiles over the base pages.
        await { view.detailTileCount > 0 }

        // The first back press only resets the zoom and drops the detail tiles. The second one
        // finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1f, view.zoom)
        assertFalse(activity.isFinishing)
        await { view.detailTileCount == 0 }
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bookmarksAndReadingPositionRememberedAcrossOpens() {
        // 200 × 250 pages give a different ratio from the other tests.
        val uri = content("notes.pdf", pdf(2, 200, 250))
        var view = open(uri)
        view.toolbar(2).performClick()
        idle(1000)
        // Bookmarks the page shown after moving to page 2.
        view.toolbar(4).performClick()
        assertEquals("Page 2 bookmarked", ShadowToast.getTextOfLatestToast())
        assertEquals("Remove bookmark", view.toolbar(4).contentDescription)
        // Destroying this viewer means the next open must restore the bookmark and the place from
        // stored state.
        opened.last().pause().stop().destroy()

        view = open(uri)
        idle(500)
        // The restored place shows the same pages as the first layout: the chrome follows it all the same.
        assertEquals("2 / 2", view.label)
        assertTrue(view.toolbar(0).isEnabled)
        assertFalse(view.toolbar(2).isEnabled)
        // Bookmarks are zero-based page indexes, so page 2 is stored as 1.
        assertEquals(listOf(1), view.bookmarkedPages)
        assertEquals("Remove bookmark", view.toolbar(4).contentDescription)
        view.toolbar(4).performClick()
        assertEquals("Bookmark removed", ShadowToast.getTextOfLatestToast())
        assertEquals("Bookmark this page", view.toolbar(4).contentDescription)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun toolbarIconsTellControlsAndStatesApart() {
        val view = open(content("art.pdf", pdf(2)))
        idle(500)
        val toolbar = view.toolbarLayout!!
        // Draws the toolbar into a bitmap and samples the centre pixel of each listed child.
        // Native graphics mode makes the pixels real.
        fun colours(vararg indexes: Int): List<Int> {
            val bitmap = Bitmap.createBitmap(toolbar.width, toolbar.height, Bitmap.Config.ARGB_8888)
            toolbar.draw(Canvas(bitmap))
            return indexes.map { toolbar.getChildAt(it).run { bitmap.getPixel((left + right) / 2, (top + bottom) / 2) } }
        }
        // Previous (disabled on the first page), next, bookmark and more each look their own.
        val first = colours(0, 2, 4, 5)
        // Four distinct colours for four controls.
        assertEquals(first.toString(), 4, first.toSet().size)
        view.toolbar(2).performClick()
        idle(1000)
        view.toolbar(4).performClick()
        val last = colours(0, 2, 4)
        // Previous enabled, next disabled, the page bookmarked: each shows its new state.
        assertTrue(last.toString(), (0..2).all { last[it] != first[it] })
    }

    @Test
    fun nightModeFromTheMenuStays() {
        val uri = content("dark.pdf", pdf(1))
        var view = open(uri)
        assertFalse(view.night)
        view.menu("Night mode")
        assertTrue(view.night)
        // Night mode paints this dark background.
        assertEquals(Color.rgb(31, 32, 36), (view.background as ColorDrawable).color)
        opened.last().pause().stop().destroy()
        view = open(uri)
        // The reopened viewer is a new instance that still starts in night mode.
        assertTrue(view.night)
    }

    @Test
    fun saveShareAndPrint() {
        val bytes = pdf(2)
        val activity = start(content("report.pdf", bytes))
        val view = reader(activity).document
        await { view.renderedPageCount > 0 }

        view.menu("Save")
        // Save asks for a document named after the source file.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        assertEquals("report.pdf", request.getStringExtra(Intent.EXTRA_TITLE))
        val target = Uri.parse("content://docs.test/saved.pdf")
        val saved = ByteArrayOutputStream()
        // The output stream is registered before the result is delivered, since the copy starts
        // once it arrives.
        shadowOf(app.contentResolver).registerOutputStream(target, saved)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(target))
        // The copy runs off the main thread. It is complete when the byte count matches, and the
        // bytes are identical to the source.
        await { saved.size() == bytes.size }
        assertArrayEquals(bytes, saved.toByteArray())

        view.menu("Share")
        var chooser: Intent? = null
        // Started activities are taken one at a time until the chooser appears. Any others taken
        // along the way are dropped.
        await { shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER }?.also { chooser = it } != null }
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", send.type)
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared file goes through the app's FileProvider and keeps the source name.
        assertEquals("com.lorradex.schoolschedule.fileprovider", stream.authority)
        assertEquals("report.pdf", stream.lastPathSegment)

        // The spooler (stubs/host/ShadowPrintManager) saves what the viewer's adapter writes.
        view.menu("Print")
        // The spooled print job lands in the cache under print/, named after the document.
        val printed = File(app.cacheDir, "print/report.pdf")
        await { printed.length() == bytes.size.toLong() }
        assertArrayEquals(bytes, printed.readBytes())
    }

    @Test
    fun notAPdfShowsTheErrorPanelWhoseBackCloses() {
        // The app's own page, reached through its asset address, is no PDF.
        val activity = start(Uri.parse("https://appassets.androidplatform.net/assets/www/index.html"))
        val reader = reader(activity)
        await { reader.errorPanel != null }
        // The viewer logs the parse failure under the tag "PdfDocumentView", and the newest entry
        // carries this message.
        assertEquals("file not in PDF format or corrupted", ShadowLog.getLogsForTag("PdfDocumentView").last().throwable.message)
        // The document view stays in place but invisible behind the error panel.
        assertEquals(View.INVISIBLE, reader.document.visibility)
        assertEquals("Cannot open PDF", reader.titleView!!.text)
        // The panel holds a single button, which closes the viewer.
        val back = findAll<Button>(reader.errorPanel!!).single()
        assertEquals("Back", back.text)
        back.performClick()
        assertTrue(activity.isFinishing)
    }
}
