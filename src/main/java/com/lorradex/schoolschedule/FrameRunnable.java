package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;
import android.widget.FrameLayout;

/**
 * target must be a Function0 for kind 0 and a FrameLayout for any other kind. The cast happens only in
 * run.
 */
public final class FrameRunnable implements Runnable {

    public final Object target;

    public final int kind;

    public FrameRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                AndroidAPI.postOnUiThread((Function0) this.target);
                return;
            default:
                WebViewActivity.configureContentLayout((FrameLayout) this.target);
                return;
        }
    }

}
