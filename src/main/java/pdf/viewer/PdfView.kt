/*
 * Shows a PDF as a scrolling list of page tiles inside a FrameLayout, drawn through the platform
 * PdfRenderer on one worker thread, with a floating page indicator, an optional scrubber, a
 * loading panel and an optional bottom toolbar. The adapter binds each page to a PageHolder and
 * queues a base render. While zoomed, renderDetails queues sharp bitmaps for the visible part of
 * each page. Per-holder generation counters let the main thread drop bitmaps from superseded
 * requests, and the volatile cancelled flag stops loading and rendering after dispose. Night mode,
 * bookmarks and reading position persist in a ViewerStateStore, and showDocument restores them
 * once the document is open.
 */
package pdf.viewer

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.pdf.PdfRenderer
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.text.InputType
import android.util.SparseArray
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.core.view.doOnLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.lorradex.schoolschedule.R
import com.lorradex.schoolschedule.WebViewSupplier

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** Native paged PDF viewer using Android's platform renderer. */
internal class PdfView(
    activity: ComponentActivity,
    val options: PdfReaderConfig,
    storeNamespace: String,
) : FrameLayout(activity) {
    /**
     * Hooks for the host, each invoked only when set. onReady fires from showDocument and onError
     * from showOpenError. onPageChanged receives a zero-based index and fires only when
     * updatePageIndicator sees a page different from the last one it reported.
     */
    var onReady: (() -> Unit)? = null
    var onError: (() -> Unit)? = null
    var onPageChanged: ((Int) -> Unit)? = null
    var onSingleTap: (() -> Unit)? = null
    /**
     * onShare and onPrint are filled by setupExportCallbacks, and onSave takes the function the
     * caller passes there.
     */
    var onShare: ((File?) -> Unit)? = null
    var onSave: ((File?) -> Unit)? = null
    var onPrint: ((File?) -> Unit)? = null

    private companion object {
        /**
         * currentPage returns this zero when there are no pages, so an empty document reads as
         * page 0. Check pageCount to tell the two apart.
         */
        const val NO_PAGE = 0
    }

    /**
     * Main-thread handler. Worker renders post their bitmap hand-off through it, and dispose
     * removes every callback still pending on it.
     */
    @JvmField internal val handler = Handler(Looper.getMainLooper())
    /**
     * One core thread, at most one thread and an unbounded queue, so the open, every render and
     * the final close run one at a time in submission order. PdfRenderer allows only one open page
     * at a time, so it is never touched from two threads.
     */
    internal val renderExecutor = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        LinkedBlockingQueue(),
    )
    /**
     * Holds the keys "night", "page", "pageFraction" and "bookmarks". When prefs is null, every
     * read and write in this class is skipped through the safe calls.
     */
    private val preferences = ViewerStateStore(activity, storeNamespace)
    private val density = resources.displayMetrics.density
    /**
     * Only the exact value "horizontal" selects paged horizontal mode; any other value gives
     * vertical continuous scrolling.
     */
    private val horizontal = options.orientation == "horizontal"
    private val systemNight = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
        Configuration.UI_MODE_NIGHT_YES
    /**
     * "dark" and "light" force the chrome; any other theme follows the system night flag.
     * darkChrome colours the toolbar, indicator and dialog, while night only affects the tiles,
     * and the background turns dark when either is set.
     */
    internal val darkChrome = when (options.theme) {
        "dark" -> true
        "light" -> false
        else -> systemNight
    }
    /**
     * Alpha 240 or 245 of 255 leaves the toolbar and indicator slightly translucent over the
     * pages.
     */
    internal val backgroundColor = if (darkChrome) Color.argb(240, 32, 33, 36)
    else Color.argb(245, 255, 255, 255)
    internal val textColor = if (darkChrome) Color.WHITE else Color.rgb(32, 33, 36)
    private val pageRecycler = ZoomRecyclerView(activity)
    private val layoutManager = LinearLayoutManager(
        context,
        if (horizontal) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL,
        false,
    )
    @JvmField internal val pageAdapter = PageAdapter()
    /**
     * Height-over-width ratio per page index, filled by showDocument. A missing index falls back
     * to defaultRatio, which starts at about 1.414 and becomes page 0's ratio once known.
     */
    internal val pageRatios = SparseArray<Double>()
    private var defaultRatio = sqrt(2.0)
    /**
     * Insertion-ordered set of holders that are created or bound and not yet recycled.
     * renderDetails, dropStaleDetails, setNight and dispose all walk it.
     */
    @JvmField internal val activeHolders = linkedSetOf<PageHolder>()
    private val loadingLayout = LinearLayout(activity)
    private val loadingText = TextView(activity)
    internal val progressBar = ProgressBar(activity)
    private val pageIndicator = TextView(activity)
    /**
     * Exists only in vertical mode with showScrubber set; every use goes through a safe call.
     */
    private val scrubber = if (options.showScrubber && !horizontal) PageScrubber(activity, options.accentColor) else null
    /**
     * These stay null when showToolbar is false, so each toolbar update is skipped through safe
     * calls.
     */
    internal var toolbarLayout: LinearLayout? = null
    private var pageLabel: TextView? = null
    private var previousButton: ImageButton? = null
    private var nextButton: ImageButton? = null
    private var bookmarkButton: ImageButton? = null
    /**
     * Used on the render worker. dispose closes the renderer and descriptor and deletes renderFile
     * there, after every task already queued.
     */
    @JvmField internal var pdfRenderer: PdfRenderer? = null
    @JvmField internal var fileDescriptor: ParcelFileDescriptor? = null
    internal var renderFile: File? = null

    /** Cancellation flag checked by loading and rendering. */
    @JvmField @Volatile internal var cancelled = false
    /**
     * Set by showDocument to the file that was opened.
     */
    var documentFile: File? = null
        private set
    private var closing = false
    var pageCount = 0
        private set
    private var startZoom = 0f
    /**
     * Passed to every tile. It is changed only by init and setNight, and setNight also stores it.
     */
    var night = false
        private set
    private var nightSetting: Boolean? = null
    /**
     * Starts at -1 so the first updatePageIndicator always reports, even for page 0.
     */
    private var lastReportedPage = -1
    /**
     * Starts true, so the toolbar shows once loaded. showIndicator stays silent while a toolbar
     * exists and this is true.
     */
    @JvmField internal var controlsVisible = true
    /**
     * -1 means no requested page. showDocument prefers any value of 0 or more over the stored
     * reading position.
     */
    internal var pendingPage = -1
    /**
     * Zero-based page indices kept sorted; adding a page twice keeps one entry.
     */
    private val bookmarks = sortedSetOf<Int>()
    /**
     * Each task is created once so removeCallbacks can cancel the pending instance before it is
     * posted again.
     */
    private val hideIndicatorTask = PdfTask(this, 4)
    private val scheduleUpdateTask = PdfTask(this, 5)

    val pageList: RecyclerView
        get() = pageRecycler

    /**
     * Order matters here: night is resolved before updateBackground and before the loading text
     * picks its colour. nightMode "on" gives true, "system" follows the system flag, and any other
     * value gives false.
     */
    init {
        // A stored choice wins over the configured night mode.
        night = preferences.prefs?.takeIf { it.contains("night") }?.getBoolean("night", false)
            ?: when (options.nightMode) {
                "on" -> true
                "system" -> systemNight
                else -> false
            }
        updateBackground()
        pageRecycler.layoutManager = layoutManager
        pageRecycler.adapter = pageAdapter
        // No item animator, so notifyDataSetChanged rebinds the pages without change animations.
        pageRecycler.itemAnimator = null
        // With no view cache, a holder leaving the screen goes straight through onViewRecycled,
        // which frees its bitmaps. The pool keeps at most 4 spare holders of view type 0, the only
        // type the adapter uses.
        pageRecycler.setItemViewCacheSize(0)
        pageRecycler.recycledViewPool.setMaxRecycledViews(0, 4)
        pageRecycler.verticalMode = !horizontal
        pageRecycler.setContinuous(!horizontal)
        pageRecycler.setZoomEnabled(options.zoomEnabled)
        pageRecycler.overScrollMode = View.OVER_SCROLL_NEVER
        // In horizontal mode each item fills the list (see onBindViewHolder), and the snap helper
        // settles every fling on a single page.
        if (horizontal) PagerSnapHelper().attachToRecyclerView(pageRecycler)
        pageRecycler.setOnSingleTap(PdfViewCallback(this, 7))
        pageRecycler.setOnTransformChanged(PdfViewCallback(this, 8))
        pageRecycler.setOnTransformSettled(PdfViewCallback(this, 0))
        pageRecycler.addOnScrollListener(PageScrollListener(this))
        // FrameLayout draws children in the order they are added, so the list is added first and
        // the scrubber, indicator, loading panel and toolbar all draw above it.
        addView(pageRecycler, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        scrubber?.let { scrub ->
            scrub.label = ActivityAction(activity, this, 2)
            scrub.onScrub = ScrubListener(this, 2)
            scrub.onScrubEnd = PdfViewCallback(this, 1)
            addView(scrub, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        pageIndicator.setTextColor(textColor)
        pageIndicator.textSize = 13f
        pageIndicator.setPadding(px(12), px(6), px(12), px(6))
        pageIndicator.background = GradientDrawable().apply {
            cornerRadius = px(16).toFloat()
            setColor(backgroundColor)
        }
        pageIndicator.elevation = px(3).toFloat()
        // Starts invisible. showIndicator raises it and hideIndicator fades it out. Accessibility
        // skips it because each tile's content description already gives the page and count.
        pageIndicator.alpha = 0f
        pageIndicator.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(
            pageIndicator,
            LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL or Gravity.TOP).apply { topMargin = px(12) },
        )
        loadingLayout.orientation = LinearLayout.VERTICAL
        loadingLayout.gravity = Gravity.CENTER
        loadingLayout.setPadding(px(32), px(32), px(32), px(32))
        progressBar.isIndeterminate = true
        progressBar.indeterminateTintList = ColorStateList.valueOf(options.accentColor)
        loadingLayout.addView(progressBar, LinearLayout.LayoutParams(px(40), px(40)))
        loadingText.text = ShellTextStore.text(activity, R.string.pdf_loading)
        // White when either flag is set, because updateBackground paints the view dark in both
        // cases.
        loadingText.setTextColor(if (darkChrome || night) Color.WHITE else Color.rgb(32, 33, 36))
        loadingText.gravity = Gravity.CENTER
        loadingText.setPadding(0, px(12), 0, 0)
        loadingLayout.addView(loadingText, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(loadingLayout, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // The toolbar stays GONE until showDocument shows it. Being clickable, it consumes touches
        // so taps on it do not reach the list underneath.
        if (options.showToolbar) {
            val toolbar = LinearLayout(context)
            toolbar.orientation = LinearLayout.HORIZONTAL
            toolbar.gravity = Gravity.CENTER_VERTICAL
            toolbar.setPadding(px(4), 0, px(4), 0)
            toolbar.setBackgroundColor(backgroundColor)
            toolbar.elevation = px(6).toFloat()
            toolbar.minimumHeight = px(52)
            toolbar.visibility = View.GONE
            toolbar.isClickable = true
            previousButton = createToolbarButton(R.drawable.lorradex_ic_chevron_left, R.string.pdf_previous, PdfViewCallback(this, 3))
            toolbar.addView(previousButton)
            pageLabel = TextView(context).apply {
                setTextColor(textColor)
                textSize = 15f
                gravity = Gravity.CENTER
                minWidth = px(72)
                setPadding(px(8), px(12), px(8), px(12))
                background = rippleBackground(false)
                contentDescription = ShellTextStore.text(context, R.string.pdf_page)
                setOnClickListener { showPageDialog() }
            }
            toolbar.addView(pageLabel)
            nextButton = createToolbarButton(R.drawable.lorradex_ic_chevron_right, R.string.pdf_next, PdfViewCallback(this, 4))
            toolbar.addView(nextButton)
            // A zero-width spacer with weight 1 takes the free space and pushes the bookmark and
            // more buttons to the far end.
            toolbar.addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))
            if (options.bookmarksEnabled) {
                bookmarkButton = createToolbarButton(R.drawable.lorradex_ic_bookmark, R.string.pdf_bookmark, PdfViewCallback(this, 5))
                toolbar.addView(bookmarkButton)
            }
            @Suppress("UNCHECKED_CAST")
            val moreButton = createToolbarButton(R.drawable.lorradex_ic_more, R.string.pdf_more, WebViewSupplier(1) as () -> Unit)
            // This replaces the click listener set by createToolbarButton, so a click runs
            // MenuButtonListener and never the function passed above.
            moreButton.setOnClickListener(MenuButtonListener(this, moreButton, 2))
            toolbar.addView(moreButton)
            toolbarLayout = toolbar
            addView(toolbar, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        }
    }

    /**
     * A holder for one page tile. Worker tasks capture a generation at submit time, and their
     * result is used only if the counter is unchanged. renderGeneration guards the base bitmap and
     * cancelGeneration guards the detail bitmap.
     */
    inner class PageHolder(val tileView: PageTileView) : RecyclerView.ViewHolder(tileView) {
        var pageIndex = RecyclerView.NO_POSITION
        var renderFuture: Future<*>? = null
        var detailFuture: Future<*>? = null
        @Volatile var renderGeneration = 0
        @Volatile var cancelGeneration = 0

        /**
         * The generation is bumped first so a render already running finds itself stale.
         * cancel(false) only stops queued work and does not interrupt a running render. purge
         * removes cancelled futures from the queue. The bitmap is detached and the view
         * invalidated before recycle, so a recycled bitmap is never drawn.
         */
        fun recycle() {
            renderGeneration++
            renderFuture?.cancel(false)
            renderFuture = null
            clearTile()
            renderExecutor.purge()
            val obsolete = tileView.base
            tileView.base = null
            tileView.invalidate()
            obsolete?.recycle()
        }

        /**
         * Does for the detail bitmap what recycle does for the base. It bumps cancelGeneration,
         * which the detail task checks both on the worker and again before the main-thread
         * hand-off.
         */
        fun clearTile() {
            cancelGeneration++
            detailFuture?.cancel(false)
            detailFuture = null
            val obsolete = tileView.detail
            tileView.detail = null
            tileView.detailRect.setEmpty()
            tileView.detailScale = 0f
            tileView.invalidate()
            obsolete?.recycle()
        }
    }

    inner class PageAdapter : RecyclerView.Adapter<PageHolder>() {
        /**
         * Returns pageCount, which stays zero until showDocument, so nothing is bound before the
         * document opens.
         */
        override fun getItemCount(): Int = pageCount

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
            val tile = PageTileView(context).apply {
                setFitWholePage(horizontal)
                elevation = density * 2
            }
            return PageHolder(tile).also(activeHolders::add)
        }

        /**
         * The holder may still carry another page's bitmaps and tasks, so it is recycled before
         * the new index is set. It is re-added to activeHolders because onViewRecycled removed it.
         */
        override fun onBindViewHolder(holder: PageHolder, position: Int) {
            val tile = holder.tileView
            activeHolders.add(holder)
            holder.recycle()
            holder.pageIndex = position
            val ratio = pageRatios[position] ?: defaultRatio
            tile.setRatio(ratio)
            tile.setNight(night)
            val parameters = if (horizontal) {
                RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            } else {
                // The height is estimated from the list width so scrolling can start before
                // rendering. For example, width 1048 px at ratio 1.414 gives 1481 px. The value is
                // clamped to the range 1 to 100000.
                val estimatedHeight = (pageWidth * ratio).toInt().coerceIn(1, 100_000)
                RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, estimatedHeight)
            }
            // These 8 dp margins on each side match the px(8) * 2 subtracted in pageWidth,
            // loadTile and scrollToPageFraction.
            parameters.setMargins(px(8), px(8), px(8), px(8))
            tile.layoutParams = parameters
            tile.contentDescription = ShellTextStore.text(context, R.string.pdf_page_description, position + 1, pageCount)
            loadTile(holder)
        }

        /**
         * Detaching recycled the bitmaps, so a reattached holder with no base bitmap and no
         * pending render is queued again.
         */
        override fun onViewAttachedToWindow(holder: PageHolder) {
            if (holder.tileView.base == null && holder.renderFuture == null) loadTile(holder)
        }

        /**
         * Bitmaps are freed on detach, so only pages attached to the window hold page memory.
         */
        override fun onViewDetachedFromWindow(holder: PageHolder) {
            holder.recycle()
        }

        override fun onViewRecycled(holder: PageHolder) {
            holder.recycle()
            // NO_POSITION makes loadTile and renderDetails skip this holder until it is bound
            // again.
            holder.pageIndex = RecyclerView.NO_POSITION
            activeHolders.remove(holder)
        }
    }

    private fun loadTile(holder: PageHolder) {
        // The render is skipped before the first layout (width 0), after dispose, or for an
        // unbound holder. onViewAttachedToWindow and rebinding retry it later.
        if (cancelled || pageRecycler.width <= 0 || holder.pageIndex < 0) return
        val requestGeneration = holder.renderGeneration
        val pageIndex = holder.pageIndex
        val renderWidth = pageWidth
        // The render box is the list's size minus the margins. For example, a 1080 x 2000 px list
        // at density 2 gives 1048 x 1968 px.
        val renderHeight = (pageRecycler.height - px(8) * 2).coerceAtLeast(1)
        // The generation captured here goes to TileTask with the page and size. Recycling the
        // holder afterwards makes that value stale.
        holder.renderFuture = renderExecutor.submit(TileTask(this, holder, requestGeneration, pageIndex, renderWidth, renderHeight))
    }

    /**
     * In vertical mode the probe is the top edge of the visible area. It finds the child whose
     * bounds, margins included, contain that edge, and returns how far down that child the edge
     * lies. For example, a probe at 300 over a child with top -200 and height 1000 gives 0.5.
     * Horizontal mode, or no child matching, gives currentPage with fraction 0.
     */
    val pageAndFraction: Pair<Int, Float>
        get() {
            if (horizontal) return Pair(currentPage, 0f)
            val probeY = pageRecycler.visibleRect().top
            val rect = Rect()
            for (childIndex in 0 until pageRecycler.childCount) {
                val child = pageRecycler.getChildAt(childIndex)
                layoutManager.getDecoratedBoundsWithMargins(child, rect)
                if (probeY >= rect.top && probeY < rect.bottom) {
                    val pageIndex = pageRecycler.getChildAdapterPosition(child)
                    if (pageIndex != RecyclerView.NO_POSITION) {
                        return Pair(pageIndex,
                            ((probeY - rect.top) / rect.height().coerceAtLeast(1)).coerceIn(0f, 1f))
                    }
                }
            }
            return Pair(currentPage, 0f)
        }

    @Throws(IOException::class)
    fun writePdfToFile(open: () -> InputStream, file: File) {
        open().use { input ->
            file.outputStream().use { out ->
                val buffer = ByteArray(64 * 1024)
                var total = 0L
                while (true) {
                    check(!cancelled) { "cancelled" }
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    require(total <= 100L * 1024L * 1024L) { "PDF exceeds 100 MB" }
                    out.write(buffer, 0, read)
                }
            }
        }
    }

    /**
     * Rounds to the nearest pixel; for example, 8 dp at density 2.625 gives 21 px.
     */
    fun px(dp: Int): Int = (dp * density).roundToInt()

    /**
     * Returns true only when the list was zoomed and has now been reset.
     */
    fun resetZoomIfNeeded(): Boolean {
        val recycler = pageRecycler
        if (!recycler.isZoomed()) return false
        recycler.resetZoom()
        return true
    }

    val pageWidth: Int
        get() = (pageRecycler.width - px(8) * 2).coerceAtLeast(1)

    /**
     * Each button is a 48 dp square tinted with textColor, and its click runs onClick unless a
     * later setOnClickListener replaces it.
     */
    fun createToolbarButton(
        icon: Int,
        contentDesc: Int,
        onClick: () -> Unit,
    ): ImageButton = ImageButton(context).apply {
        setImageResource(icon)
        imageTintList = ColorStateList.valueOf(textColor)
        background = rippleBackground(true)
        contentDescription = ShellTextStore.text(context, contentDesc)
        layoutParams = LinearLayout.LayoutParams(px(48), px(48))
        setOnClickListener { onClick() }
    }

    /**
     * The probe sits at the horizontal centre. Vertically it is at the middle in horizontal mode
     * and 25% down the visible area otherwise, so a page counts as current once it covers that
     * line. The fallback is clamped because findFirstVisibleItemPosition returns NO_POSITION (-1)
     * when there are no children.
     */
    val currentPage: Int
        get() {
            if (pageCount == 0) return NO_PAGE
            val recycler = pageRecycler
            val rect = recycler.visibleRect()
            val probeX = (rect.left + rect.right) / 2f
            val probeY = if (horizontal) {
                (rect.top + rect.bottom) / 2f
            } else {
                rect.top + (rect.bottom - rect.top) * 0.25f
            }
            // At the end of the list, with the pan at its lowest limit (height × (1 − zoom), e.g.
            // −1000 for height 1000 at zoom 2, plus 1 px slack), the page comes from
            // layoutManager.findLastVisibleItemPosition() instead of the probe.
            if (!horizontal && !recycler.canScrollVertically(1) &&
                recycler.panY <= recycler.height * (1f - recycler.zoom) + 1f
            ) {
                return layoutManager.findLastVisibleItemPosition()
                    .takeIf { it != RecyclerView.NO_POSITION }
                    ?: NO_PAGE
            }
            val rect2 = Rect()
            var visiblePage: Int? = null
            for (childIndex in 0 until recycler.childCount) {
                val child = recycler.getChildAt(childIndex)
                layoutManager.getDecoratedBoundsWithMargins(child, rect2)
                if (probeX >= rect2.left &&
                    probeX < rect2.right &&
                    probeY >= rect2.top &&
                    probeY < rect2.bottom
                ) {
                    visiblePage = recycler.getChildAdapterPosition(child)
                        .takeIf { it != RecyclerView.NO_POSITION }
                    break
                }
            }
            return visiblePage ?: layoutManager.findFirstVisibleItemPosition().coerceAtLeast(NO_PAGE)
        }

    /**
     * Counts of active holders that currently hold a base bitmap or a detail bitmap.
     */
    val renderedPageCount: Int
        get() = activeHolders.count { holder -> holder.tileView.base != null }

    val detailTileCount: Int
        get() = activeHolders.count { holder -> holder.tileView.detail != null }

    val zoom: Float
        get() = pageRecycler.zoom

    fun saveReadingPosition() {
        // Does nothing when rememberPosition is off, when there are no pages, or after dispose.
        // dispose therefore calls this before setting cancelled.
        if (!options.rememberPosition || pageCount == 0 || cancelled) return
        val (page, fraction) = pageAndFraction
        preferences.prefs?.edit()?.putInt("page", page)
            ?.putFloat("pageFraction", fraction.coerceIn(0f, 1f))?.apply()
    }

    /**
     * Debounces updates: any number of calls within 120 ms run scheduleUpdateTask once, 120 ms
     * after the last call.
     */
    fun scheduleUpdate() {
        handler.removeCallbacks(scheduleUpdateTask)
        handler.postDelayed(scheduleUpdateTask, 120L)
    }

    fun updateChrome() {
        if (pageCount == 0) return
        updatePageIndicator()
        showIndicator()
        // The thumb is left alone while it is being dragged, so it follows the finger. The
        // fraction is offset over (range - extent); for example, range 20000, extent 2000 and
        // offset 9000 give 0.5.
        scrubber?.takeUnless { it.dragging }?.let { scrubber ->
            val verticalRange = pageRecycler.computeVerticalScrollRange() -
                pageRecycler.computeVerticalScrollExtent()
            scrubber.fraction = (
                if (verticalRange > 0) {
                    pageRecycler.computeVerticalScrollOffset().toFloat() / verticalRange
                } else 0f
            )
            val hideRunnable = scrubber.hideAction
            // The scrubber is shown only for documents of 2 or more pages. It fades in over 120 ms
            // and hides 1.5 s after the last update, because each call moves the hide runnable
            // back.
            if (scrubber.pageCount >= 2) {
                scrubber.removeCallbacks(hideRunnable)
                if (scrubber.alpha < 1f) {
                    scrubber.animate().alpha(1f).setDuration(120L).start()
                }
                scrubber.postDelayed(hideRunnable, 1500L)
            }
        }
    }

    /**
     * Horizontal mode ignores the fraction. In vertical mode the offset places the page's top
     * above the list top by that fraction of its height plus both margins. For example, width
     * 1048, ratio 1.414 and density 2 give (1481 + 32) × 0.5, an offset of -756.
     */
    fun scrollToPageFraction(requestedFraction: Float, requestedPage: Int) {
        if (horizontal) {
            layoutManager.scrollToPosition(requestedPage)
            return
        }
        val ratio = pageRatios[requestedPage] ?: defaultRatio
        val requestedPageHeight = (pageWidth * ratio).toInt()
        val requestedOffset = -(requestedFraction * (requestedPageHeight + px(8) * 2)).toInt()
        layoutManager.scrollToPositionWithOffset(requestedPage, requestedOffset)
    }

    fun goToPage(pageIndex: Int) {
        if (pageCount == 0) return
        if (horizontal) {
            // Horizontal mode drops the whole transform. Vertical mode keeps the zoom and zeroes
            // only the pan across the scrolling axis.
            pageRecycler.resetTransform()
        } else {
            if (pageRecycler.verticalMode) pageRecycler.panX = 0f else pageRecycler.panY = 0f
            pageRecycler.invalidate()
        }
        // The index is clamped into the document; for example, 50 in a 10-page file gives 9. The
        // posted task runs after the scroll has been laid out, as in showDocument.
        val target = pageIndex.coerceIn(0, pageCount - 1)
        layoutManager.scrollToPositionWithOffset(target, 0)
        pageRecycler.post(PdfTask(this, 2))
    }

    fun scrollByPages(delta: Int) {
        if (pageCount == 0) return
        // Moving to an adjacent page while unzoomed scrolls smoothly. Longer jumps, or any move
        // while zoomed, go through goToPage. For example, page 3 with delta 1 scrolls and delta 5
        // jumps.
        val target = (currentPage + delta).coerceIn(0, pageCount - 1)
        if (kotlin.math.abs(target - currentPage) <= 1 && !pageRecycler.isZoomed()) {
            layoutManager.startSmoothScroll(ScrollRequest(context).apply {
                targetPosition = target
            })
        } else {
            goToPage(target)
        }
    }

    /**
     * Resolves the theme's ripple drawable. It returns null when the attribute resolves to no
     * resource id, and the view then has no background.
     */
    fun rippleBackground(borderless: Boolean): Drawable? {
        val typedValue = TypedValue()
        context.theme.resolveAttribute(
            if (borderless) android.R.attr.selectableItemBackgroundBorderless
            else android.R.attr.selectableItemBackground,
            typedValue,
            true,
        )
        return if (typedValue.resourceId != 0) context.getDrawable(typedValue.resourceId) else null
    }

    fun showIndicator() {
        // Stays silent when the indicator is disabled, when there are no pages, or while a toolbar
        // is showing its own page label. Otherwise it cancels any running fade, shows at full
        // opacity and reschedules the hide to 1.5 s.
        if (!options.showPageIndicator || pageCount == 0 || (toolbarLayout?.takeIf { controlsVisible } != null)) return
        handler.removeCallbacks(hideIndicatorTask)
        pageIndicator.animate().cancel()
        pageIndicator.alpha = 1f
        handler.postDelayed(hideIndicatorTask, 1500L)
    }

    /**
     * The text field is one-based. A zero-based seek bar from 0 to pageCount - 1, plus first and
     * last buttons, appears only for documents of two or more pages.
     */
    fun showPageDialog() {
        if (pageCount == 0) return
        val dialogTheme = if (darkChrome) android.R.style.Theme_Material_Dialog_Alert
        else android.R.style.Theme_Material_Light_Dialog_Alert
        val wrapper = ContextThemeWrapper(context, dialogTheme)
        val editText = EditText(wrapper).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            imeOptions = EditorInfo.IME_ACTION_GO
            hint = ShellTextStore.text(context, R.string.pdf_page_number, 1, pageCount)
            setText((currentPage + 1).toString())
            selectAll()
        }
        val linearLayout = LinearLayout(wrapper).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(24), px(8), px(24), 0)
            addView(editText)
        }
        // The first and last buttons are built before the dialog exists, so they get this
        // reference, which is filled right after create.
        val dialogRef = Ref.ObjectRef<AlertDialog>()
        if (pageCount > 1) {
            // Shared between the seek bar and the text field while one updates the other.
            val syncing = Ref.BooleanRef()
            val seekBar = SeekBar(wrapper).apply {
                max = pageCount - 1
                progress = currentPage
                progressTintList = ColorStateList.valueOf(options.accentColor)
                thumbTintList = ColorStateList.valueOf(options.accentColor)
                setPadding(px(8), px(16), px(8), px(8))
                setOnSeekBarChangeListener(SeekListener(syncing, editText))
            }
            editText.addTextChangedListener(PageNumberWatcher(syncing, this, seekBar))
            linearLayout.addView(seekBar)
            linearLayout.addView(LinearLayout(wrapper).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(makeDialogButton(wrapper, dialogRef, R.string.pdf_go_first, 0))
                addView(View(wrapper), LinearLayout.LayoutParams(0, 1, 1f))
                addView(makeDialogButton(wrapper, dialogRef, R.string.pdf_go_last, pageCount - 1))
            })
        }
        val dialog = AlertDialog.Builder(context, dialogTheme)
            .setTitle(ShellTextStore.text(context, R.string.pdf_page))
            .setView(linearLayout)
            .setPositiveButton(ShellTextStore.text(context, R.string.go), null)
            .setNegativeButton(ShellTextStore.text(context, R.string.cancel), null)
            .create()
        dialogRef.element = dialog
        val delegate = PageDialogSubmitter(editText, this, dialog)
        editText.setOnEditorActionListener(PageDialogEditorAction(delegate))
        dialog.setOnShowListener(PageDialogShowListener(dialog, this, delegate))
        // Asks for the soft keyboard to be visible when the dialog shows, so the selected page
        // number can be typed over at once.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
    }

    private fun makeDialogButton(
        wrapper: ContextThemeWrapper,
        dialogRef: Ref.ObjectRef<AlertDialog>,
        label: Int,
        page: Int,
    ): Button {
        val button = Button(wrapper, null, android.R.attr.borderlessButtonStyle)
        button.text = ShellTextStore.text(button.context, label)
        button.setTextColor(options.accentColor)
        button.isAllCaps = false
        button.setOnClickListener(DialogPageClickListener(this, page, dialogRef))
        return button
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The position is captured before super, while the children are still laid out at the old
        // size. It is restored by a posted runnable once the new layout runs, and only when there
        // are pages, this is not the first sizing and the size really changed.
        val restoredPosition = if (pageCount > 0 && oldw > 0) pageAndFraction else null
        super.onSizeChanged(w, h, oldw, oldh)
        if (restoredPosition != null && (w != oldw || h != oldh)) {
            handler.post(PdfViewerRunnable(this, restoredPosition, 7))
        }
    }

    val bookmarkedPages: List<Int>
        get() = bookmarks.toList()

    fun toggleBookmark() {
        if (pageCount == 0) return
        val pageIndex = currentPage
        // remove returns false when the page was not bookmarked, and the page is then added. The
        // set is saved as a comma list, so {2, 7} is stored as "2,7".
        if (!bookmarks.remove(pageIndex)) {
            bookmarks.add(pageIndex)
            Toast.makeText(context, ShellTextStore.text(context, R.string.pdf_bookmarked, pageIndex + 1), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, ShellTextStore.text(context, R.string.pdf_bookmark_removed), Toast.LENGTH_SHORT).show()
        }
        preferences.prefs?.edit()?.putString("bookmarks", bookmarks
            .mapNotNull { page -> page.takeIf { it >= 0 } }.distinct().sorted().joinToString(","))?.apply()
        updatePageIndicator()
    }

    fun updateBackground() {
        val color = if (darkChrome || night) Color.rgb(31, 32, 36) else Color.rgb(235, 237, 241)
        setBackgroundColor(color)
    }

    /**
     * Updates the attached tiles directly instead of rebinding them, and stores the value so init
     * uses it on the next open.
     */
    fun setNight(value: Boolean) {
        night = value
        activeHolders.forEach { holder -> holder.tileView.setNight(value) }
        updateBackground()
        preferences.prefs?.edit()?.putBoolean("night", value)?.apply()
    }

    fun updatePageIndicator() {
        if (pageCount == 0) return
        val visiblePage = currentPage
        // The label is one-based. Previous and next are disabled and dimmed to 38% opacity at the
        // ends; for example, index 9 of 10 disables next.
        val label = ShellTextStore.text(context, R.string.pdf_page_number, visiblePage + 1, pageCount)
        pageIndicator.text = label
        pageLabel?.text = label
        previousButton?.isEnabled = visiblePage > 0
        previousButton?.alpha = if (visiblePage > 0) 1f else 0.38f
        nextButton?.isEnabled = visiblePage + 1 < pageCount
        nextButton?.alpha = if (visiblePage + 1 < pageCount) 1f else 0.38f
        bookmarkButton?.let { button ->
            val bookmarked = bookmarks.contains(visiblePage)
            button.setImageResource(if (bookmarked) R.drawable.lorradex_ic_bookmark_added else R.drawable.lorradex_ic_bookmark)
            button.imageTintList = ColorStateList.valueOf(if (bookmarked) options.accentColor else textColor)
            button.contentDescription = ShellTextStore.text(context,
                if (bookmarked) R.string.pdf_remove_bookmark else R.string.pdf_bookmark)
        }
        if (visiblePage != lastReportedPage) {
            lastReportedPage = visiblePage
            onPageChanged?.invoke(visiblePage)
        }
    }

    /**
     * A blank document name becomes "document" for the share and print actions.
     */
    fun setupExportCallbacks(activity: ComponentActivity, save: (File?) -> Unit) {
        var fileBaseName = options.documentName
        if (fileBaseName.isBlank()) fileBaseName = "document"
        onShare = ActivityAction(activity, fileBaseName, 0)
        onPrint = ActivityAction(activity, fileBaseName, 1)
        onSave = save
    }

    var opened = false

    /** Opens the document on the calling thread, the render worker; [streamFactory] gives its bytes. */
    fun open(streamFactory: () -> Any?) = PdfViewerRunnable(DeferredAction(this, streamFactory, 0), this, 8).run()

    /** Runs [load] unless the viewer was closed while it waited for the worker. */
    fun deliver(load: () -> Unit) {
        if (!cancelled) load()
    }

    /**
     * Shows the opened document (posted by the worker, see PdfViewerRunnable case 8): its pages, the toolbar, and
     * the bookmarks and reading position stored by earlier opens.
     */
    fun showDocument(file: File, total: Int, ratios: SparseArray<Double>) {
        // The post can arrive after dispose, so a closed viewer ignores it.
        if (cancelled) return
        documentFile = file
        for (i in 0 until ratios.size()) pageRatios.put(ratios.keyAt(i), ratios.valueAt(i))
        // Pages whose ratio is not measured yet take the first page's.
        defaultRatio = ratios[0] ?: defaultRatio
        pageCount = total
        scrubber?.pageCount = total
        // Stored bookmarks that are not numbers or fall outside 0 until total are dropped. The set
        // merges them with any already present.
        preferences.prefs?.getString("bookmarks", null)?.split(',')
            ?.mapNotNull { it.toIntOrNull()?.takeIf { page -> page in 0 until total } }?.let(bookmarks::addAll)
        loadingLayout.visibility = View.GONE
        toolbarLayout?.visibility = View.VISIBLE
        pageAdapter.notifyDataSetChanged()
        // A page kept in the activity's saved state wins over the stored reading position.
        val stored = preferences.prefs?.takeIf { options.rememberPosition && pendingPage < 0 && it.contains("page") }
        // The page is clamped to the last one; for example, a stored 12 in a 10-page file gives 9.
        val page = (if (pendingPage >= 0) pendingPage else stored?.getInt("page", 0) ?: 0).coerceIn(0, total - 1)
        val fraction = stored?.getFloat("pageFraction", 0f) ?: 0f
        // Scrolled once the pages are laid out at the list's width, which the fraction's offset needs.
        // The page label and buttons are refreshed after it, as goToPage does: no scroll event may follow.
        pageRecycler.doOnLayout { pageRecycler.post { scrollToPageFraction(fraction, page); pageRecycler.post(PdfTask(this, 2)) } }
        // Called before the posted scroll runs, so the host sees the ready state while the list
        // still shows the first page.
        onReady?.invoke()
    }

    /** The document could not be opened (PdfViewerRunnable case 8): [onError] shows the reader's panel. */
    fun showOpenError() {
        if (cancelled) return
        onError?.invoke()
    }

    /** A tap shows or hides the toolbar; hiding ends after the fade (PdfViewerRunnable case 9). */
    fun toggleControls() {
        // Does nothing without a toolbar or before the document opens.
        val toolbar = toolbarLayout ?: return
        if (pageCount == 0) return
        controlsVisible = !controlsVisible
        toolbar.animate().cancel()
        if (controlsVisible) {
            toolbar.visibility = View.VISIBLE
            toolbar.animate().alpha(1f).setDuration(150L).start()
        } else {
            toolbar.animate().alpha(0f).setDuration(150L).withEndAction(PdfViewerRunnable(this, toolbar, 9)).start()
            // controlsVisible is already false here, so showIndicator passes its toolbar check and
            // the indicator takes over from the hidden label.
            showIndicator()
        }
    }

    fun hideIndicator() {
        // A 250 ms fade; showIndicator cancels it if it is called again.
        pageIndicator.animate().alpha(0f).setDuration(250L).start()
    }

    /** Scrolls so the list's offset is [fraction] of its range, as the scrubber's thumb shows it. */
    fun scrubTo(fraction: Float) {
        val range = pageRecycler.computeVerticalScrollRange() - pageRecycler.computeVerticalScrollExtent()
        // Scrolls by the gap between the target and the current offset. For example, range 18000
        // and fraction 0.25 give target 4500, so from offset 3000 it scrolls by 1500.
        pageRecycler.scrollBy(0, (fraction * range).roundToInt() - pageRecycler.computeVerticalScrollOffset())
    }

    /** While the zoom changes, detail tiles rendered for another zoom are dropped. */
    fun dropStaleDetails() {
        // The scale is compared exactly, so any zoom step drops the details rendered at the
        // previous zoom.
        activeHolders.filter { it.tileView.detail != null && it.tileView.detailScale != zoom }.forEach { it.clearTile() }
    }

    /**
     * Renders the visible part of each page sharp at the current zoom, over its base bitmap. Without
     * zoom the detail tiles are dropped.
     */
    fun renderDetails() {
        val zoom = pageRecycler.zoom
        val visible = pageRecycler.visibleRect()
        for (holder in activeHolders) {
            val tile = holder.tileView
            val page = tile.pageBounds()
            // The part of the page on screen, in the tile's pixels.
            val part = Rect()
            // intersect clips part to the page bounds in place, so the clipped rectangle is what
            // gets rendered and compared with detailRect.
            RectF(visible).apply { offset(-tile.left.toFloat(), -tile.top.toFloat()) }.roundOut(part)
            if (!pageRecycler.isZoomed() || tile.base == null || holder.pageIndex < 0 || !part.intersect(page)) {
                if (tile.detail != null || holder.detailFuture != null) holder.clearTile()
                continue
            }
            // A detail already at this zoom and rectangle is kept, so repeated calls without
            // movement queue nothing.
            if (tile.detail != null && tile.detailScale == zoom && tile.detailRect == part) continue
            holder.clearTile()
            val generation = holder.cancelGeneration
            val pageIndex = holder.pageIndex
            holder.detailFuture = renderExecutor.submit(Runnable {
                val renderer = pdfRenderer
                // Checked before allocating, so stale requests still in the queue cost no bitmap.
                if (cancelled || renderer == null || holder.cancelGeneration != generation) return@Runnable
                // The bitmap is the visible part at the current zoom; for example, 500 x 400 px at
                // zoom 2.5 gives 1250 x 1000.
                val bitmap = Bitmap.createBitmap((part.width() * zoom).roundToInt().coerceAtLeast(1),
                    (part.height() * zoom).roundToInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                // Filled white first, so areas the page does not paint show white and not
                // transparent.
                bitmap.eraseColor(Color.WHITE)
                renderer.openPage(pageIndex).use { pdfPage ->
                    // Page points to bitmap pixels: the page fills [page] in the tile, [zoom] times
                    // larger on screen, and the bitmap starts at the corner of [part].
                    val matrix = Matrix()
                    // For example, a tile page 1048 px wide at zoom 2 over a 612-point page scales
                    // by 1048 × 2 / 612, about 3.42. The translation then moves part's corner to
                    // the bitmap origin.
                    matrix.setScale(page.width() * zoom / pdfPage.width, page.height() * zoom / pdfPage.height)
                    matrix.postTranslate((page.left - part.left) * zoom, (page.top - part.top) * zoom)
                    pdfPage.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                }
                handler.post {
                    // Checked again on the main thread, since clearTile or dispose may have run
                    // during the render. A bitmap nobody takes is recycled here.
                    if (!cancelled && holder.cancelGeneration == generation) {
                        tile.detail = bitmap
                        tile.detailRect.set(part)
                        tile.detailScale = zoom
                        tile.invalidate()
                    } else {
                        bitmap.recycle()
                    }
                }
            })
        }
    }

    /**
     * Closes the document: the reading position is saved first (saveReadingPosition does nothing
     * once cancelled); the renderer is closed and the cache copy deleted on the worker, after any
     * render already running.
     */
    fun dispose() {
        // Saves first, because saveReadingPosition does nothing once cancelled is set. Clearing
        // the handler drops pending indicator and update tasks. Hand-offs posted later still check
        // cancelled and recycle their bitmaps.
        saveReadingPosition()
        cancelled = true
        handler.removeCallbacksAndMessages(null)
        activeHolders.forEach { it.recycle() }
        // Queued behind earlier tasks, so the renderer closes only after them. shutdown lets the
        // queue finish but rejects new submissions.
        renderExecutor.execute {
            pdfRenderer?.close()
            fileDescriptor?.close()
            renderFile?.delete()
        }
        renderExecutor.shutdown()
    }
}
