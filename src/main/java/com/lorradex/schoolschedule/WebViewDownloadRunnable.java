/*
 * Wraps a download-related call on WebViewActivity as a Runnable, holding three strings that are
 * forwarded in the order stored.
 */
package com.lorradex.schoolschedule;

public final class WebViewDownloadRunnable implements Runnable {
    public final int kind;
    public final WebViewActivity activity;
    public final String first;
    public final String second;
    public final String third;

    /**
     * Activity first selects kind 0, which starts a download.
     */
    public WebViewDownloadRunnable(WebViewActivity activity, String first, String second, String third) {
        this.kind = 0;
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * A string first selects kind 1, which reports a data URI download; the strings land in the
     * same fields either way.
     */
    public WebViewDownloadRunnable(String first, WebViewActivity activity, String second, String third) {
        this.kind = 1;
        this.first = first;
        this.activity = activity;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                WebViewActivity.startDownload(this.activity, this.first, this.second, this.third);
                return;
            default:
                WebViewActivity.reportDataUriDownload(this.activity, this.first, this.second, this.third);
                return;
        }
    }
}
