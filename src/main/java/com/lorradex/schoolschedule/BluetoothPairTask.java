package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;

public final class BluetoothPairTask implements Function0 {
    public final int kind;
    public final BluetoothApis apis;
    public final String value;
    public final String messageId;
    public final String name;

    public BluetoothPairTask(BluetoothApis apis, String value, String messageId, String name, int kind) {
        this.kind = kind;
        this.apis = apis;
        this.value = value;
        this.messageId = messageId;
        this.name = name;
    }

    @Override
    public final Object invoke() {
        // All three tasks receive value, messageId and name in that order; kind 2 and any value
        // beyond 0 and 1 run pairTask2.
        switch (this.kind) {
            case 0:
                return BluetoothApis.pairTask0(this.apis, this.value, this.messageId, this.name);
            case 1:
                return BluetoothApis.pairTask1(this.apis, this.value, this.messageId, this.name);
            default:
                return BluetoothApis.pairTask2(this.apis, this.value, this.messageId, this.name);
        }
    }
}
