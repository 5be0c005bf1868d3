package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;

public final class BluetoothTask implements Function0 {
    public final int kind;
    public final BluetoothApis apis;
    public final String callbackId;

    public BluetoothTask(BluetoothApis apis, String callbackId, int kind) {
        this.kind = kind;
        this.apis = apis;
        this.callbackId = callbackId;
    }

    @Override
    public final Object invoke() {
        // Each branch gets the same callbackId; kind 4 and any value outside 0 to 3 go to
        // bridgeBondedDevices, so kind 4 needs no case of its own.
        switch (this.kind) {
            case 0:
                return BluetoothApis.bridgeStartScanner(this.apis, this.callbackId);
            case 1:
                return BluetoothApis.bridgeRequestEnable(this.apis, this.callbackId);
            case 2:
                return BluetoothApis.bridgeBondedDevices(this.apis, this.callbackId);
            case 3:
                return BluetoothApis.bridgeLaunchEnable(this.apis, this.callbackId);
            default:
                return BluetoothApis.bridgeBondedDevices(this.apis, this.callbackId);
        }
    }
}
