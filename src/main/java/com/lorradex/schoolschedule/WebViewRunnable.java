package com.lorradex.schoolschedule;

/**
 * Runs one WebViewActivity step. Kinds 0 to 9 are explicit, and any other value runs
 * hideSplashOnFinish.
 */
public final class WebViewRunnable implements Runnable {

    public final WebViewActivity activity;

    public final int kind;

    /**
     * The activity is kept as a strong reference until run. kind is a bare int, so case numbers
     * must stay aligned with callers.
     */
    public WebViewRunnable(WebViewActivity webViewActivity, int i6) {
        this.kind = i6;
        this.activity = webViewActivity;
    }

    @Override
    public void run() {
        int i6 = this.kind;
        switch (i6) {
            case 0:
                WebViewActivity.WebCompatBridge.restoreOrientation(this.activity);
                return;
            case 1:
                WebViewActivity.setupSplash2(this.activity);
                return;
            case 2:
                WebViewActivity.invokeSplashSetup(this.activity);
                return;
            case 3:
                WebViewActivity.evaluateCleartextInterceptor(this.activity);
                return;
            case 4:
                WebViewActivity.updateBannerPadding2(this.activity);
                return;
            case 5:
                WebViewActivity.onCreateReady(this.activity);
                return;
            case 6:
                WebViewActivity.runOnCreateTask(this.activity);
                return;
            case 7:
                WebViewActivity.onPageLoadTimeout(this.activity);
                return;
            case 8:
                WebViewActivity.injectBlobDownloadInterceptor2(this.activity);
                return;
            case 9:
                WebViewActivity.onCreateComplete(this.activity);
                return;
            default:
                AppWebViewClient.hideSplashOnFinish(this.activity);
                return;
        }
    }

}
