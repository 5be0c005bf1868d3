package com.lorradex.schoolschedule;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Any kind other than 0 or 1 takes the default branch.
 */
public final class WebViewSupplier implements Function0 {

    public final int kind;

    public WebViewSupplier(int i6) {
        this.kind = i6;
    }

    @Override
    public Object invoke() {
        int i6 = this.kind;
        Unit unit = Unit.INSTANCE;
        switch (i6) {
            case 0:
                return WebViewActivity.checkStartupCondition();
            case 1:
                // Kind 1 and the default both return the same static unit value Unit.INSTANCE.
                return unit;
            default:
                return unit;
        }
    }

}
