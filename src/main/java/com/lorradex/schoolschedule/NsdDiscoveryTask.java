/*
 * Defers handling of one network service event for a discovery. The constructor whose first
 * argument is the Discovery sets kind 0, which routes the stored NsdServiceInfo to
 * handleServiceResolved; the one starting with LocalNetworkApis sets kind 1, which routes it to
 * handleServiceFound. Both return Unit.INSTANCE, and the argument order alone decides which
 * handler runs.
 */
package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;
import android.net.nsd.NsdServiceInfo;

public final class NsdDiscoveryTask implements Function0 {

    public final LocalNetworkApis.Discovery discovery;

    public final LocalNetworkApis apis;

    public final NsdServiceInfo serviceInfo;

    public final int kind;

    public NsdDiscoveryTask(LocalNetworkApis.Discovery discovery, LocalNetworkApis localNetworkApis, NsdServiceInfo nsdServiceInfo) {
        this.kind = 0;
        this.discovery = discovery;
        this.apis = localNetworkApis;
        this.serviceInfo = nsdServiceInfo;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 0:
                this.apis.handleServiceResolved(this.discovery, this.serviceInfo);
                return kotlin.Unit.INSTANCE;
            default:
                this.apis.handleServiceFound(this.discovery, this.serviceInfo);
                return kotlin.Unit.INSTANCE;
        }
    }

    public NsdDiscoveryTask(LocalNetworkApis localNetworkApis, LocalNetworkApis.Discovery discovery, NsdServiceInfo nsdServiceInfo) {
        this.kind = 1;
        this.apis = localNetworkApis;
        this.discovery = discovery;
        this.serviceInfo = nsdServiceInfo;
    }

}
