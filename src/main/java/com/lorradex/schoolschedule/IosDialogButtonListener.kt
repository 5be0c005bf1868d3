package com.lorradex.schoolschedule

import android.app.Dialog
import android.view.View

class IosDialogButtonListener(
  val dialog: Dialog,
  val ref: kotlin.jvm.internal.n_2,
  val callback: kotlin.jvm.functions.Function2,
  val flag: kotlin.jvm.internal.p,
  val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
      when (kind) {
          // Kind 0 is positive, 1 negative and anything else neutral. All kinds share the same
          // dialog, callback and flag.
          0 -> IosDialogHelper.onPositiveClick(dialog, ref, callback, flag, view)
          1 -> IosDialogHelper.onNegativeClick(dialog, ref, callback, flag, view)
          else -> IosDialogHelper.onNeutralClick(dialog, ref, callback, flag, view)
      }
    }
  }
