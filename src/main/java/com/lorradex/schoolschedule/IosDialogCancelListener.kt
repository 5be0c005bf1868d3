package com.lorradex.schoolschedule

import android.content.DialogInterface

class IosDialogCancelListener(
  val ref: kotlin.jvm.internal.n_2,
  val callback: kotlin.jvm.functions.Function2,
  val flag: kotlin.jvm.internal.p,
  val countDisabled: Boolean,
) : DialogInterface.OnCancelListener {
    /**
     * Back presses and outside touches arrive here, together with the countDisabled value captured
     * at construction.
     */
    override fun onCancel(di: DialogInterface) {
        IosDialogHelper.onJsCancel(countDisabled, ref, callback, flag, di)
    }
  }
