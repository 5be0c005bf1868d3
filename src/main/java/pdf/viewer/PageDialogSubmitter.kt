package pdf.viewer

import android.app.AlertDialog
import android.widget.EditText

/** The go-to-page dialog's Go: a page number from 1 to the page count jumps there and closes it. */
internal class PageDialogSubmitter(val editText: EditText, val view: PdfView, val dialog: AlertDialog) {
    /** Returns false, leaving the dialog open, for anything that is not such a number. */
    fun submit(): Boolean {
        val page = editText.text.toString().trim().toIntOrNull()
        if (page == null || page !in 1..view.pageCount) return false
        view.goToPage(page - 1)
        dialog.dismiss()
        return true
    }
}
