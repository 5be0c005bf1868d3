package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

/**
 * Has no kind; invoke always calls onCreateLambda28Lambda15 with all thirteen values in
 * constructor order.
 */
public final class WebViewLoadTask implements Function0 {
    public final TextView titleView;
    public final WebViewActivity activity;
    public final ProgressBar progressBar;
    public final List items;
    public final LinearLayout root;
    public final TextView messageView;
    public final TextView versionView;
    public final CdnCache cacheManager;
    public final FrameLayout refreshIndicator;
    public final FrameLayout frameLayout;
    public final Function0 callback;
    public final int size;
    public final float scale;

    /**
     * Three TextViews and two FrameLayouts share types here, so swapped arguments still compile
     * but reach the wrong views; keep this order matched to the handler's parameters.
     */
    public WebViewLoadTask(TextView titleView, WebViewActivity activity, ProgressBar progressBar, List items, LinearLayout root, TextView messageView, TextView versionView, CdnCache cacheManager, FrameLayout refreshIndicator, FrameLayout frameLayout, Function0 callback, int size, float scale) {
        this.titleView = titleView;
        this.activity = activity;
        this.progressBar = progressBar;
        this.items = items;
        this.root = root;
        this.messageView = messageView;
        this.versionView = versionView;
        this.cacheManager = cacheManager;
        this.refreshIndicator = refreshIndicator;
        this.frameLayout = frameLayout;
        this.callback = callback;
        this.size = size;
        this.scale = scale;
    }

    @Override
    public final Object invoke() {
        return WebViewActivity.onCreateLambda28Lambda15(this.titleView, this.activity, this.progressBar, this.items, this.root, this.messageView, this.versionView, this.cacheManager, this.refreshIndicator, this.frameLayout, this.callback, this.size, this.scale);
    }
}
