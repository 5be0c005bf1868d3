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

    public FrameRunnable(int i6, Object obj) {
        this.kind = i6;
        this.target = obj;
    }

    @Override
    public void run() {
        int i6 = this.kind;
        switch (i6) {
            case 0:
                AndroidAPI.postOnUiThread((Function0) this.target);
                return;
            default:
                WebViewActivity.configureContentLayout((FrameLayout) this.target);
                return;
        }
    }

}
