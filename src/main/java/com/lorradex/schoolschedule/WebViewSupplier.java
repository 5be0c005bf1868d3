package com.lorradex.schoolschedule;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Any kind other than 0 or 1 takes the default branch.
 */
public final class WebViewSupplier implements Function0 {

    public final int kind;

    public WebViewSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 0:
                return WebViewActivity.isNativeCaller();
            case 1:
                // Kind 1 and the default both return the same static unit value Unit.INSTANCE.
                return Unit.INSTANCE;
            default:
                return Unit.INSTANCE;
        }
    }

}
