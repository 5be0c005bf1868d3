package com.lorradex.schoolschedule

import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

/**
 * Bound reference to AndroidAPI.emit; reference equality compares owner, name, signature and
 * receiver.
 */
class AndroidApiBluetoothEmit(receiver: Any?) : FunctionReferenceImpl(2, receiver, AndroidAPI::class.java, "emit", "emit\$template_noAdsRelease(Ljava/lang/String;Lorg/json/JSONObject;)V", 0), (String, JSONObject) -> Unit {
    override fun invoke(p1: String, p2: JSONObject) {
        (this.receiver as AndroidAPI).emit(p1, p2)
    }
}
