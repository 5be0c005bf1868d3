/*
 * Passes every location fix to AndroidAPI.finishSingleLocation with null as the second argument.
 * The provider and status callbacks do nothing.
 */
package com.lorradex.schoolschedule

import android.location.Location
import android.location.LocationListener
import android.os.Bundle

class AndroidApiGetLocationListener(private val api: AndroidAPI) : LocationListener {
    override fun onLocationChanged(location: Location) {
        api.finishSingleLocation(location, null)
    }

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
}
