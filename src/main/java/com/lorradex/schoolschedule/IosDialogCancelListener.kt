package com.lorradex.schoolschedule

import android.content.DialogInterface
import android.widget.EditText
import kotlin.jvm.internal.Ref

class IosDialogCancelListener(
  val decided: Ref.BooleanRef,
  val callback: (Boolean, String?) -> Unit,
  val inputRef: Ref.ObjectRef<EditText?>,
  val isConfirm: Boolean,
) : DialogInterface.OnCancelListener {
    /**
     * Back presses and outside touches arrive here, together with the isConfirm value captured
     * at construction.
     */
    override fun onCancel(di: DialogInterface) {
        IosDialogHelper.decideJsDialog(decided, callback, inputRef, !isConfirm)
    }
  }
