package com.lorradex.schoolschedule

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Ads are off in this build: every ad call through the bridge answers with its failure. */
@RunWith(RobolectricTestRunner::class)
class AdMobBridgeTest {
    @Test
    fun everyAdCallAnswersWithItsFailure() {
        val h = AppHarness().loadPage()
        val calls: List<Triple<String, String, AndroidAPI.() -> Unit>> = listOf(
            Triple("adFailedToLoad", "banner", { loadBannerAd("ca-app-pub-1/2", "top") }),
            Triple("adFailedToLoad", "banner", { adsShowBanner("bottom") }),
            Triple("adFailedToLoad", "banner", { showBannerAd("top") }),
            Triple("adFailedToLoad", "interstitial", { adsLoadInterstitial("ca-app-pub-1/3") }),
            Triple("adFailedToShow", "interstitial", { showInterstitialAd() }),
            Triple("adFailedToLoad", "rewarded", { loadRewardedAd("ca-app-pub-1/4") }),
            Triple("adFailedToShow", "rewarded", { showRewardedAd("onReward") }),
        )
        for ((event, type, call) in calls) {
            val before = h.events(event).size
            h.call(call)
            val answers = h.events(event)
            assertEquals(type, before + 1, answers.size)
            assertEquals(type, answers.last().getString("type"))
        }
        assertEquals(0, h.events("adLoaded").size)
        assertFalse(h.call { isBannerAdLoaded() } || h.call { isInterstitialAdLoaded() } || h.call { isRewardedAdLoaded() })

        // Consent: ads can never be requested, and each consent call says why.
        assertFalse(h.call { adsCanRequestAds() } || h.call { adsIsPrivacyOptionsRequired() })
        assertEquals("ads_disabled", JSONObject(h.call { adsGetConsentStatus() }).getString("error"))
        h.call { adsInitialize() }
        assertFalse(h.lastEvent("adResult").getBoolean("initialized"))
        h.call { adsShowPrivacyOptionsForm() }
        h.call { adsResetConsent() }
        for (event in listOf("adResult", "privacyOptionsResult", "consentResetResult")) {
            assertEquals(event, "ads_disabled", h.lastEvent(event).getString("error"))
            assertFalse(event, h.lastEvent(event).getBoolean("canRequestAds"))
        }
    }
}
