/*
 * On every scroll step, refreshes the viewer's chrome first and then schedules its deferred
 * update.
 */
package pdf.viewer

import androidx.recyclerview.widget.RecyclerView

internal class PageScrollListener(val view: PdfView) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        view.updateChrome()
        view.scheduleUpdate()
    }
}
