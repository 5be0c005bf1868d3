/*
 * Passes blocks to runOnUiThread; the receiver must be a non-null AndroidAPI.
 */
package com.lorradex.schoolschedule

class AndroidApiLocalNetworkRunOnUiThread(private val receiver: Any?) : (() -> Unit) -> Unit {
    override fun invoke(p1: () -> Unit) {
        (this.receiver as AndroidAPI).runOnUiThread(p1)
    }
}
