package pdf.viewer

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.recyclerview.widget.RecyclerView

/**
 * The page list with pinch zoom. The list lays out and scrolls its pages as usual; on screen a point
 * of that content is at content × [zoom] + ([panX], [panY]), pans kept so the content covers the
 * view. While zoomed one finger pans, and in continuous mode a pan past the edge along the list
 * scrolls it.
 */
internal class ZoomRecyclerView(context: Context) : RecyclerView(context) {
    var verticalMode = true
    var zoom = 1f
        private set
    var panX = 0f
    var panY = 0f
    private var continuous = true
    private var zoomEnabled = true
    private var singleTapAction: (() -> Unit)? = null
    private var transformChangedAction: (() -> Unit)? = null
    private var transformSettledAction: (() -> Unit)? = null
    /** The gesture is the view's (a pinch, or a pan while zoomed), not the list's scroll. */
    private var ownGesture = false
    private var lastX = 0f
    private var lastY = 0f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoomTo(zoom * detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    private val tapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
            singleTapAction?.invoke()
            return true
        }
    })

    fun setContinuous(value: Boolean) {
        continuous = value
    }

    fun setZoomEnabled(value: Boolean) {
        zoomEnabled = value
    }

    fun setOnSingleTap(action: () -> Unit) {
        singleTapAction = action
    }

    fun setOnTransformChanged(action: () -> Unit) {
        transformChangedAction = action
    }

    fun setOnTransformSettled(action: () -> Unit) {
        transformSettledAction = action
    }

    fun isZoomed(): Boolean = zoom > 1f

    /** Back to zoom 1, then settled: the detail tiles go. */
    fun resetZoom() {
        resetTransform()
        transformSettledAction?.invoke()
    }

    fun resetTransform() {
        zoom = 1f
        panX = 0f
        panY = 0f
        invalidate()
        transformChangedAction?.invoke()
    }

    /** The content's area on screen, in the list's own coordinates. */
    fun visibleRect(): RectF = RectF(-panX / zoom, -panY / zoom, (width - panX) / zoom, (height - panY) / zoom)

    /** Zooms to [value] (1 to 4) keeping the content under ([focusX], [focusY]) in place. */
    fun zoomTo(value: Float, focusX: Float, focusY: Float) {
        val next = value.coerceIn(1f, MAX_ZOOM)
        panX = focusX - (focusX - panX) * next / zoom
        panY = focusY - (focusY - panY) * next / zoom
        zoom = next
        panX = panX.coerceIn(width * (1f - zoom), 0f)
        panY = panY.coerceIn(height * (1f - zoom), 0f)
        invalidate()
        transformChangedAction?.invoke()
    }

    private fun panBy(dx: Float, dy: Float) {
        val x = panX + dx
        val y = panY + dy
        panX = x.coerceIn(width * (1f - zoom), 0f)
        panY = y.coerceIn(height * (1f - zoom), 0f)
        // What the pan could not take along the list scrolls it, in content pixels.
        if (continuous && verticalMode) scrollBy(0, ((panY - y) / zoom).toInt())
        if (continuous && !verticalMode) scrollBy(((panX - x) / zoom).toInt(), 0)
        invalidate()
        transformChangedAction?.invoke()
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        tapDetector.onTouchEvent(event)
        if (zoomEnabled) scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> ownGesture = isZoomed()
            MotionEvent.ACTION_POINTER_DOWN -> if (zoomEnabled && !ownGesture) {
                // A second finger makes the gesture a pinch: the list's scroll is cancelled.
                ownGesture = true
                val cancel = MotionEvent.obtain(event)
                cancel.action = MotionEvent.ACTION_CANCEL
                super.dispatchTouchEvent(cancel)
                cancel.recycle()
            }
        }
        if (!ownGesture) return super.dispatchTouchEvent(event)
        // The pan follows the middle of the fingers still down.
        val lifted = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
        var sumX = 0f
        var sumY = 0f
        for (index in 0 until event.pointerCount) {
            if (index == lifted) continue
            sumX += event.getX(index)
            sumY += event.getY(index)
        }
        val fingers = if (lifted >= 0) event.pointerCount - 1 else event.pointerCount
        val x = sumX / fingers
        val y = sumY / fingers
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> if (!scaleDetector.isInProgress) panBy(x - lastX, y - lastY)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> transformSettledAction?.invoke()
        }
        lastX = x
        lastY = y
        return true
    }

    override fun dispatchDraw(canvas: Canvas) {
        val saved = canvas.save()
        canvas.translate(panX, panY)
        canvas.scale(zoom, zoom)
        super.dispatchDraw(canvas)
        canvas.restoreToCount(saved)
    }

    private companion object {
        const val MAX_ZOOM = 4f
    }
}
