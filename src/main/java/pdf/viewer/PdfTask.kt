package pdf.viewer

/** Kind 2: chrome after a jump; 4: fade the page indicator; 5: detail tiles after scroll or zoom settle. */
internal class PdfTask(val view: PdfView, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            2 -> view.updateChrome()
            4 -> view.hideIndicator()
            else -> {
                view.renderDetails()
                view.saveReadingPosition()
            }
        }
    }
}
