package pdf.viewer

import android.text.Editable
import android.text.TextWatcher
import android.widget.SeekBar
import kotlin.jvm.internal.Ref

/** A page number typed into the go-to-page dialog (1 to the page count) moves its seek bar. */
internal class PageNumberWatcher(val syncing: Ref.BooleanRef, val view: PdfView, val seekBar: SeekBar) : TextWatcher {
    override fun afterTextChanged(text: Editable) {
        if (syncing.element) return
        val page = text.toString().toIntOrNull() ?: return
        if (page !in 1..view.pageCount) return
        syncing.element = true
        seekBar.progress = page - 1
        syncing.element = false
    }

    override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {}
}
