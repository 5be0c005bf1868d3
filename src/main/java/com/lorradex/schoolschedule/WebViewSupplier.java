package com.lorradex.schoolschedule;

import p3.a_2;
import pdf.viewer.e0_2;
import pdf.viewer.q_2;

/**
 * Any kind other than 0 or 1 takes the default branch.
 */
public final class WebViewSupplier implements a_2 {

    public final int kind;

    public WebViewSupplier(int i6) {
        this.kind = i6;
    }

    @Override
    public Object invoke() {
        int i6 = this.kind;
        d3.k_2 unit = d3.k_2.a;
        switch (i6) {
            case 0:
                return WebViewActivity.checkStartupCondition();
            case 1:
                // The field value is read but not used.
                int i7 = q_2.W;
                // Kind 1 and the default both return the same static unit value d3.k_2.a.
                return unit;
            default:
                int i8 = e0_2.A;
                return unit;
        }
    }

}
