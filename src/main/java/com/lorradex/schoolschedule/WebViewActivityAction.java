package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;

// Forwards to one of the activity's deferred actions, chosen by kind.
public final class WebViewActivityAction implements Function0 {
    public final int kind;
    public final WebViewActivity activity;

    public WebViewActivityAction(WebViewActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 to 3 pick a fixed action; kind 4, and any other value including negatives, falls
        // to the default branch and runs onCdnGatePassed.
        switch (this.kind) {
            case 0:
                return WebViewActivity.retryNoInternet(this.activity);
            case 1:
                return WebViewActivity.confirmExit(this.activity);
            case 2:
                return WebViewActivity.acceptCdnDownload(this.activity);
            case 3:
                return WebViewActivity.declineCdnDownload(this.activity);
            default:
                return WebViewActivity.onCdnGatePassed(this.activity);
        }
    }
}
