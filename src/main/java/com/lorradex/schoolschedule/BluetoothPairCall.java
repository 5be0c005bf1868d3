package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;

/**
 * Deferred two-string BluetoothApis call chosen by kind.
 */
public final class BluetoothPairCall implements Function0 {
    public final int kind;
    public final BluetoothApis apis;
    public final String first;
    public final String second;

    /**
     * kind sits between the two strings in this signature, unlike the field order.
     */
    public BluetoothPairCall(BluetoothApis apis, String first, int kind, String second) {
        this.kind = kind;
        this.apis = apis;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        return switch (kind) {
            case 0 -> BluetoothApis.bridgeDisconnect(apis, first, second);
            case 1 -> BluetoothApis.bridgeDiscoverServices(apis, first, second);
            case 2 -> BluetoothApis.bridgeConnect(apis, first, second);
            // Any value above 2 opens the granted GATT link.
            default -> BluetoothApis.bridgeOpenLink(apis, first, second);
        };
    }
}
