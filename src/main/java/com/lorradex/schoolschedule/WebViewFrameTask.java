/*
 * Defers one step of the CDN gate on WebViewActivity, passing the content and overlay frames and a
 * completion callback, and returns that step's result.
 */
package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;
import android.widget.FrameLayout;

public final class WebViewFrameTask implements Function0 {
    public final int kind;
    public final WebViewActivity activity;
    public final FrameLayout content;
    public final FrameLayout overlay;
    /**
     * Forwarded untouched to whichever step runs; this class never invokes it itself.
     */
    public final Function0 callback;

    public WebViewFrameTask(WebViewActivity activity, FrameLayout content, FrameLayout overlay, Function0 callback, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.content = content;
        this.overlay = overlay;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        // Both branches take the same four values; only kind 0 runs
        // showCdnConfirmationIfNeeded, every other kind starts batch loading.
        switch (this.kind) {
            case 0:
                return WebViewActivity.showCdnConfirmationIfNeeded(this.activity, this.content, this.overlay, this.callback);
            default:
                return WebViewActivity.startCdnBatchLoading(this.activity, this.content, this.overlay, this.callback);
        }
    }
}
