package com.lorradex.schoolschedule

import android.app.Dialog
import android.view.View
import kotlin.jvm.internal.Ref

class IosDialogClickListener(
  val dialog: Dialog,
  val decided: Ref.BooleanRef,
  val callback: (Boolean) -> Unit,
  val kind: Int,
) : View.OnClickListener {
    /**
     * Kind 0 confirms and any other value declines; the dialog is dismissed first either way.
     */
    override fun onClick(view: View) {
      dialog.dismiss()
      when (kind) {
          0 -> IosDialogHelper.decideConfirmation(decided, callback, true)
          else -> IosDialogHelper.decideConfirmation(decided, callback, false)
      }
    }
  }
