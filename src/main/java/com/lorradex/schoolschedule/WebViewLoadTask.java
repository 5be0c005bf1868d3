/*
 * Captures the CDN loading screen's views, cache, item list, completion callback and two numbers
 * so a failure path can continue later through a no-argument Function0, returning the activity
 * handler's result.
 */
package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

/**
 * Has no kind; invoke always calls continueAfterCdnFailure with all thirteen values in
 * constructor order.
 */
public final class WebViewLoadTask implements Function0 {
    /**
     * titleView, messageView and hint are three TextViews of the same type, so only their
     * constructor positions keep them apart.
     */
    public final TextView titleView;
    public final WebViewActivity activity;
    public final ProgressBar progressBar;
    public final List items;
    public final LinearLayout root;
    public final TextView messageView;
    public final TextView hint;
    public final CdnCache cacheManager;
    public final FrameLayout content;
    public final FrameLayout overlay;
    public final Function0 callback;
    public final int size;
    public final float scale;

    /**
     * All thirteen parameters are stored without checks; a null view or list reaches the handler
     * unchanged.
     */
    public WebViewLoadTask(TextView titleView, WebViewActivity activity, ProgressBar progressBar, List items, LinearLayout root, TextView messageView, TextView hint, CdnCache cacheManager, FrameLayout content, FrameLayout overlay, Function0 callback, int size, float scale) {
        this.titleView = titleView;
        this.activity = activity;
        this.progressBar = progressBar;
        this.items = items;
        this.root = root;
        this.messageView = messageView;
        this.hint = hint;
        this.cacheManager = cacheManager;
        this.content = content;
        this.overlay = overlay;
        this.callback = callback;
        this.size = size;
        this.scale = scale;
    }

    @Override
    public final Object invoke() {
        // The handler's return value becomes this function's result.
        return WebViewActivity.continueAfterCdnFailure(this.titleView, this.activity, this.progressBar, this.items, this.root, this.messageView, this.hint, this.cacheManager, this.content, this.overlay, this.callback, this.size, this.scale);
    }
}
