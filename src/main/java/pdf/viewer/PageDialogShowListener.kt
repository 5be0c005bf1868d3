package pdf.viewer

import android.app.AlertDialog
import android.content.DialogInterface

/**
 * Once the go-to-page dialog shows: Go submits without closing it on a bad number (the builder gave
 * it no listener), the buttons take the accent colour, and the field takes the focus.
 */
internal class PageDialogShowListener(val dialog: AlertDialog, val view: PdfView, val delegate: PageDialogSubmitter) : DialogInterface.OnShowListener {
    override fun onShow(shown: DialogInterface) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.let { button ->
            button.setTextColor(view.options.accentColor)
            button.setOnClickListener { delegate.submit() }
        }
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(view.options.accentColor)
        delegate.editText.requestFocus()
    }
}
