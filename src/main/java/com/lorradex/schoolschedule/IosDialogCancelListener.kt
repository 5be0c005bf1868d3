package com.lorradex.schoolschedule

import android.content.DialogInterface
import android.widget.EditText
import kotlin.jvm.internal.Ref

class IosDialogCancelListener(
  val ref: Ref.BooleanRef,
  val callback: (Boolean, String?) -> Unit,
  val flag: Ref.ObjectRef<EditText?>,
  val countDisabled: Boolean,
) : DialogInterface.OnCancelListener {
    /**
     * Back presses and outside touches arrive here, together with the countDisabled value captured
     * at construction.
     */
    override fun onCancel(di: DialogInterface) {
        IosDialogHelper.decideJsDialog(ref, callback, flag, !countDisabled)
    }
  }
