/*
 * Defers a local network discovery start on LocalNetworkApis with two strings, choosing by kind
 * between the UI variant and the plain one.
 */
package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;

public final class LocalNetworkStringTask implements Function0 {
    public final int kind;
    public final LocalNetworkApis apis;
    public final String first;
    public final String second;

    /**
     * kind sits between the two strings in the signature and is stored unchecked; any value except
     * 0 reaches startDiscovery.
     */
    public LocalNetworkStringTask(LocalNetworkApis apis, String first, int kind, String second) {
        this.kind = kind;
        this.apis = apis;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.apis.startDiscoveryOnUi(this.first, this.second);
                return kotlin.Unit.INSTANCE;
            default:
                this.apis.startDiscovery(this.first, this.second);
                return kotlin.Unit.INSTANCE;
        }
    }
}
