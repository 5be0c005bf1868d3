package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;
import android.widget.FrameLayout;

public final class WebViewFrameTask implements Function0 {
    public final int kind;
    public final WebViewActivity activity;
    public final FrameLayout contentView;
    public final FrameLayout frameLayout;
    public final Function0 callback;

    public WebViewFrameTask(WebViewActivity activity, FrameLayout contentView, FrameLayout frameLayout, Function0 callback, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.contentView = contentView;
        this.frameLayout = frameLayout;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        // Both branches take the same four values; only kind 0 runs
        // showCdnLoadingDialogIfNeededLambda6, every other kind starts batch loading.
        switch (this.kind) {
            case 0:
                return WebViewActivity.showCdnLoadingDialogIfNeededLambda6(this.activity, this.contentView, this.frameLayout, this.callback);
            default:
                return WebViewActivity.startCdnBatchLoadingLambda2(this.activity, this.contentView, this.frameLayout, this.callback);
        }
    }
}
