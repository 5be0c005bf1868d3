/*
 * Holds the arguments of one bridge call so it can be made later through Kotlin's no-argument
 * Function0. The constructor used fixes kind, and invoke casts apis and payload back to the types
 * that constructor took.
 */
package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;
import java.io.Serializable;

// Kind 0 runs the biometric secure store task, kind 1 the Bluetooth SPP write.
public final class ApiInvocation implements Function0 {
    public final int kind;
    public final boolean flag;
    /**
     * Typed Object so one field can hold either BiometricApis or BluetoothApis; invoke casts it by
     * kind, so kind and this value must match.
     */
    public final Object apis;
    public final String first;
    public final String second;
    public final String third;
    public final String fourth;
    /**
     * Serializable covers both the byte array that kind 0 stores and the String that kind 1
     * writes.
     */
    public final Serializable payload;

    public ApiInvocation(BluetoothApis apis, String first, String second, String third, String fourth, boolean flag, String payload) {
        this.kind = 1;
        this.apis = apis;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.flag = flag;
        this.payload = payload;
    }

    public ApiInvocation(boolean flag, BiometricApis apis, String first, byte[] payload, String second, String third, String fourth) {
        this.kind = 0;
        this.flag = flag;
        this.apis = apis;
        this.first = first;
        this.payload = payload;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // flag picks the biometric store, which also takes second and third; the plain
                // store uses only first, payload and fourth.
                if (this.flag) {
                    ((BiometricApis) this.apis).storeWithBiometric(this.first, (byte[]) this.payload, this.second, this.third, this.fourth);
                } else {
                    ((BiometricApis) this.apis).storePlain(this.first, (byte[]) this.payload, this.fourth);
                }
                return kotlin.Unit.INSTANCE;
            default:
                return BluetoothApis.bridgeWrite((BluetoothApis) this.apis, this.first, this.second, this.third, this.fourth, this.flag, (String) this.payload);
        }
    }
}
