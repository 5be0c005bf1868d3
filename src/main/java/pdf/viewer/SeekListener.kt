package pdf.viewer

import android.widget.EditText
import android.widget.SeekBar
import kotlin.jvm.internal.Ref

/** The go-to-page dialog's seek bar writes its page number into the field, unless the field is moving it. */
internal class SeekListener(val syncing: Ref.BooleanRef, val editText: EditText) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (!fromUser || syncing.element) return
        syncing.element = true
        editText.setText((progress + 1).toString())
        editText.setSelection(editText.length())
        syncing.element = false
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
