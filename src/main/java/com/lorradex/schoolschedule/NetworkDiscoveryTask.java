/*
 * Defers one step of a local network discovery. The discovery-first constructor gives kind 0,
 * which clears the resolving flag and then asks LocalNetworkApis to resolve the next entry; the
 * other argument order gives kind 1, which ends the discovery unsuccessfully with the start_failed
 * reason.
 */
package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;

public final class NetworkDiscoveryTask implements Function0 {

    public final LocalNetworkApis.Discovery discovery;

    public final LocalNetworkApis apis;

    public final int kind;

    public NetworkDiscoveryTask(LocalNetworkApis.Discovery discovery, LocalNetworkApis localNetworkApis) {
        this.kind = 0;
        this.discovery = discovery;
        this.apis = localNetworkApis;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 0:
                // Clearing the flag comes first, so resolveNext runs with the discovery already
                // marked as not resolving.
                this.discovery.setResolving(false);
                this.apis.resolveNext(this.discovery);
                return kotlin.Unit.INSTANCE;
            default:
                this.apis.finishDiscovery(this.discovery, false, "start_failed");
                return kotlin.Unit.INSTANCE;
        }
    }

    /**
     * Only this constructor yields kind 1, which reports the failed start.
     */
    public NetworkDiscoveryTask(LocalNetworkApis localNetworkApis, LocalNetworkApis.Discovery discovery) {
        this.kind = 1;
        this.apis = localNetworkApis;
        this.discovery = discovery;
    }

}
