package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function1;

public final class BluetoothStringTask implements Function1 {
    public final int kind;
    public final BluetoothApis apis;
    public final String messageId;

    public BluetoothStringTask(BluetoothApis apis, String messageId, int kind) {
        this.kind = kind;
        this.apis = apis;
        this.messageId = messageId;
    }

    @Override
    public final Object invoke(Object obj) {
        // Kind 2 and any value outside 0 and 1 run stringReplyTask2; obj must be a String, and a
        // null passes the cast.
        switch (this.kind) {
            case 0:
                return BluetoothApis.stringReplyTask0(this.apis, this.messageId, (String) obj);
            case 1:
                return BluetoothApis.stringReplyTask1(this.apis, this.messageId, (String) obj);
            default:
                return BluetoothApis.stringReplyTask2(this.apis, this.messageId, (String) obj);
        }
    }
}
