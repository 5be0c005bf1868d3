package pdf.viewer

/**
 * The viewer's callbacks. Kind 0: zoom settled; 1: scrubber drag ended; 3/4: previous/next page;
 * 5: bookmark; 7: single tap; 8: zoom or pan changed.
 */
internal class PdfViewCallback(val view: PdfView, val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> view.scheduleUpdate()
            1 -> {
                view.updateChrome()
                view.saveReadingPosition()
            }
            3 -> view.scrollByPages(-1)
            4 -> view.scrollByPages(1)
            5 -> view.toggleBookmark()
            7 -> {
                view.toggleControls()
                view.onSingleTap?.invoke()
            }
            else -> {
                view.dropStaleDetails()
                view.updateChrome()
            }
        }
    }
}
