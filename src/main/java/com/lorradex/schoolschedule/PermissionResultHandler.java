/*
 * Forwards a permission result map from PermissionBroker together with four stored values. Kind 0
 * sends a permission list, a Function0, a Function1 and the broker to the Bluetooth access bridge;
 * any other kind sends an SmsApis instance and three strings to the SMS send-permission handler.
 * The values are cast only in onResult.
 */
package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import java.util.List;
import java.util.Map;

public final class PermissionResultHandler implements PermissionBroker.Callback {

    public final Object arg1;
    public final Object arg2;
    public final Object arg3;
    public final Object arg4;

    public final int kind;

    public PermissionResultHandler(Object obj, Object obj2, Object obj3, Object obj4, int kind) {
        this.kind = kind;
        this.arg1 = obj;
        this.arg2 = obj2;
        this.arg3 = obj3;
        this.arg4 = obj4;
    }

    @Override
    public void onResult(Map map) {
        switch (this.kind) {
            case 0:
                BluetoothApis.bridgeAccess((List) this.arg1, (Function0) this.arg2, (Function1) this.arg3, (PermissionBroker) this.arg4, map);
                return;
            default:
                SmsApis.onSendPermissionResult((SmsApis) this.arg1, (String) this.arg2, (String) this.arg3, (String) this.arg4, map);
                return;
        }
    }

}
