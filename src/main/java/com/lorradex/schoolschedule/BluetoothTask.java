package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;

public final class BluetoothTask implements Function0 {
    public final int kind;
    public final BluetoothApis apis;
    public final String messageId;

    public BluetoothTask(BluetoothApis apis, String messageId, int kind) {
        this.kind = kind;
        this.apis = apis;
        this.messageId = messageId;
    }

    @Override
    public final Object invoke() {
        // Each branch gets the same messageId; kind 4 and any value outside 0 to 3 go to
        // respondBondedDevices, so kind 4 needs no case of its own.
        switch (this.kind) {
            case 0:
                return BluetoothApis.updateNotificationChannel(this.apis, this.messageId);
            case 1:
                return BluetoothApis.requestPermissions(this.apis, this.messageId);
            case 2:
                return BluetoothApis.loadBulkMessages(this.apis, this.messageId);
            case 3:
                return BluetoothApis.notifyUser(this.apis, this.messageId);
            default:
                return BluetoothApis.respondBondedDevices(this.apis, this.messageId);
        }
    }
}
