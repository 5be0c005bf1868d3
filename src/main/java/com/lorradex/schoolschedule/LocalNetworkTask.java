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
        // Kinds 0 and 1 report NSD discovery errors; every other kind reports a TCP connect error.
        // obj must be a String.
        switch (this.kind) {
            case 0:
                return LocalNetworkApis.respondNsdDiscoverError(this.apis, this.id, (String) obj);
            case 1:
                return LocalNetworkApis.respondNsdDiscoverErrorLambda25(this.apis, this.id, (String) obj);
            default:
                return LocalNetworkApis.respondTcpConnectErrorLambda33(this.apis, this.id, (String) obj);
        }
    }
}
