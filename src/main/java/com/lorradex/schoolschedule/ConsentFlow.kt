/*
 * Runs a consent sequence against a ConsentBackend: start runs an update and then a required form,
 * and privacyOptions later opens a privacy form, each step moving phase through the Phase
 * constants. Every asynchronous step captures the current generation, and its completion is
 * ignored unless generation and the expected phase still match, so reset, destroy or a newer step
 * drop stale results. After each change publish rebuilds a ConsentSnapshot from phase and backend
 * and calls changed only when it differs.
 */
package com.lorradex.schoolschedule

class ConsentFlow(
    private val backend: ConsentBackend,
    private val changed: (ConsentSnapshot) -> Unit,
) {
    object Phase {
        const val IDLE = 0
        const val UPDATING = 1
        const val FORM = 2
        const val OPTIONS = 3
        const val COMPLETE = 4
        const val DESTROYED = 5
    }
    /**
     * Incremented by each new step, reset and destroy; callbacks compare their captured id against
     * it.
     */
    private var generation = 0
    private var phase = Phase.IDLE
    private var blockForRequiredForm = false
    private var updateInvoked = false
    /**
     * Only publish and destroy assign it; Volatile lets other threads read the latest value.
     */
    @Volatile var snapshot = ConsentSnapshot(); private set

    fun start() {
        if (phase != Phase.IDLE) return
        phase = Phase.UPDATING
        val id = ++generation
        publish()
        try {
            backend.update({
                if (generation != id || phase != Phase.UPDATING) return@update
                updateInvoked = true
                // While the form shows, ads stay blocked if consent is REQUIRED or the backend
                // already refuses ads.
                blockForRequiredForm = backend.consentStatus == "REQUIRED" || !backend.canRequestAds
                phase = Phase.FORM
                publish()
                try {
                    backend.requiredForm(ConsentStep(this, id, 1) as (String) -> Unit)
                } catch (_: Exception) {
                    if (generation == id && phase == Phase.FORM) { phase = Phase.COMPLETE; publish("consent_form_failed") }
                }
            }, ConsentStep(this, id, 0) as (String) -> Unit)

            // If update has not called back yet, this lets the snapshot show backend status while
            // still UPDATING; if it already did, phase is FORM and the publish is skipped.
            updateInvoked = true
            if (generation == id && phase == Phase.UPDATING) publish()
        } catch (_: Exception) {
            if (generation == id && phase == Phase.UPDATING) {
                phase = Phase.COMPLETE
                publish("consent_update_failed")
            }
        }
    }

    fun reset(): Boolean {
        // Only a finished flow can restart; the generation bump invalidates late callbacks from
        // the previous run.
        if (phase != Phase.COMPLETE) return false
        backend.reset()
        phase = Phase.IDLE
        updateInvoked = false
        ++generation
        publish()
        start()
        return true
    }

    fun refresh(): ConsentSnapshot {
        // Republishes with the current error so backend status changes appear without clearing the
        // error.
        if (phase != Phase.DESTROYED) publish(snapshot.error)
        return snapshot
    }

    fun privacyOptions(done: (String?) -> Unit) {
        if (phase == Phase.DESTROYED) return done("activity_destroyed")
        if (phase != Phase.COMPLETE) return done("consent_in_progress")
        if (!snapshot.privacyOptionsRequired) return done("privacy_options_not_required")
        val id = ++generation
        phase = Phase.OPTIONS
        publish()
        try {
            backend.privacyForm(ConsentCallback(this, id, done) as (String) -> Unit)
        } catch (_: Exception) {
            phase = Phase.COMPLETE
            publish("privacy_options_failed")
            done("privacy_options_failed")
        }
    }

    fun destroy() {
        ++generation
        phase = Phase.DESTROYED
        // Assigned directly rather than through publish, so changed is not called for destruction.
        snapshot = ConsentSnapshot(error = "activity_destroyed")
    }

    private fun publish(error: String = "") {
        // Backend values are trusted only after update has returned or called back.
        val initialized = updateInvoked && phase != Phase.IDLE && phase != Phase.DESTROYED
        val next = ConsentSnapshot(
            canRequestAds = initialized && !(phase == Phase.FORM && blockForRequiredForm) && phase != Phase.OPTIONS && backend.canRequestAds,
            consentStatus = if (initialized) backend.consentStatus else "UNKNOWN",
            privacyOptionsStatus = if (initialized) backend.privacyOptionsStatus else "UNKNOWN",
            inProgress = phase == Phase.UPDATING || phase == Phase.FORM || phase == Phase.OPTIONS,
            error = error,
        )
        // Data class equality suppresses duplicate notifications.
        if (next != snapshot) {
            snapshot = next
            changed(next)
        }
    }

    companion object {
        /**
         * A null error is stored as an empty string.
         */
        @JvmStatic fun finishForm(flow: ConsentFlow, id: Int, error: String?) { if (flow.generation == id && flow.phase == Phase.FORM) { flow.phase = Phase.COMPLETE; flow.publish(error.orEmpty()) } }
        /**
         * Sets updateInvoked so the final snapshot carries backend status.
         */
        @JvmStatic fun failUpdate(flow: ConsentFlow, id: Int, error: String) { if (flow.generation == id && flow.phase == Phase.UPDATING) { flow.updateInvoked = true; flow.phase = Phase.COMPLETE; flow.publish(error) } }
        /**
         * done receives the raw error, possibly null, while the snapshot stores an empty string.
         */
        @JvmStatic fun finishPrivacyOptions(flow: ConsentFlow, id: Int, done: (String?) -> Unit, error: String?) { if (flow.generation == id && flow.phase == Phase.OPTIONS) { flow.phase = Phase.COMPLETE; flow.publish(error.orEmpty()); done(error) } }
    }
}
