/*
 * Defers one of three Bluetooth SPP bridge calls on a BluetoothApis, keeping three strings and
 * returning whatever the chosen call returns.
 */
package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;

public final class BluetoothPairTask implements Function0 {
    public final int kind;
    public final BluetoothApis apis;
    public final String first;
    public final String second;
    public final String third;

    /**
     * kind is stored as given with no range check, so an unexpected number ends up at the
     * disconnect call.
     */
    public BluetoothPairTask(BluetoothApis apis, String first, String second, String third, int kind) {
        this.kind = kind;
        this.apis = apis;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final Object invoke() {
        // All three tasks receive first, second and third in that order; kind 2 and any value
        // beyond 0 and 1 run bridgeDisconnectSpp.
        switch (this.kind) {
            case 0:
                // The bridge result is returned as is rather than replaced with Unit.
                return BluetoothApis.bridgeConnectSpp(this.apis, this.first, this.second, this.third);
            case 1:
                return BluetoothApis.bridgeWriteSpp(this.apis, this.first, this.second, this.third);
            default:
                return BluetoothApis.bridgeDisconnectSpp(this.apis, this.first, this.second, this.third);
        }
    }
}
