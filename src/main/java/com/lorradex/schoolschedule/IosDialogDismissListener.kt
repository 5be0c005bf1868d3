/*
 * Reports a dismissal to IosDialogHelper.decideJsDialog, passing !isConfirm as the outcome
 * together with the decided flag, callback and input reference given at construction.
 */
package com.lorradex.schoolschedule

import android.content.DialogInterface
import android.widget.EditText
import kotlin.jvm.internal.Ref

class IosDialogDismissListener(
  val decided: Ref.BooleanRef,
  val callback: (Boolean, String?) -> Unit,
  val inputRef: Ref.ObjectRef<EditText?>,
  val isConfirm: Boolean,
) : DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface) {
        IosDialogHelper.decideJsDialog(decided, callback, inputRef, !isConfirm)
    }
  }
