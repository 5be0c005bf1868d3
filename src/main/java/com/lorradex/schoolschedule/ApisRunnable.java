/*
 * Bundles one of three deferred calls into a Runnable: a UDP send, an infrared transmit, or an
 * update of the CDN loading views. The six-argument constructor accepts any kind. The typed
 * five-argument constructor fixes kind to 1, so the infrared call's casts always match.
 */
package com.lorradex.schoolschedule;

import android.hardware.ConsumerIrManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

public final class ApisRunnable implements Runnable {
    public final int kind;
    public final Object primary;
    public final int code;
    public final Object secondary;
    public final Object tertiary;
    public final Object label;

    /**
     * kind must fit the object types passed, or run fails with ClassCastException.
     */
    public ApisRunnable(Object primary, Object label, int code, Object secondary, Object tertiary, int kind) {
        this.kind = kind;
        this.primary = primary;
        this.label = label;
        this.code = code;
        this.secondary = secondary;
        this.tertiary = tertiary;
    }

    /**
     * Typed parameters rule out a mismatch for the infrared path, which the generic constructor
     * cannot.
     */
    public ApisRunnable(ConsumerIrManager primary, int code, int[] secondary, SystemApis tertiary, String label) {
        kind = 1;
        this.primary = primary;
        this.code = code;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.label = label;
    }

    @Override
    public final void run() {
        switch (kind) {
            // label, code, tertiary and secondary go to sendUdpOnIo in that order, not in field
            // order.
            case 0 -> {
                ((LocalNetworkApis) primary).sendUdpOnIo((String) label, code, (String) tertiary, (String) secondary);
            }
            case 1 -> ((SystemApis) tertiary).transmitIr((ConsumerIrManager) primary, code, (int[]) secondary, (String) label);
            // Any kind other than 0 or 1 updates the CDN loading views.
            default -> WebViewActivity.updateCdnLoading((WebViewActivity) primary, (ProgressBar) label, code, (TextView) secondary, (List) tertiary);
        }
    }
}
