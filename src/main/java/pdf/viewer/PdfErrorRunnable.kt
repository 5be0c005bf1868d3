package pdf.viewer

/** Kind 0, the only one: the document could not be opened (posted by PdfViewerRunnable case 8). */
internal class PdfErrorRunnable(val target: Any, val kind: Int) : Runnable {
    override fun run() = (target as PdfView).showOpenError()
}
