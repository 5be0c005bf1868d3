/*
 * Keeps at most one queued load action per format, in the order formats were first added. drain
 * returns the actions and empties the queue; clear empties it and reports the formats that were
 * dropped.
 */
package com.lorradex.schoolschedule

class PendingAdLoads {
    private val loads = linkedMapOf<String, () -> Unit>()

    fun contains(format: String): Boolean = loads.containsKey(format)

    /**
     * Returns true when an earlier action for the same format is replaced, and the replacement
     * keeps that format's original position.
     */
    fun put(format: String, action: () -> Unit): Boolean =
        loads.put(format, action) != null

    fun drain(): List<() -> Unit> {
        // The values are copied before clearing, so the returned list survives the clear.
        val queued = loads.values.toList()
        loads.clear()
        return queued
    }

    fun clear(): Set<String> {
        val dropped = loads.keys.toSet()
        loads.clear()
        return dropped
    }
}
