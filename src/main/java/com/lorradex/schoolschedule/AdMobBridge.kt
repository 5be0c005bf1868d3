/*
 * Answers the page's ad and consent calls without serving any ads. Each load or show call emits a
 * failure event with a fixed message, and each consent call emits the same status object. Hide and
 * lifecycle hooks do nothing, and the is...Loaded checks return false. The ad ids and flags can
 * only be set inside this class, which never assigns them, so they keep their null and false
 * defaults.
 */
package com.lorradex.schoolschedule

import org.json.JSONObject

internal class AdMobBridge(
    activity: WebViewActivity,
    config: WebViewActivity.DisplayConfig,
    private val emit: (String, JSONObject) -> Unit
) {

    var bannerId: String? = null
        private set

    var interstitialId: String? = null
        private set

    var rewardedId: String? = null
        private set

    var isEnabled: Boolean = false
        private set

    var isInitialized: Boolean = false
        private set

    /**
     * The page gets the consent status payload with initialized set to false, so it can tell that
     * ads never started.
     */
    fun initializeFromJs() {
        emit("adResult", consentStatusJson().put("initialized", false))
    }

    fun loadBanner(adUnitId: String, position: String) {
        emitError("adFailedToLoad", "banner")
    }

    fun showBanner() {
        emitError("adFailedToLoad", "banner")
    }

    fun hideBanner() = Unit

    fun onPageLoaded() = Unit

    fun onPause() = Unit

    fun onResume() = Unit

    fun isBannerLoaded(): Boolean = false

    fun loadInterstitial(adUnitId: String) {
        emitError("adFailedToLoad", "interstitial")
    }

    fun showInterstitial() {
        emitError("adFailedToShow", "interstitial")
    }

    fun isInterstitialLoaded(): Boolean = false

    fun loadRewarded(adUnitId: String) {
        emitError("adFailedToLoad", "rewarded")
    }

    fun showRewarded(adUnitId: String? = null) {
        emitError("adFailedToShow", "rewarded")
    }

    fun isRewardedLoaded(): Boolean = false

    fun showPrivacyOptions() {
        emit("privacyOptionsResult", consentStatusJson())
    }

    fun isPrivacyOptionsRequired(): Boolean = false

    fun resetConsent() {
        emit("consentResetResult", consentStatusJson())
    }

    fun canRequestAds(): Boolean = false

    var bannerPosition: String = ""

    fun updateBannerMargins() = Unit

    /**
     * This payload is shared by adResult, privacyOptionsResult and consentResetResult. It always
     * reports success false with error ads_disabled.
     */
    fun consentStatusJson(): JSONObject = JSONObject()
        .put("success", false)
        .put("error", "ads_disabled")
        .put("canRequestAds", false)
        .put("consentStatus", "UNKNOWN")
        .put("privacyOptionsRequired", false)
        .put("privacyOptionsStatus", "UNKNOWN")
        .put("inProgress", false)
        .put("debugEnabled", false)

    fun destroy() = Unit

    /**
     * adUnitId is always sent as an empty string, even when the caller passed an id.
     */
    private fun emitError(eventName: String, type: String) {
        emit(
            eventName,
            JSONObject()
                .put("type", type)
                .put("adUnitId", "")
                .put("message", "Ads are not included in this build. Enable Ads in Project Settings (Step 8: Ads) and rebuild the app to display ads.")
        )
    }
}
