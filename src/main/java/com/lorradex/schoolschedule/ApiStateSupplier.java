/*
 * Defers one of five single-target calls as a Function0, chosen by kind and applied to the stored
 * target cast to its owning type: stopping a Bluetooth scan, cancelling local network discovery,
 * getting the NFC default adapter, closing a PdfActivity, or listing a PermissionBroker's declared
 * permissions.
 */
package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;

public final class ApiStateSupplier implements Function0 {

    public final Object target;

    public final int kind;

    public ApiStateSupplier(int kind, Object obj) {
        this.kind = kind;
        this.target = obj;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 0:
                return BluetoothApis.bridgeStopScan((BluetoothApis) this.target);
            case 1:
                ((LocalNetworkApis) this.target).cancelDiscovery();
                return kotlin.Unit.INSTANCE;
            case 2:
                return NfcApis.getDefaultAdapter((NfcApis) this.target);
            case 3:
                return PdfActivity.closeActivity((PdfActivity) this.target);
            default:
                return PermissionBroker.declaredPermissionsOf((PermissionBroker) this.target);
        }
    }

}
