package com.lorradex.schoolschedule

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Wraps hasStepPermissionNow; each invoke asks the receiver again, nothing is cached here.
 */
class AndroidApiStartSensorHasStepPermission(receiver: Any?) : FunctionReferenceImpl(0, receiver, AndroidAPI::class.java, "hasStepPermissionNow", "hasStepPermissionNow()Z", 0), () -> Boolean {
    override fun invoke(): Boolean {
        return (this.receiver as AndroidAPI).hasStepPermissionNow()
    }
}
