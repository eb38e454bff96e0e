package `in`.mellavo.admon.mediation.max.feature.banner

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.mediation.max.feature.banner.multipleBanners.MultipleBanner
import `in`.mellavo.admon.mediation.max.feature.banner.priceCeilingBanner.PriceCeilingBanner

/**
 * Controller class which makes all the banner features in one interface to interact with mediation.
 */
class MaxBannerFeatureController {
    val multipleBanner = MultipleBanner()
    val priceCeilingBanner = PriceCeilingBanner()

    // initialises each banner feature that is enabled in the config
    fun initialize() {
        // Each feature is gated by its own config flag, so either can run without the other.
        if (AdmonMediation.instance.admonConfig.featureMultipleBannerCachingEnabled()) {
            multipleBanner.initialize()
        }
        if (AdmonMediation.instance.admonConfig.featurePriceCeilingBannerEnabled()) {
            priceCeilingBanner.initialize()
        }
    }

    /**
     * Provides us the impression level data of banner whenever received in mediation.
     * @param cpm refers cost of impression received by sdk side when any impression level banner received
     */
    fun onBannerImpressionReceived(cpm: Double) {
        // Forwarded even when the price-ceiling feature was not initialized by the config check
        // above.
        priceCeilingBanner.updateBannerImpressionReceived(cpm)
    }

    /*
     * @description : Called to save all the banner data.
     */
    fun appPause() {
        // Only price-ceiling data is saved on pause.
        priceCeilingBanner.saveData()
    }
}
