/*
 * Starts ITCachingV3 only when its config flag is on. On each interstitial impression, an enabled
 * ITCachingV3 re-checks dynamic-bids eligibility, until that becomes enabled.
 */
package `in`.mellavo.admon.mediation.max.feature.interstitial

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.mediation.max.feature.interstitial.itCachingV3.ITCachingV3

class MaxInterstitialFeatureController {

    val itCachingV3 = ITCachingV3()

    fun initialize() {
        if (AdmonMediation.instance.admonConfig.featureITCachingV3Enabled()) {
            itCachingV3.initialize()
        }
    }

    fun onInterstitialImpressionReceived() {
        if (itCachingV3.isFeatureEnabled) {
            if (!itCachingV3.isDynamicBidsEnabled) {
                itCachingV3.updateDynamicBidsEligibility()
            }
        }
    }
}
