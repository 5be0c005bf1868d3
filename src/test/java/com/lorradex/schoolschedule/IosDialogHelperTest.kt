/*
 * Builds WebViewActivity and drives IosDialogHelper's page dialogs and confirmation directly. It
 * shows that each dialog calls its callback exactly once, whether it is closed by a button, by
 * cancel, or after a second tap.
 */
package com.lorradex.schoolschedule

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's dialogs answer once: by button, by the keyboard's done key, or by back. */
@RunWith(RobolectricTestRunner::class)
class IosDialogHelperTest {
    /**
     * A fully set-up activity built once per test instance and shared by the three dialogs.
     */
    private val activity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()

    @Test
    fun pageDialogsAndConfirmationsDecideOnce() {
        val prompts = mutableListOf<Pair<Boolean, String?>>()
        // The text field is reached as the last child of the layout that holds the message.
        val prompt = IosDialogHelper.showJsDialog(activity, "Your name?", false, "Ada", { ok, text -> prompts += ok to text })!!
        val box = prompt.findViewById<View>(R.id.ios_dialog_message).parent as LinearLayout
        (box.getChildAt(box.childCount - 1) as EditText).setText("Grace")
        prompt.findViewById<View>(R.id.ios_button_single).performClick()
        // Idling the main looper lets any work posted by the click run before the callbacks are
        // counted.
        shadowOf(Looper.getMainLooper()).idle()
        // The dismiss that follows the click reports nothing more.
        assertEquals(listOf(true to "Grace"), prompts)

        val confirms = mutableListOf<Pair<Boolean, String?>>()
        // A confirm dialog closed by cancel answers false with null text.
        IosDialogHelper.showJsDialog(activity, "Delete?", true, null, { ok, text -> confirms += ok to text })!!.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(false to null), confirms)

        val decisions = mutableListOf<Boolean>()
        val confirmation = IosDialogHelper.showConfirmation(activity, "Call", "Call +1 555 0100?", "Call", "Cancel", destructiveConfirm = true) { decisions += it }!!
        confirmation.findViewById<View>(R.id.ios_button_cancel).performClick()
        // A tap on confirm after cancel adds nothing, because only the first answer counts.
        confirmation.findViewById<View>(R.id.ios_button_confirm).performClick()
        assertEquals(listOf(false), decisions)
    }
}
