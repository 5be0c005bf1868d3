package com.lorradex.schoolschedule

import org.json.JSONObject

/**
 * Bound reference to AndroidAPI.emit; the receiver must be a non-null AndroidAPI.
 */
class AndroidApiLocalNetworkEmit(private val receiver: Any?) : (String, JSONObject) -> Unit {
    override fun invoke(p1: String, p2: JSONObject) {
        (this.receiver as AndroidAPI).emit(p1, p2)
    }
}
