/*
 * Turns each sensor reading into a sensorData event for AndroidAPI.emit. Every event is tagged
 * with the callbackId and sensor name given at construction.
 */
package com.lorradex.schoolschedule

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class AndroidApiStartSensorListener(
    private val api: AndroidAPI,
    private val callbackId: String,
    private val sensorType: String,
    private val capped: Ref.BooleanRef
) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        val payload = JSONObject()
        payload.put("callbackId", callbackId)
        payload.put("sensor", sensorType)
        // Each float reading is widened to a Double before it goes into the JSON array.
        payload.put("values", JSONArray(event.values.map { v -> v.toDouble() }))
        payload.put("timestamp", event.timestamp)
        payload.put("accuracy", event.accuracy)
        // The flag is shared and read on every event, so a later change shows in the next payload.
        // While it is false, the key is left out.
        if (capped.element) payload.put("capped", true)
        api.emit("sensorData", payload)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
