/*
 * Runs the ad-surfacing interstitial feature only when its config flag is on, and forwards session
 * data to it. Until initialize enables that feature, getSessionData returns its input unchanged.
 */
package `in`.mellavo.admon.feature.interstitial

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.interstitial.adSurfacingInterstitial.AdSurfacingInterstitial
import `in`.mellavo.admon.feature.interstitial.itAvailableTracking.ITAvailableTracking
import kotlinx.serialization.json.JsonObject

class InterstitialFeatureController {
    private val adSurfacingInterstitial = AdSurfacingInterstitial()
    val itAvailableTracking = ITAvailableTracking()

    fun initialize() {
        if (AdmonMediation.instance.admonConfig.featureAdSurfacingInterstitialEnabled()) {
            adSurfacingInterstitial.initialize()
        }
    }

    fun getSessionData(data: JsonObject): JsonObject {
        return adSurfacingInterstitial.getSessionData(data)
    }
}
