package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function2;
import android.webkit.JsResult;

public final class JsDialogHandler implements Function2 {

    public final JsResult result;

    public final int kind;

    public JsDialogHandler(JsResult jsResult, int i6) {
        this.kind = i6;
        this.result = jsResult;
    }

    /**
     * Both arguments are cast before the switch. A null first argument throws NullPointerException
     * on unboxing for either kind.
     */
    @Override
    public Object invoke(Object obj, Object obj2) {
        int i6 = this.kind;
        boolean booleanValue = ((Boolean) obj).booleanValue();
        String str = (String) obj2;
        switch (i6) {
            case 0:
                return AppWebChromeClient.answerJsAlert(this.result, booleanValue, str);
            // Any kind other than 0 answers as a confirm dialog.
            default:
                return AppWebChromeClient.answerJsConfirm(this.result, booleanValue, str);
        }
    }

}
