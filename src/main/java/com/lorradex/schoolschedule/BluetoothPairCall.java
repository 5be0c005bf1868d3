package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;

/**
 * Deferred two-string BluetoothApis call chosen by switching_field.
 */
public final class BluetoothPairCall implements Function0 {
    public final int switching_field;
    public final BluetoothApis apis;
    public final String first;
    public final String second;

    /**
     * switching_field sits between the two strings in this signature, unlike the field order.
     */
    public BluetoothPairCall(BluetoothApis apis, String first, int switching_field, String second) {
        this.switching_field = switching_field;
        this.apis = apis;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        return switch (switching_field) {
            case 0 -> BluetoothApis.bridgeDisconnect(apis, first, second);
            case 1 -> BluetoothApis.bridgeDiscoverServices(apis, first, second);
            case 2 -> BluetoothApis.bridgeConnect(apis, first, second);
            // Any value above 2 opens the granted GATT link.
            default -> BluetoothApis.bridgeOpenLink(apis, first, second);
        };
    }
}
