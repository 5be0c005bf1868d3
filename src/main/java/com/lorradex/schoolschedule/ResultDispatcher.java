/*
 * Binds target at construction and adapts it to a one-argument callback whose output comes from
 * the caller. Kind 0 accepts an app file. Kind 1 passes a back press to a PDF activity. Any other
 * kind hands it to the web activity's back handler.
 */
package com.lorradex.schoolschedule;

import androidx.activity.OnBackPressedCallback;
import kotlin.jvm.functions.Function1;
import java.io.File;

/**
 * Callback whose expected output type depends on kind: a File in case 0, an OnBackPressedCallback
 * otherwise.
 */
public final class ResultDispatcher implements Function1 {
    public final int kind;
    public final Object target;

    /**
     * kind comes first in this constructor.
     */
    public ResultDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object output) {
        return switch (kind) {
            case 0 -> AndroidAPI.acceptAppFile((File) target, (File) output);
            case 1 -> PdfActivity.handleBackPress((PdfActivity) target, (OnBackPressedCallback) output);
            default -> WebViewActivity.onCreateBackPressedHandler((WebViewActivity) target, (OnBackPressedCallback) output);
        };
    }
}
