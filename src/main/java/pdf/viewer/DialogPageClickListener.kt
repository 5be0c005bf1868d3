package pdf.viewer

import android.app.AlertDialog
import android.view.View
import kotlin.jvm.internal.Ref

/** The go-to-page dialog's First/Last buttons: jump to [page] and close the dialog. */
internal class DialogPageClickListener(val view: PdfView, val page: Int, val dialogRef: Ref.ObjectRef<AlertDialog>) : View.OnClickListener {
    override fun onClick(button: View) {
        view.goToPage(page)
        dialogRef.element?.dismiss()
    }
}
