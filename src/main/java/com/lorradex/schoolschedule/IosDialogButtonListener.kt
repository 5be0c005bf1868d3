package com.lorradex.schoolschedule

import android.app.Dialog
import android.view.View
import android.widget.EditText
import kotlin.jvm.internal.Ref

class IosDialogButtonListener(
  val dialog: Dialog,
  val decided: Ref.BooleanRef,
  val callback: (Boolean, String?) -> Unit,
  val inputRef: Ref.ObjectRef<EditText?>,
  val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
      when (kind) {
          // Kind 0 is positive, 1 negative and anything else neutral. All kinds share the same
          // dialog, callback and inputRef.
          0 -> IosDialogHelper.decideJsDialog(decided, callback, inputRef, true)
          1 -> IosDialogHelper.decideJsDialog(decided, callback, inputRef, false)
          else -> IosDialogHelper.decideJsDialog(decided, callback, inputRef, true)
      }
      dialog.dismiss()
    }
  }
