package com.lorradex.schoolschedule;

import android.webkit.JsPromptResult;

import org.json.JSONObject;

import p3.p;

// Kind 0 holds the activity, any other kind holds the pending JsPromptResult.
public final class WebViewPromptHandler implements p {
    public final int kind;
    public final Object target;

    public WebViewPromptHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The argument types swap by kind: kind 0 takes a String and a JSONObject, other kinds a
        // Boolean and a String, and target must match.
        switch (this.kind) {
            case 0:
                return WebViewActivity.setupWebViewInterfaceLambda7((WebViewActivity) this.target, (String) obj, (JSONObject) obj2);
            default:
                return WebViewActivity$onCreate$16.setupWebViewLambda15Lambda14((JsPromptResult) this.target, (Boolean) obj, (String) obj2);
        }
    }
}
