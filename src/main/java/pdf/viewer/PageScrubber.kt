/*
 * Draws a thin thumb at the right edge whose vertical position follows fraction, and lets the user
 * drag it, with a label pill beside it while dragging. A touch is claimed only near the thumb,
 * only while the view is visible and only with at least two pages. Each move recenters the thumb
 * on the finger and reports the clamped fraction through onScrub. The view starts transparent;
 * when a drag ends it calls onScrubEnd and fades out after 1.2 seconds unless a new drag cancels
 * the pending hide.
 */
package pdf.viewer

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import androidx.activity.ComponentActivity

/**
 * Drag thumb at the right edge, drawn once there are at least two pages; [onScrub] reports the thumb position.
 */
class PageScrubber(activity: ComponentActivity, color: Int) : View(activity) {

    val density = resources.displayMetrics.density
    val cornerRadius = 6 * density
    val thumbHeight = 52 * density
    /**
     * Tolerance used on ACTION_DOWN, both from the right edge and above and below the thumb.
     */
    val touchSlop = 44 * density
    val edgeInset = 4 * density
    val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
    val bubblePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
    val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = Color.WHITE
        textSize = 16 * density
        isFakeBoldText = true
        textAlign = Paint.Align.CENTER
    }
    /**
     * Reused for both the thumb and the pill in onDraw, so drawing allocates no rectangle.
     */
    val thumbRect = RectF()
    /** Fades the scrubber out; posted after the last scroll update or drag. */
    val hideAction = Runnable { animate().alpha(0f).setDuration(250L).start() }

    var pageCount: Int = 0

    /** Thumb position, clamped to 0..1. */
    var fraction: Float = 0f
        set(value) {
            field = value.coerceIn(0f, 1f)
            invalidate()
        }

    /** Text shown in the pill while dragging. */
    var label: (Float) -> String = { "" }

    /** Reports the fraction while dragging. */
    var onScrub: ((Float) -> Unit)? = null

    /** Called when a drag ends. */
    var onScrubEnd: (() -> Unit)? = null

    var dragging = false
        private set

    init {
        alpha = 0f
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(hideAction)
        super.onDetachedFromWindow()
    }

    fun updateFromTouch(y: Float) {
        // Centers the thumb under the finger; travel is at least 1 so a view no taller than the
        // thumb never divides by zero. Example at density 1: height 1052 and thumbHeight 52 give
        // travel 1000, so y = 526 maps to (526 - 26) / 1000 = 0.5.
        val travel = (height - thumbHeight).coerceAtLeast(1f)
        fraction = ((y - thumbHeight / 2f) / travel)
        // Reads the value back through the getter, so onScrub always gets the clamped value in
        // 0..1.
        onScrub?.invoke(fraction)
    }

    override fun onDraw(canvas: Canvas) {
        if (pageCount < 2) return
        val travel = (height - thumbHeight).coerceAtLeast(0f)
        val top = fraction * travel
        val right = width - edgeInset
        // The thumb is only cornerRadius wide, so its rounded ends make it a narrow 6 dp pill.
        val left = right - cornerRadius
        thumbRect.set(left, top, right, top + thumbHeight)
        canvas.drawRoundRect(thumbRect, cornerRadius, cornerRadius, trackPaint)
        if (dragging) {
            val text = label.invoke(fraction)
            val textWidth = labelPaint.measureText(text)
            val padX = 14 * density
            val pillHeight = 40 * density
            val thumbCenterY = top + thumbHeight / 2f
            // The pill's center follows the thumb's center but is clamped so the pill stays fully
            // inside the view vertically.
            val pillTop = thumbCenterY.coerceIn(pillHeight / 2f, height - pillHeight / 2f)
            val pillRight = left - 16 * density
            val pillLeft = pillRight - (textWidth + padX * 2f)
            thumbRect.set(pillLeft, pillTop - pillHeight / 2f, pillRight, pillTop + pillHeight / 2f)
            canvas.drawRoundRect(thumbRect, pillHeight / 2f, pillHeight / 2f, bubblePaint)
            // Shifting the baseline by half of descent plus ascent centers the text vertically on
            // pillTop.
            canvas.drawText(
                text,
                thumbRect.centerX(),
                pillTop - (labelPaint.descent() + labelPaint.ascent()) / 2f,
                labelPaint,
            )
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Refuses the touch while mostly faded (alpha under 0.2), with fewer than two
                // pages, or farther than touchSlop from the right edge, so it goes on to other
                // views.
                if (alpha < 0.2f || pageCount < 2 || event.x < width - touchSlop) return false
                val travel = (height - thumbHeight).coerceAtLeast(0f)
                val thumbTop = fraction * travel
                if (event.y < thumbTop - touchSlop || event.y > thumbTop + thumbHeight + touchSlop) return false
                dragging = true
                // Keep the parent from intercepting the rest of this drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                // Otherwise a pending hide or a running fade would hide the thumb mid-drag.
                removeCallbacks(hideAction)
                animate().cancel()
                alpha = 1f
                updateFromTouch(event.y)
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                if (dragging) updateFromTouch(event.y)
                return dragging
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    dragging = false
                    invalidate()
                    onScrubEnd?.invoke()
                    // Waits 1.2 s before hideAction starts its 250 ms fade.
                    postDelayed(hideAction, 1200L)
                }
                return dragging
            }
        }
        return dragging
    }
}
