/*
 * Stores five untyped values and a kind, and invoke casts them to the types of one of four calls:
 * askThen or writeFile on AndroidAPI, loadEntry on a BiometricApis instance, or the SPP connect
 * bridge on BluetoothApis. The casts happen only in invoke, so a value of the wrong type for the
 * chosen kind fails there with a ClassCastException, not at construction.
 */
package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;
import android.bluetooth.BluetoothAdapter;

import java.util.List;
import java.util.UUID;

public final class ApiCallTask implements Function0 {

    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    public final int kind;

    public ApiCallTask(Object obj, Object obj2, Object obj3, Object obj4, Object obj5, int kind) {
        this.kind = kind;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
        this.fourth = obj4;
        this.fifth = obj5;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 0:
                // Kind 0 takes a permission list followed by three Function0 callbacks.
                return AndroidAPI.askThen((AndroidAPI) this.first, (List) this.second, (Function0) this.third, (Function0) this.fourth, (Function0) this.fifth);
            case 1:
                return AndroidAPI.writeFile((AndroidAPI) this.first, (String) this.second, (String) this.third, (String) this.fourth, (String) this.fifth);
            // The loadEntry result is not returned; Unit.INSTANCE is returned in its place to
            // satisfy Function0.
            case 2:
                ((BiometricApis) this.first).loadEntry((String) this.second, (String) this.third, (String) this.fourth, (String) this.fifth);
                return kotlin.Unit.INSTANCE;
            default:
                return BluetoothApis.bridgeDoConnectSpp((BluetoothApis) this.first, (BluetoothAdapter) this.second, (String) this.third, (UUID) this.fourth, (String) this.fifth);
        }
    }

}
