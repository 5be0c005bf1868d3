package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;

// Forwards to one of the activity's deferred actions, chosen by kind.
public final class WebViewActivityGetter implements Function0 {
    public final int kind;
    public final WebViewActivity activity;

    public WebViewActivityGetter(WebViewActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 to 3 pick a fixed action; kind 4, and any other value including negatives, falls
        // to the default branch and runs invokeLambda52.
        switch (this.kind) {
            case 0:
                return WebViewActivity.invokeLambda48(this.activity);
            case 1:
                return WebViewActivity.invokeLambda82(this.activity);
            case 2:
                return WebViewActivity.invokeLambda91(this.activity);
            case 3:
                return WebViewActivity.invokeLambda99(this.activity);
            default:
                return WebViewActivity.invokeLambda52(this.activity);
        }
    }
}
