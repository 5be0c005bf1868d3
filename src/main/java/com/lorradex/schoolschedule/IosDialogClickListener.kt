package com.lorradex.schoolschedule

import android.app.Dialog
import android.view.View

class IosDialogClickListener(
  val dialog: Dialog,
  val ref: kotlin.jvm.internal.n_2,
  val callback: kotlin.jvm.functions.Function1,
  val kind: Int,
) : View.OnClickListener {
    /**
     * Kind 0 confirms and any other value dismisses. The clicked view is passed through.
     */
    override fun onClick(view: View) {
      when (kind) {
          0 -> IosDialogHelper.onConfirmClick(dialog, ref, callback, view)
          else -> IosDialogHelper.onDismissClick(dialog, ref, callback, view)
      }
    }
  }
