package com.lorradex.schoolschedule;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import pdf.viewer.e0_2;
import pdf.viewer.q_2;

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
                // The field value is read but not used.
                int i7 = q_2.W;
                // Kind 1 and the default both return the same static unit value Unit.INSTANCE.
                return unit;
            default:
                int i8 = e0_2.A;
                return unit;
        }
    }

}
