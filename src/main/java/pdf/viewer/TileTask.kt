package pdf.viewer

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import kotlin.math.roundToInt

/**
 * Renders one page's base bitmap on the worker: [width] wide, or fitted into [width] × [height] when
 * the tile shows the whole page. The bitmap is set on the main thread if the holder still shows the
 * page it was asked for, else recycled.
 */
internal class TileTask(
    val view: PdfView,
    val holder: PdfView.PageHolder,
    val generation: Int,
    val pageIndex: Int,
    val width: Int,
    val height: Int,
) : Runnable {
    override fun run() {
        val renderer = view.pdfRenderer
        if (view.cancelled || renderer == null || holder.renderGeneration != generation) return
        val ratio: Double
        val bitmap = renderer.openPage(pageIndex).use { page ->
            ratio = page.height.toDouble() / page.width.coerceAtLeast(1)
            var bitmapWidth = width
            var bitmapHeight = (width * ratio).roundToInt().coerceAtLeast(1)
            if (holder.tileView.wholePage && bitmapHeight > height) {
                bitmapHeight = height
                bitmapWidth = (height / ratio).roundToInt().coerceAtLeast(1)
            }
            Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888).also {
                it.eraseColor(Color.WHITE)
                page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            }
        }
        view.handler.post {
            if (view.cancelled || holder.renderGeneration != generation) {
                bitmap.recycle()
            } else if (view.pageRatios[pageIndex] == null) {
                // A page past the first 300 learns its ratio here; its tile is laid out again with it.
                view.pageRatios.put(pageIndex, ratio)
                bitmap.recycle()
                view.pageAdapter.notifyItemChanged(pageIndex)
            } else {
                holder.tileView.base = bitmap
                holder.tileView.invalidate()
            }
        }
    }
}
