package com.lorradex.schoolschedule;

import java.io.File;

import p3.l_2;

/**
 * Callback whose expected output type depends on switching_field: a File in case 0, a z_2
 * otherwise.
 */
public final class ResultDispatcher implements l_2 {
    public final int switching_field;
    public final Object target;

    public ResultDispatcher(int switching_field, Object target) {
        this.switching_field = switching_field;
        this.target = target;
    }

    @Override
    public final Object invoke(Object output) {
        return switch (switching_field) {
            case 0 -> AndroidAPI.acceptAppFile((File) target, (File) output);
            case 1 -> PdfActivity.handleBackPress((PdfActivity) target, (androidx.activity.z_2) output);
            // Any value above 1 goes to the web view's back handler.
            default -> WebViewActivity.onCreateBackPressedHandler((WebViewActivity) target, (androidx.activity.z_2) output);
        };
    }
}
