/*
 * Answers a WebView JavaScript dialog: invoke unboxes the first argument as the confirmed flag and
 * casts the second to the input text, then kind 0 passes them with the stored JsResult to
 * answerJsAlert and any other kind passes them to answerJsConfirm.
 */
package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function2;
import android.webkit.JsResult;

public final class JsDialogHandler implements Function2 {

    public final JsResult result;

    public final int kind;

    public JsDialogHandler(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        boolean confirmed = ((Boolean) obj).booleanValue();
        String input = (String) obj2;
        switch (this.kind) {
            case 0:
                return AppWebChromeClient.answerJsAlert(this.result, confirmed, input);
            default:
                return AppWebChromeClient.answerJsConfirm(this.result, confirmed, input);
        }
    }

}
