package com.lorradex.schoolschedule

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to AndroidAPI.runOnUiThread; the receiver must be a non-null AndroidAPI.
 */
class AndroidApiSystemRunOnUiThread(receiver: Any?) : FunctionReferenceImpl(1, receiver, AndroidAPI::class.java, "runOnUiThread", "runOnUiThread(Lkotlin/jvm/functions/Function0;)V", 0), (() -> Unit) -> Unit {
    override fun invoke(p1: () -> Unit) {
        (this.receiver as AndroidAPI).runOnUiThread(p1)
    }
}
