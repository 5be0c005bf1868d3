/*
 * Defers a BluetoothApis call that takes four strings until invoke is called. kind chooses read,
 * unsubscribe or subscribe, and the strings pass through in constructor order.
 */
package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;

public final class BluetoothQuadCall implements Function0 {
    public final int kind;
    public final BluetoothApis apis;
    public final String first;
    public final String second;
    public final String third;
    public final String fourth;

    /**
     * kind comes last here, after the four strings.
     */
    public BluetoothQuadCall(BluetoothApis apis, String first, String second, String third, String fourth, int kind) {
        this.kind = kind;
        this.apis = apis;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final Object invoke() {
        // Any value other than 0 or 1 runs bridgeSubscribe.
        return switch (kind) {
            // Kind 0 reads.
            case 0 -> BluetoothApis.bridgeRead(apis, first, second, third, fourth);
            case 1 -> BluetoothApis.bridgeUnsubscribe(apis, first, second, third, fourth);
            default -> BluetoothApis.bridgeSubscribe(apis, first, second, third, fourth);
        };
    }
}
