/*
 * Wraps the ad-surfacing banner feature: it starts the feature only when the config flag allows
 * it, and passes session JSON through it.
 */
package `in`.mellavo.admon.feature.banner

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.banner.adSurfacingBanner.AdSurfacingBanner

import kotlinx.serialization.json.JsonObject

class BannerFeatureController {
    private val adSurfacingBanner = AdSurfacingBanner()


    fun initialize() {
        if (!AdmonMediation.instance.admonConfig.featureAdSurfacingBannerEnabled())
            return;
        adSurfacingBanner.initialize();
    }

    fun getSessionData(data: JsonObject): JsonObject {
        return adSurfacingBanner.getSessionData(data)
    }

    /**
     * Only a feature that is already enabled is re-initialized, so a runtime update alone never
     * turns the banner on.
     */
    fun onRuntimeUpdated() {
        if (adSurfacingBanner.isFeatureEnabled) {
            adSurfacingBanner.initialize()
        }
    }
}
