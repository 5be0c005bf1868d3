package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

// Kind 0 builds the loading view, kind 1 updates CDN loading progress.
public final class WebViewLayoutUpdate implements Runnable {
    public final int kind;
    public final WebViewActivity activity;
    public final FrameLayout refreshIndicator;
    public final List items;
    public final TextView textView;
    public final TextView versionView;
    public final LinearLayout root;
    public final FrameLayout frameLayout;
    public final Function0 callback;
    public final int size;
    public final float scale;
    public final CdnCache cacheManager;
    public final ProgressBar progressBar;

    /**
     * Putting items first selects kind 0; argument order is the only thing telling this
     * constructor apart from the next one.
     */
    public WebViewLayoutUpdate(List items, CdnCache cacheManager, WebViewActivity activity, ProgressBar progressBar, TextView textView, FrameLayout refreshIndicator, TextView versionView, LinearLayout root, FrameLayout frameLayout, Function0 callback, int size, float scale) {
        this.kind = 0;
        this.items = items;
        this.cacheManager = cacheManager;
        this.activity = activity;
        this.progressBar = progressBar;
        this.textView = textView;
        this.refreshIndicator = refreshIndicator;
        this.versionView = versionView;
        this.root = root;
        this.frameLayout = frameLayout;
        this.callback = callback;
        this.size = size;
        this.scale = scale;
    }

    /**
     * Putting activity first selects kind 1. Both constructors fill every field, so either kind
     * runs with the same values.
     */
    public WebViewLayoutUpdate(WebViewActivity activity, FrameLayout refreshIndicator, List items, TextView textView, TextView versionView, LinearLayout root, FrameLayout frameLayout, Function0 callback, int size, float scale, CdnCache cacheManager, ProgressBar progressBar) {
        this.kind = 1;
        this.activity = activity;
        this.refreshIndicator = refreshIndicator;
        this.items = items;
        this.textView = textView;
        this.versionView = versionView;
        this.root = root;
        this.frameLayout = frameLayout;
        this.callback = callback;
        this.size = size;
        this.scale = scale;
        this.cacheManager = cacheManager;
        this.progressBar = progressBar;
    }

    @Override
    public final void run() {
        // Both handlers take the same twelve values in the same order, so changing one signature
        // means changing both calls. Any kind other than 0 updates progress.
        switch (this.kind) {
            case 0:
                WebViewActivity.createLoadingViewLambda6Lambda5(this.progressBar, this.root, this.textView, this.versionView, this.activity, this.cacheManager, this.refreshIndicator, this.frameLayout, this.callback, this.size, this.scale, this.items);
                return;
            default:
                WebViewActivity.updateCdnLoadingProgressLambda4(this.progressBar, this.root, this.textView, this.versionView, this.activity, this.cacheManager, this.refreshIndicator, this.frameLayout, this.callback, this.size, this.scale, this.items);
                return;
        }
    }
}
