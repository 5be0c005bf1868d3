package com.lorradex.schoolschedule

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Wraps hasLocationPermissionNow; each invoke asks the receiver again, so revoked permission is
 * seen.
 */
class AndroidApiStartLocationUpdatesHasPermission(receiver: Any?) : FunctionReferenceImpl(0, receiver, AndroidAPI::class.java, "hasLocationPermissionNow", "hasLocationPermissionNow()Z", 0), () -> Boolean {
    override fun invoke(): Boolean {
        return (this.receiver as AndroidAPI).hasLocationPermissionNow()
    }
}
