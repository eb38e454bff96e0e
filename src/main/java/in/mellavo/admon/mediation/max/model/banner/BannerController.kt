/*
 * Routes banner operations to one of two backends, MaxMultipleBanners or MaxBanners, chosen by the
 * multipleBanner feature flag on the MaxController. The flag is read afresh at each call.
 * initialize must run first: it reports the banner integration to MediationHealth, returns early
 * when banners are disabled in the config, and otherwise initializes the selected backend and
 * marks the controller ready. show, hide and getAdTimeSinceLoad depend on that ready mark. Ad
 * lifecycle callbacks and app pause and resume are forwarded to the selected backend, and the
 * controller also formats dynamic-bid values for tracking.
 */
package `in`.mellavo.admon.mediation.max.model.banner

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.MediationHealth
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.mediation.max.model.banner.multipleBanner.MaxMultipleBanners
import `in`.mellavo.admon.mediation.max.model.banner.singleBanner.MaxBanners
import `in`.mellavo.admon.model.AdUnit
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class BannerController(private val _maxController: MaxController) {
    /**
     * Set only at the end of initialize when banners are enabled. While it is false, show and hide
     * return false and getAdTimeSinceLoad returns Long.MAX_VALUE.
     */
    private var isInitialized = false
    /**
     * Both backends are constructed eagerly, but initialize sets up only the one the flag selects.
     */
    private val maxBanners: MaxBanners = MaxBanners(_maxController)
    private val maxMultipleBanners: MaxMultipleBanners = MaxMultipleBanners(_maxController)
    fun initialize() {
        MediationHealth.checkIntegration("BANNER", AdmonMediation.getInstance().admonConfig.mediationBannerEnabled())
        if (!AdmonMediation.getInstance().admonConfig.mediationBannerEnabled()) {
            return
        }
        // Every dispatch below reads the flag again instead of remembering this choice. The flag
        // must stay the same after initialize for later calls to reach the backend set up here.
        if (_maxController.maxFeatureControllerInstance.multipleBanner.isFeatureEnabled) {
            maxMultipleBanners.initialize()
        } else {
            maxBanners.initialize()
        }
        isInitialized = true
    }

    /**
     * Ignored when banners are disabled in the config. Unlike show, it does not check
     * isInitialized.
     */
    fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        if (!AdmonMediation.getInstance().admonConfig.mediationBannerEnabled()) {
            return
        }
        if (_maxController.maxFeatureControllerInstance.multipleBanner.isFeatureEnabled) {
            maxMultipleBanners.updateAdUnit(placementName, adUnitIds)
        } else {
            maxBanners.updateAdUnit(placementName, adUnitIds)
        }
    }

    /**
     * The getter re-reads the flag on each access, so the map comes from whichever backend is
     * currently selected.
     */
    val nameToAdUnitMap: HashMap<String, BannerAdUnit>
        get() = if (_maxController.maxFeatureControllerInstance
                        .multipleBanner.isFeatureEnabled) {
            maxMultipleBanners.nameToAdUnitMap
        } else {
            maxBanners.nameToAdUnitMap
        }

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return if (_maxController.maxFeatureControllerInstance.multipleBanner.isFeatureEnabled) {
            maxMultipleBanners.getAdUnitForAdUnitId(adUnitId)
        } else {
            maxBanners.getAdUnitForAdUnitId(adUnitId)
        }
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        return if (_maxController.maxFeatureControllerInstance.multipleBanner.isFeatureEnabled) {
            maxMultipleBanners.getNameForAdUnitId(adUnitId)
        } else {
            maxBanners.getNameForAdUnitId(adUnitId)
        }
    }

    fun updateNameToAdUnitMap(name: String, adUnit: BannerAdUnit) {
        if (_maxController.maxFeatureControllerInstance
                        .multipleBanner.isFeatureEnabled) {
            maxMultipleBanners.updateNameToAdUnitMap(name, adUnit)
        } else {
            maxBanners.updateNameToAdUnitMap(name, adUnit)
        }
    }

    /**
     * Returns the backend's result, or false when initialize has not completed.
     */
    fun show(): Boolean {
        if (!isInitialized) {
            Logger.e("Mediation: Max:", "BannerController: show: Banner not initialized")
            return false
        }
        return if (_maxController.maxFeatureControllerInstance.multipleBanner.isFeatureEnabled) {
            // The multi-banner backend gets an empty placement string; the single-banner backend
            // gets the fixed name "BANNER".
            maxMultipleBanners.show("")
        } else {
            maxBanners.show("BANNER")
        }
    }

    fun hide(): Boolean {
        if (!isInitialized) {
            Logger.e("Mediation: Max:", "BannerController: hide: Banner not initialized")
            return false
        }
        return if (_maxController.maxFeatureControllerInstance.multipleBanner.isFeatureEnabled) {
            maxMultipleBanners.hide()
        } else {
            maxBanners.hide()
        }
    }

    /**
     * An uninitialized controller reports the largest possible age. In multi-banner mode the
     * adUnit argument is ignored and the backend's own value is used.
     */
    fun getAdTimeSinceLoad(adUnit: AdUnit): Long {
        if (!isInitialized) {
            Logger.e("Mediation: Max:", "BannerController: getAdTimeSinceLoad: Banner not initialized")
            return Long.MAX_VALUE
        }
        return if (_maxController.maxFeatureControllerInstance.multipleBanner.isFeatureEnabled) {
            maxMultipleBanners.getAdTimeSinceLoad()
        } else {
            adUnit.adTimeSinceLoad
        }
    }

    // Comma-terminated list: ceil, floor (multiple banners only), post-impression ceil
    fun getDynamicBidTrackValues(adUnit: AdUnit): String {
        // The cast throws ClassCastException for any AdUnit that is not a BannerAdUnit. The result
        // is empty unless both ceil strings are valid. For example, a ceil of "1.5" and a
        // post-impression ceil of "0.8" in single-banner mode give "1.500000,0.800000,", if
        // formatStringDouble applies the pattern as String.format does.
        adUnit as BannerAdUnit
        val cpmCeil = adUnit.cpmCeil
        val cpmFloor = adUnit.cpmFloor
        val cpmCeilPostImpression = adUnit.cpmCeilPostImpression
        var dynamicBidValues = ""
        if (MediationUtil.isValidString(cpmCeil) && MediationUtil.isValidString(cpmCeilPostImpression)) {
            var temp = ""
            temp += MediationUtil.formatStringDouble(
                cpmCeil.toDouble(),
                "%.6f"
            ) + ","
            if (_maxController.maxFeatureControllerInstance.multipleBanner.isFeatureEnabled) {
                temp += MediationUtil.formatStringDouble(
                    cpmFloor.toDouble(),
                    "%.6f"
                ) + ","
            }
            temp += MediationUtil.formatStringDouble(
                cpmCeilPostImpression.toDouble(),
                "%.6f"
            ) + ","
            dynamicBidValues += temp
        }
        return dynamicBidValues
    }

    fun onAdLoaded(ad: MaxAdInfo) {
        if (_maxController.maxFeatureControllerInstance.multipleBanner.isFeatureEnabled) {
            maxMultipleBanners.onAdLoaded(ad)
        } else {
            maxBanners.onAdLoaded(ad)
        }
    }

    fun onAdLoadFailed(adUnitId: String, error: String) {
        if (_maxController.maxFeatureControllerInstance.multipleBanner.isFeatureEnabled) {
            maxMultipleBanners.onAdLoadFailed(adUnitId, error)
        } else {
            maxBanners.onAdLoadFailed(adUnitId, error)
        }
    }

    fun onAdDisplayFailed(ad: MaxAdInfo, error: String) {
        if (_maxController.maxFeatureControllerInstance.multipleBanner.isFeatureEnabled) {
            maxMultipleBanners.onAdDisplayFailed(ad, error)
        } else {
            maxBanners.onAdDisplayFailed(ad, error)
        }
    }

    fun onAdClicked(ad: MaxAdInfo) {
        if (_maxController.maxFeatureControllerInstance.multipleBanner.isFeatureEnabled) {
            maxMultipleBanners.onAdClicked(ad)
        } else {
            maxBanners.onAdClicked(ad)
        }
        // Runs in both modes, after the backend has handled the click, and writes to mediation
        // data shared beyond this controller.
        AdmonMediation.getInstance().mediation.mediationData.screenAfterAppPause = "banner_click"
    }

    fun onAdExpanded(ad: MaxAdInfo) {
        if (_maxController.maxFeatureControllerInstance.multipleBanner.isFeatureEnabled) {
            maxMultipleBanners.onAdExpanded(ad)
        } else {
            maxBanners.onAdExpanded(ad)
        }
    }

    fun onAdCollapsed(ad: MaxAdInfo) {
        if (_maxController.maxFeatureControllerInstance.multipleBanner.isFeatureEnabled) {
            maxMultipleBanners.onAdCollapsed(ad)
        } else {
            maxBanners.onAdCollapsed(ad)
        }
    }

    fun onAdRevenuePaid(ad: MaxAdInfo) {
        if (_maxController.maxFeatureControllerInstance.multipleBanner.isFeatureEnabled) {
            maxMultipleBanners.onAdRevenuePaid(ad)
        } else {
            maxBanners.onAdRevenuePaid(ad)
        }
    }

    /**
     * Only multi-banner mode reacts to an app pause, by hiding its banners. This path skips the
     * isInitialized check made by hide above.
     */
    fun appPause() {
        if (_maxController.maxFeatureControllerInstance.multipleBanner.isFeatureEnabled) {
            maxMultipleBanners.hide()
        }
    }

    /**
     * Single-banner mode does nothing on resume; multi-banner mode hands off to
     * handleBannerLoadResume.
     */
    fun appResume() {
        if (_maxController.maxFeatureControllerInstance.multipleBanner.isFeatureEnabled) {
            maxMultipleBanners.handleBannerLoadResume()
        }
    }
}
