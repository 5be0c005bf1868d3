/*
 * Wraps one update of the CDN loading screen as a Runnable, keeping every view, the cache, the
 * item list, the completion callback and two numbers that the WebViewActivity handler needs. Both
 * handlers take the same twelve values in the same order. That order differs from both constructor
 * orders and from field order, so an added value has to be threaded through both constructors and
 * both calls.
 */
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
    public final FrameLayout content;
    public final List items;
    public final TextView textView;
    public final TextView hint;
    public final LinearLayout root;
    public final FrameLayout overlay;
    public final Function0 callback;
    public final int size;
    public final float scale;
    public final CdnCache cacheManager;
    public final ProgressBar progressBar;

    /**
     * Leading with items selects kind 0; the two constructors differ only in parameter order and
     * in the kind they set.
     */
    public WebViewLayoutUpdate(List items, CdnCache cacheManager, WebViewActivity activity, ProgressBar progressBar, TextView textView, FrameLayout content, TextView hint, LinearLayout root, FrameLayout overlay, Function0 callback, int size, float scale) {
        this.kind = 0;
        this.items = items;
        this.cacheManager = cacheManager;
        this.activity = activity;
        this.progressBar = progressBar;
        this.textView = textView;
        this.content = content;
        this.hint = hint;
        this.root = root;
        this.overlay = overlay;
        this.callback = callback;
        this.size = size;
        this.scale = scale;
    }

    /**
     * Leading with activity selects kind 1, which calls onCdnLoadingDone.
     */
    public WebViewLayoutUpdate(WebViewActivity activity, FrameLayout content, List items, TextView textView, TextView hint, LinearLayout root, FrameLayout overlay, Function0 callback, int size, float scale, CdnCache cacheManager, ProgressBar progressBar) {
        this.kind = 1;
        this.activity = activity;
        this.content = content;
        this.items = items;
        this.textView = textView;
        this.hint = hint;
        this.root = root;
        this.overlay = overlay;
        this.callback = callback;
        this.size = size;
        this.scale = scale;
        this.cacheManager = cacheManager;
        this.progressBar = progressBar;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Argument order here is progressBar, root, textView, hint, activity,
                // cacheManager, content, overlay, callback, size, scale, items. Swapping the two
                // TextViews would still compile, so textView and hint must stay in place.
                WebViewActivity.buildCdnLoadingView(this.progressBar, this.root, this.textView, this.hint, this.activity, this.cacheManager, this.content, this.overlay, this.callback, this.size, this.scale, this.items);
                return;
            default:
                WebViewActivity.onCdnLoadingDone(this.progressBar, this.root, this.textView, this.hint, this.activity, this.cacheManager, this.content, this.overlay, this.callback, this.size, this.scale, this.items);
                return;
        }
    }
}
