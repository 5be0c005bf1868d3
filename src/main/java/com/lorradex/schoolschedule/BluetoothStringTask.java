package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function1;

public final class BluetoothStringTask implements Function1 {
    public final int kind;
    public final BluetoothApis apis;
    public final String callbackId;

    public BluetoothStringTask(BluetoothApis apis, String callbackId, int kind) {
        this.kind = kind;
        this.apis = apis;
        this.callbackId = callbackId;
    }

    @Override
    public final Object invoke(Object obj) {
        // Kind 2 and any value outside 0 and 1 run bridgeEnableRefused; obj must be a String, and a
        // null passes the cast.
        switch (this.kind) {
            case 0:
                return BluetoothApis.bridgeScanRefused(this.apis, this.callbackId, (String) obj);
            case 1:
                return BluetoothApis.bridgeBondedRefused(this.apis, this.callbackId, (String) obj);
            default:
                return BluetoothApis.bridgeEnableRefused(this.apis, this.callbackId, (String) obj);
        }
    }
}
