package com.lorradex.schoolschedule

import android.content.DialogInterface

class IosDialogDismissListener(
  val ref: kotlin.jvm.internal.n_2,
  val callback: kotlin.jvm.functions.Function2,
  val flag: kotlin.jvm.internal.p,
  val countDisabled: Boolean,
) : DialogInterface.OnDismissListener {
    /**
     * This runs on every dismissal, including after a cancel, so both handlers may fire for one
     * dialog.
     */
    override fun onDismiss(di: DialogInterface) {
        IosDialogHelper.onJsDismiss(countDisabled, ref, callback, flag, di)
    }
  }
