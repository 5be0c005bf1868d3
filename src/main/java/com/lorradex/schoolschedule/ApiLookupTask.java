/*
 * Defers one of two calls that take a name, a number and a label: kind 0 asks BluetoothApis to
 * request an MTU through its bridge and returns that result, while any other kind schedules a TCP
 * connect on a LocalNetworkApis owner and returns Unit.INSTANCE. The owner is cast only in invoke,
 * so it must match the kind.
 */
package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;

public final class ApiLookupTask implements Function0 {

    public final Object owner;

    public final String name;
    public final int number;

    public final String label;

    public final int kind;

    public ApiLookupTask(Object owner, String name, int number, String label, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.name = name;
        this.number = number;
        this.label = label;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 0:
                return BluetoothApis.bridgeRequestMtu((BluetoothApis) this.owner, this.name, this.number, this.label);
            default:
                ((LocalNetworkApis) this.owner).scheduleTcpConnect(this.name, this.number, this.label);
                return kotlin.Unit.INSTANCE;
        }
    }

}
