/*
 * Immutable consent view whose defaults describe the uninitialized state; privacyOptionsRequired
 * holds only for status REQUIRED.
 */
package com.lorradex.schoolschedule

data class ConsentSnapshot(
    val canRequestAds: Boolean = false,
    val consentStatus: String = "UNKNOWN",
    val privacyOptionsStatus: String = "UNKNOWN",
    val inProgress: Boolean = false,
    val error: String = "",
) {
    val privacyOptionsRequired get() = privacyOptionsStatus == "REQUIRED"
}
