package pdf.viewer

/** Kind 2, the only one: the scrubber's drag scrolls the pages to its fraction. */
internal class ScrubListener(val view: PdfView, val kind: Int) : (Float) -> Unit {
    override fun invoke(fraction: Float) = view.scrubTo(fraction)
}
