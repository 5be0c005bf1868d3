/*
 * Serves as a two-argument callback whose kind decides how target and both arguments are cast: an
 * ad event on the activity, or an answer to a pending JavaScript prompt.
 */
package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function2;
import android.webkit.JsPromptResult;

import org.json.JSONObject;

// Kind 0 holds the activity, any other kind holds the pending JsPromptResult.
public final class WebViewPromptHandler implements Function2 {
    public final int kind;
    public final Object target;

    public WebViewPromptHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                return WebViewActivity.emitAdEvent((WebViewActivity) this.target, (String) obj, (JSONObject) obj2);
            default:
                // obj is cast to a boxed Boolean and passed on without unboxing, so null reaches
                // answerJsPrompt.
                return AppWebChromeClient.answerJsPrompt((JsPromptResult) this.target, (Boolean) obj, (String) obj2);
        }
    }
}
