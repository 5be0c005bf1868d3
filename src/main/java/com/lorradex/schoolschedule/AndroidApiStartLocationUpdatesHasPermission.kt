/*
 * Returns hasLocationPermissionNow of the receiver, which must be a non-null AndroidAPI.
 */
package com.lorradex.schoolschedule

class AndroidApiStartLocationUpdatesHasPermission(private val receiver: Any?) : () -> Boolean {
    override fun invoke(): Boolean {
        return (this.receiver as AndroidAPI).hasLocationPermissionNow()
    }
}
