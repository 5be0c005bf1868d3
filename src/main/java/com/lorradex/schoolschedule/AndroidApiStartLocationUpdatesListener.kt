/*
 * Sends every location fix to AndroidAPI.emitLocationUpdate, tagged with the callbackId given at
 * construction, with null for its last two arguments. The provider and status callbacks do
 * nothing.
 */
package com.lorradex.schoolschedule

import android.location.Location
import android.location.LocationListener
import android.os.Bundle

class AndroidApiStartLocationUpdatesListener(private val api: AndroidAPI, private val callbackId: String) : LocationListener {
    override fun onLocationChanged(location: Location) {
        api.emitLocationUpdate(callbackId, location, null, null)
    }

    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
}
