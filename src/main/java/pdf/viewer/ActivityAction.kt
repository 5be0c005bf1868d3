package pdf.viewer

import androidx.activity.ComponentActivity
import java.io.File

/**
 * Kind 0: share and 1: print the document file, [argument] being its base name; 2: the scrubber's
 * label, [argument] being the [PdfView].
 */
internal class ActivityAction<P, R>(val activity: ComponentActivity, val argument: Any?, val kind: Int) : (P) -> R {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: P): R = when (kind) {
        0 -> PdfExport.share(activity, argument as String, value as File?)
        1 -> PdfExport.print(activity, argument as String, value as File?)
        // The drag has already scrolled to the fraction, so the page it stands for is the current one.
        else -> (argument as PdfView).let { view ->
            ShellTextStore.text(activity, com.lorradex.schoolschedule.R.string.pdf_page_number, view.currentPage + 1, view.pageCount)
        }
    } as R
}
