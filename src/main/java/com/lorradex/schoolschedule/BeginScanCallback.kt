/*
 * Relays one scan run's results and its failure to BluetoothApis on the UI thread. A failure ends
 * that run with reason "scan_failed" and the numeric error code.
 */
package com.lorradex.schoolschedule

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

internal class BeginScanCallback(
    private val apis: BluetoothApis,
    private val run: BluetoothApis.ScanRun
) : ScanCallback() {

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        apis.runOnUi { apis.onScanFound(run, result) }
    }

    override fun onScanFailed(errorCode: Int) {
        apis.runOnUi { apis.finishScan(run, "scan_failed", "error $errorCode") }
    }
}
