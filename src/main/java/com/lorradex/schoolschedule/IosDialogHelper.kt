/*
 * Builds alert dialogs from one shared layout, dialog_ios_alert, for no-internet, JavaScript
 * alert/confirm/prompt, generic confirmation and exit prompts. Each show function follows the same
 * steps: bail out if the activity is gone, inflate, colour the view with applyIosTheme, make the
 * window transparent and dimmed, fill texts, show either the two-button row or the single button,
 * then show and animate. JavaScript and confirmation dialogs give every button and close listener
 * one shared BooleanRef. decideJsDialog and decideConfirmation check and set that flag, so the
 * caller's callback runs at most once, whichever path fires first.
 */
package com.lorradex.schoolschedule

import android.app.Activity
import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.OvershootInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

object IosDialogHelper {

    fun showNoInternet(activity: Activity, onRetry: () -> Unit): Dialog? {
        // A finishing or destroyed activity gets no dialog and null back, because showing a Dialog
        // on a dead window can throw.
        if (activity.isFinishing || activity.isDestroyed) return null

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_ios_alert, null)
        // Theme colours must be set before the button colours are copied below, which read the
        // colours applyIosTheme assigned.
        applyIosTheme(view, activity)
        dialog.setContentView(view)
        
        dialog.window?.apply {
            // A transparent window background lets the rounded drawable set by applyIosTheme show
            // instead of the default dialog frame; 0.45 dims the screen behind.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setDimAmount(0.45f)
        }

        val title = view.findViewById<TextView>(R.id.ios_dialog_title)
        val message = view.findViewById<TextView>(R.id.ios_dialog_message)
        val twoBtnContainer = view.findViewById<View>(R.id.ios_two_buttons_container)
        val singleBtn = view.findViewById<TextView>(R.id.ios_button_single)

        title.text = ShellTexts.text(activity, R.string.ios_dialog_no_internet_title)
        message.text = ShellTexts.text(activity, R.string.ios_dialog_no_internet_message)

        // Mostrar solo el boton de reintentar
        twoBtnContainer.visibility = View.GONE
        singleBtn.visibility = View.VISIBLE
        singleBtn.text = ShellTexts.text(activity, R.string.ios_dialog_retry)
        // The retry click does not dismiss the dialog, so it stays up until whoever holds the
        // returned Dialog closes it.
        singleBtn.setOnClickListener {
            onRetry()
        }

        // Neither back nor an outside touch can close it, so retry is the only way out from the
        // user's side.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        // The view starts at 88% size and invisible; after show() it grows to full size over 220
        // ms, and the 1.1 overshoot makes it briefly pass full size before settling.
        view.scaleX = 0.88f
        view.scaleY = 0.88f
        view.alpha = 0f
        dialog.show()
        view.animate()
            .scaleX(1f).scaleY(1f).alpha(1f)
            .setDuration(220)
            .setInterpolator(OvershootInterpolator(1.1f))
            .start()
        // The returned Dialog is the only handle for closing it, since neither the button nor back
        // does.
        return dialog
    }

    fun showJsDialog(
        activity: Activity,
        message: String,
        isConfirm: Boolean,
        defaultPrompt: String?,
        onResult: (Boolean, String?) -> Unit
    ): Dialog? {
        if (activity.isFinishing || activity.isDestroyed) return null

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_ios_alert, null)
        applyIosTheme(view, activity)
        dialog.setContentView(view)
        
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setDimAmount(0.45f)
        }

        val title = view.findViewById<TextView>(R.id.ios_dialog_title)
        val messageView = view.findViewById<TextView>(R.id.ios_dialog_message)
        val twoBtnContainer = view.findViewById<View>(R.id.ios_two_buttons_container)
        val singleBtn = view.findViewById<TextView>(R.id.ios_button_single)
        val leftBtn = view.findViewById<TextView>(R.id.ios_button_cancel)
        val rightBtn = view.findViewById<TextView>(R.id.ios_button_confirm)

        // The title is always the application's label, not text from the page.
        val appName = activity.applicationInfo.loadLabel(activity.packageManager)
        title.text = appName

        // A blank message hides the message view entirely rather than leaving an empty gap.
        if (message.isBlank()) {
            messageView.visibility = View.GONE
        } else {
            messageView.text = message
            // Long messages are capped at 240 dp and scroll inside the view; with density 2.75 the
            // cap is 660 px.
            messageView.maxHeight = (240 * activity.resources.displayMetrics.density).toInt()
            messageView.movementMethod = ScrollingMovementMethod.getInstance()
        }

        // decided is shared by the buttons, the editor action, the cancel and dismiss listeners
        // and the show-failure path; inputRef stays null unless a prompt field is added.
        val decided = Ref.BooleanRef()
        val inputRef = Ref.ObjectRef<EditText?>()

        // Si es un prompt (defaultPrompt != null), agregar un EditText personalizado
        if (defaultPrompt != null) {
            val density = activity.resources.displayMetrics.density
            val isDark = (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            val input = EditText(activity).apply {
                setText(defaultPrompt)
                // The cursor goes to the end of the default text.
                setSelection(defaultPrompt.length)
                setSingleLine(true)
                imeOptions = EditorInfo.IME_ACTION_DONE
                setTextSize(15f)
                setTextColor(if (isDark) Color.WHITE else Color.BLACK)
                setHintTextColor(Color.parseColor("#8E8E93"))
                val pad = (10 * density).toInt()
                setPadding(pad, pad, pad, pad)
                background = GradientDrawable().apply {
                    cornerRadius = 8 * density
                    setColor(if (isDark) Color.parseColor("#2C2C2E") else Color.parseColor("#F2F2F7"))
                }
                // The Done key confirms with the typed text, and the decision is recorded before
                // dismiss() so later calls to decideJsDialog are ignored.
                setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        decideJsDialog(decided, onResult, inputRef, true)
                        dialog.dismiss()
                        true
                    } else false
                }
            }
            val inputParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = (12 * density).toInt()
            }
            (messageView.parent as LinearLayout).addView(input, inputParams)
            inputRef.element = input
            
            // The keyboard opens with the dialog so the prompt can be typed into at once.
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            input.requestFocus()
        }

        val btnOkText = ShellTexts.text(activity, R.string.ios_dialog_ok)

        if (isConfirm) {
            twoBtnContainer.visibility = View.VISIBLE
            singleBtn.visibility = View.GONE

            leftBtn.text = ShellTexts.text(activity, R.string.ios_dialog_cancel)
            rightBtn.text = btnOkText
            // The confirm button takes the cancel button's theme colour instead of the red
            // applyIosTheme gave it, and bold text sets it apart.
            rightBtn.setTextColor(leftBtn.currentTextColor)
            rightBtn.paint.isFakeBoldText = true

            // Each button listener receives the same dialog, decided flag, callback and inputRef.
            leftBtn.setOnClickListener(IosDialogButtonListener(dialog, decided, onResult, inputRef, 1))
            rightBtn.setOnClickListener(IosDialogButtonListener(dialog, decided, onResult, inputRef, 0))
        } else {
            // Mostrar solo el boton OK
            twoBtnContainer.visibility = View.GONE
            singleBtn.visibility = View.VISIBLE
            singleBtn.text = btnOkText
            singleBtn.setOnClickListener(IosDialogButtonListener(dialog, decided, onResult, inputRef, 2))
        }

        // The dialog stays cancelable, so back can still close it, but outside touches cannot.
        dialog.setCanceledOnTouchOutside(false)
        
        // Cancel and dismiss listeners get the same decided flag as the buttons.
        dialog.setOnCancelListener(IosDialogCancelListener(decided, onResult, inputRef, isConfirm))
        dialog.setOnDismissListener(IosDialogDismissListener(decided, onResult, inputRef, isConfirm))

        view.scaleX = 0.88f
        view.scaleY = 0.88f
        view.alpha = 0f
        // show() runs inside try because it can throw; on failure onResult still gets one (false,
        // null) answer and the caller gets null.
        try {
            dialog.show()
            view.animate()
                .scaleX(1f).scaleY(1f).alpha(1f)
                .setDuration(220)
                .setInterpolator(OvershootInterpolator(1.1f))
                .start()
            return dialog
        } catch (_: Exception) {
            decideJsDialog(decided, onResult, inputRef, false)
            return null
        }
    }

    /**
     * Records the first decision only: later calls see decided set and return. Confirmed gives the
     * field text, or an empty string when there is no field; not confirmed gives null. Example: a
     * prompt confirmed after typing abc yields (true, "abc"), and cancelling yields (false, null).
     */
    fun decideJsDialog(
        decided: Ref.BooleanRef,
        callback: (Boolean, String?) -> Unit,
        inputRef: Ref.ObjectRef<EditText?>,
        confirmed: Boolean
    ) {
        if (decided.element) return
        decided.element = true
        val input = if (confirmed) {
            inputRef.element?.text?.toString() ?: ""
        } else {
            null
        }
        callback(confirmed, input)
    }

    fun showConfirmation(
        activity: Activity,
        title: String,
        message: String,
        confirmText: String,
        cancelText: String,
        destructiveConfirm: Boolean = false,
        isScrollable: Boolean = false,
        onDecision: (Boolean) -> Unit
    ): Dialog? {
        // A finishing or destroyed activity gets null and onDecision is not called.
        if (activity.isFinishing || activity.isDestroyed) return null

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_ios_alert, null)
        applyIosTheme(view, activity)
        dialog.setContentView(view)
        
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setDimAmount(0.45f)
        }

        val titleView = view.findViewById<TextView>(R.id.ios_dialog_title)
        val messageView = view.findViewById<TextView>(R.id.ios_dialog_message)
        val twoBtnContainer = view.findViewById<View>(R.id.ios_two_buttons_container)
        val singleBtn = view.findViewById<TextView>(R.id.ios_button_single)
        val cancelBtn = view.findViewById<TextView>(R.id.ios_button_cancel)
        val confirmBtn = view.findViewById<TextView>(R.id.ios_button_confirm)

        titleView.text = title
        messageView.text = message
        // Scrollable messages get the same 240 dp cap and in-view scrolling as JavaScript
        // messages; otherwise the message grows with its text.
        if (isScrollable) {
            messageView.maxHeight = (240 * activity.resources.displayMetrics.density).toInt()
            messageView.movementMethod = ScrollingMovementMethod.getInstance()
        }

        twoBtnContainer.visibility = View.VISIBLE
        singleBtn.visibility = View.GONE
        cancelBtn.text = cancelText
        confirmBtn.text = confirmText
        // Unless destructiveConfirm is set, the confirm button loses the red from applyIosTheme
        // and matches the cancel button.
        if (!destructiveConfirm) {
            confirmBtn.setTextColor(cancelBtn.currentTextColor)
        }

        // Both buttons and the cancel listener share this flag, so onDecision fires once at most.
        val decided = Ref.BooleanRef()
        cancelBtn.setOnClickListener(IosDialogClickListener(dialog, decided, onDecision, 1))
        confirmBtn.setOnClickListener(IosDialogClickListener(dialog, decided, onDecision, 0))

        dialog.setCanceledOnTouchOutside(false)
        // Back press cancels the dialog and reports false, unless a button already decided.
        dialog.setOnCancelListener {
            decideConfirmation(decided, onDecision, false)
        }

        view.scaleX = 0.88f
        view.scaleY = 0.88f
        view.alpha = 0f
        try {
            dialog.show()
            view.animate()
                .scaleX(1f).scaleY(1f).alpha(1f)
                .setDuration(220)
                .setInterpolator(OvershootInterpolator(1.1f))
                .start()
            return dialog
        } catch (_: Exception) {
            return null
        }
    }

    fun showPermissionDisclosure(
        activity: Activity,
        title: String,
        message: String,
        continueText: String,
        notNowText: String,
        onDecision: (Boolean) -> Unit
    ): Dialog? {
        // Always a non-destructive, non-scrollable confirmation: continueText goes on the confirm
        // button and notNowText on the cancel button.
        return showConfirmation(
            activity, title, message, continueText, notNowText,
            onDecision = onDecision
        )
    }

    /**
     * Returns nothing and uses no decided flag; a back press closes the dialog without calling
     * onConfirmExit.
     */
    fun showExitConfirmation(activity: Activity, onConfirmExit: () -> Unit) {
        if (activity.isFinishing || activity.isDestroyed) return

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_ios_alert, null)
        applyIosTheme(view, activity)
        dialog.setContentView(view)
        
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setDimAmount(0.45f)
        }

        val title = view.findViewById<TextView>(R.id.ios_dialog_title)
        val message = view.findViewById<TextView>(R.id.ios_dialog_message)
        val twoBtnContainer = view.findViewById<View>(R.id.ios_two_buttons_container)
        val singleBtn = view.findViewById<TextView>(R.id.ios_button_single)
        val cancelBtn = view.findViewById<TextView>(R.id.ios_button_cancel)
        val exitBtn = view.findViewById<TextView>(R.id.ios_button_confirm)

        title.text = ShellTexts.text(activity, R.string.ios_dialog_exit_title)
        message.text = ShellTexts.text(activity, R.string.ios_dialog_exit_message)

        twoBtnContainer.visibility = View.VISIBLE
        singleBtn.visibility = View.GONE
        cancelBtn.text = ShellTexts.text(activity, R.string.ios_dialog_cancel)
        // The exit button keeps the red colour set by applyIosTheme.
        exitBtn.text = ShellTexts.text(activity, R.string.ios_dialog_exit)

        cancelBtn.setOnClickListener { dialog.dismiss() }
        exitBtn.setOnClickListener {
            // The dialog is dismissed before onConfirmExit runs.
            dialog.dismiss()
            onConfirmExit()
        }

        view.scaleX = 0.88f
        view.scaleY = 0.88f
        view.alpha = 0f
        dialog.show()
        view.animate()
            .scaleX(1f).scaleY(1f).alpha(1f)
            .setDuration(220)
            .setInterpolator(OvershootInterpolator(1.1f))
            .start()
    }

    /**
     * Dark mode is read from the night bits of uiMode, so the colours follow the current
     * configuration, not a setting of the app.
     */
    private fun applyIosTheme(view: View, activity: Activity) {
        val nightMode = activity.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK
        val isDark = nightMode == Configuration.UI_MODE_NIGHT_YES

        val title = view.findViewById<TextView>(R.id.ios_dialog_title)
        val message = view.findViewById<TextView>(R.id.ios_dialog_message)
        // The title, message and horizontal divider are used without null checks and must exist in
        // the layout; the vertical divider and buttons use ?. and are skipped if absent.
        val divH = view.findViewById<View>(R.id.ios_divider_horizontal)
        val divV = view.findViewById<View>(R.id.ios_divider_vertical)
        val btnCancel = view.findViewById<TextView>(R.id.ios_button_cancel)
        val btnConfirm = view.findViewById<TextView>(R.id.ios_button_confirm)
        val btnSingle = view.findViewById<TextView>(R.id.ios_button_single)

        if (isDark) {
            // Each branch picks a matching background drawable; the text and divider colours are
            // fixed values.
            view.setBackgroundResource(R.drawable.bg_ios_dialog_dark)
            title.setTextColor(Color.WHITE)
            message.setTextColor(Color.parseColor("#D1D1D6"))
            divH.setBackgroundColor(Color.parseColor("#38FFFFFF"))
            divV?.setBackgroundColor(Color.parseColor("#38FFFFFF"))
            btnCancel?.setTextColor(Color.parseColor("#0A84FF")) // iOS Blue
            btnConfirm?.setTextColor(Color.parseColor("#FF453A")) // iOS Red
            btnSingle?.setTextColor(Color.parseColor("#0A84FF"))
        } else {
            view.setBackgroundResource(R.drawable.bg_ios_dialog_light)
            title.setTextColor(Color.BLACK)
            message.setTextColor(Color.parseColor("#4A4A4E"))
            divH.setBackgroundColor(Color.parseColor("#28000000"))
            divV?.setBackgroundColor(Color.parseColor("#28000000"))
            btnCancel?.setTextColor(Color.parseColor("#007AFF")) // iOS Default Blue
            btnConfirm?.setTextColor(Color.parseColor("#FF3B30")) // iOS System Red
            btnSingle?.setTextColor(Color.parseColor("#007AFF"))
        }
    }

    /**
     * The first call passes its value to onDecision and sets decided; every later call with the
     * same flag returns without calling it.
     */
    fun decideConfirmation(
        decided: Ref.BooleanRef,
        onDecision: (Boolean) -> Unit,
        value: Boolean
    ) {
        if (decided.element) return
        decided.element = true
        onDecision(value)
    }

}
