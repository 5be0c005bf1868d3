package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function1;

public final class LocalNetworkTask implements Function1 {
    public final int kind;
    public final LocalNetworkApis apis;
    public final String id;

    public LocalNetworkTask(LocalNetworkApis apis, int kind, String id) {
        this.kind = kind;
        this.apis = apis;
        this.id = id;
    }

    @Override
    public final Object invoke(Object obj) {
        // Kind 0 reports an NSD discovery error, kind 1 a UDP send error; every other kind reports
        // a TCP connect error and frees its slot. obj must be a String.
        switch (this.kind) {
            case 0:
                this.apis.nsdResult(this.id, false, (String) obj);
                return kotlin.Unit.INSTANCE;
            case 1:
                this.apis.udpSendResult(this.id, (String) obj);
                return kotlin.Unit.INSTANCE;
            default:
                this.apis.releaseSlot();
                this.apis.tcpFailed(this.id, (String) obj);
                return kotlin.Unit.INSTANCE;
        }
    }
}
