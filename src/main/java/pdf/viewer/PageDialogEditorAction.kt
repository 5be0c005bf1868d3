package pdf.viewer

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

/** The keyboard's Go (or Enter) in the go-to-page field submits the dialog. */
internal class PageDialogEditorAction(val delegate: PageDialogSubmitter) : TextView.OnEditorActionListener {
    override fun onEditorAction(field: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId != EditorInfo.IME_ACTION_GO &&
            (event?.keyCode != KeyEvent.KEYCODE_ENTER || event.action != KeyEvent.ACTION_DOWN)) return false
        delegate.submit()
        return true
    }
}
