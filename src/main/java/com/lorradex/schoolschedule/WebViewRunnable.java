/*
 * Runs one of eleven steps for the stored activity as a Runnable, chosen by kind: splash icon,
 * loader and timeout handling, evaluating cleartext and download interceptors, banner padding and
 * root insets, the CDN gate, a page-load timeout, orientation restore, and hiding the splash when
 * a page finishes.
 */
package com.lorradex.schoolschedule;

public final class WebViewRunnable implements Runnable {

    public final WebViewActivity activity;

    public final int kind;

    public WebViewRunnable(WebViewActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                // Kind 0 goes through the nested WebCompatBridge rather than WebViewActivity
                // itself.
                WebViewActivity.WebCompatBridge.restoreOrientation(this.activity);
                return;
            case 1:
                WebViewActivity.roundSplashIcon(this.activity);
                return;
            case 2:
                WebViewActivity.showSplashLoader(this.activity);
                return;
            case 3:
                WebViewActivity.evaluateCleartextInterceptor(this.activity);
                return;
            case 4:
                WebViewActivity.updateBannerPadding(this.activity);
                return;
            case 5:
                WebViewActivity.requestRootInsets(this.activity);
                return;
            case 6:
                WebViewActivity.startCdnGate(this.activity);
                return;
            case 7:
                WebViewActivity.onPageLoadTimeout(this.activity);
                return;
            case 8:
                WebViewActivity.evaluateDownloadInterceptor(this.activity);
                return;
            case 9:
                WebViewActivity.scheduleSplashTimeout(this.activity);
                return;
            // Any kind above 9 or below 0 hides the splash through AppWebViewClient, not
            // WebViewActivity.
            default:
                AppWebViewClient.hideSplashOnFinish(this.activity);
                return;
        }
    }

}
