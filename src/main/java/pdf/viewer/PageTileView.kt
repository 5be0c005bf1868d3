package pdf.viewer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * One page: its [base] bitmap stretched over the page's area, and over it the sharper [detail]
 * bitmap of the zoomed part in [detailRect] (this view's pixels, rendered at zoom [detailScale]).
 * White until the base is rendered; night mode inverts the colours.
 */
internal class PageTileView(context: Context) : View(context) {
    var base: Bitmap? = null
    var detail: Bitmap? = null
    val detailRect = Rect()
    var detailScale = 0f
    /** In whole-page mode the page keeps its ratio inside the view, centred; else it fills the view. */
    @Volatile var wholePage = false
        private set
    private var ratio = sqrt(2.0)
    private val pagePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val blankPaint = Paint().apply { color = Color.WHITE }
    private val bounds = Rect()

    fun setFitWholePage(fit: Boolean) {
        wholePage = fit
        invalidate()
    }

    fun setRatio(value: Double) {
        ratio = value
        invalidate()
    }

    fun setNight(night: Boolean) {
        // Night mode turns the white page dark and its black text light.
        pagePaint.colorFilter = if (night) ColorMatrixColorFilter(ColorMatrix(floatArrayOf(
            -1f, 0f, 0f, 0f, 255f,
            0f, -1f, 0f, 0f, 255f,
            0f, 0f, -1f, 0f, 255f,
            0f, 0f, 0f, 1f, 0f,
        ))) else null
        blankPaint.color = if (night) Color.BLACK else Color.WHITE
        invalidate()
    }

    /** The page's area in this view's pixels. */
    fun pageBounds(): Rect {
        if (!wholePage || width <= 0 || height <= 0) return Rect(0, 0, width, height)
        // A page taller than the view's ratio fills its height, else its width.
        val fitWidth = if (height / width.toDouble() > ratio) width else (height / ratio).roundToInt()
        val fitHeight = (fitWidth * ratio).roundToInt().coerceAtMost(height)
        val left = (width - fitWidth) / 2
        val top = (height - fitHeight) / 2
        return Rect(left, top, left + fitWidth, top + fitHeight)
    }

    override fun onDraw(canvas: Canvas) {
        bounds.set(pageBounds())
        canvas.drawRect(bounds, blankPaint)
        base?.let { canvas.drawBitmap(it, null, bounds, pagePaint) }
        detail?.let { canvas.drawBitmap(it, null, detailRect, pagePaint) }
    }
}
