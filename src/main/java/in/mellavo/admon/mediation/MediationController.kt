/*
 * Wraps an optional MAX controller behind a facade that fails quietly and routes ad lifecycle
 * events to the SDK's listeners. Each public call first checks maxMediationRunning(), which needs
 * both the enabled flag and a non-null controller, and then delegates through !!. When mediation
 * is not running, list getters return empty lists, lookups return null, boolean actions return
 * false and the remaining calls do nothing. The on-callbacks switch on the ad's placement string
 * and forward to the listeners held by AdmonMediation.getInstance(). Nothing is sent when no
 * listener is set or when the placement has no matching branch.
 */
package `in`.mellavo.admon.mediation

import `in`.mellavo.admon.AdmonAd
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.callbacks.MediationListeners
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.model.AdUnit

/**
 * Public interface to Mediation classes and methods.
 * <p>
 * MediationController is a wrapper that delegates to MAX (AppLovin MAX) and exposes a standardized API for initialization,
 * placement names, ad unit lookup, consent management, ad availability checks, ad display, lifecycle hooks, and
 * forwarding mediation callbacks to the SDK layer.
 */
class MediationController {

    /**
     * This is a public var, so outside code can replace it or set it to null after construction,
     * which is why every call rechecks it instead of trusting init.
     */
    var maxController: MaxController?

    init {
        // Built once at construction. Because maxMediationEnabled() returns true, a controller is
        // always created here unless it is later overwritten.
        maxController = if (maxMediationEnabled()) MaxController() else null
    }


    /**
     * Every !! dereference in this class is reached only after this returns true. That means a
     * null controller turns each call into its fallback value instead of throwing.
     */
    private fun maxMediationRunning(): Boolean {
        return maxMediationEnabled() && maxController != null
    }

    /**
     * Initialize mediation features.
     */
    fun initializeMediationFeatures() {
        if (maxMediationRunning()) {
            maxController!!.featureInitialize()
        }
    }

    /**
     * Initialize mediation SDK with/without consent.
     *
     * @param consent Whether consent is granted.
     */
    fun initializeMediation(consent: Boolean) {
        if (maxMediationRunning()) {
            maxController!!.mediationInitialize(consent)
        }
    }

    /**
     * Get interstitial placement names.
     */
    fun getInterstitialPlacementNames(): List<String> {
        // A new list is built on every call and the controller's names are copied into it, so the
        // caller never holds the controller's own collection. The result is empty when mediation
        // is not running.
        val interstitialPlacementNames = mutableListOf<String>()
        if (maxMediationRunning()) {
            interstitialPlacementNames.addAll(maxController!!.getInterstitialPlacementNames())
        }
        return interstitialPlacementNames
    }

    /**
     * Get rewarded video placement names.
     */
    fun getRewardedVideoPlacementNames(): List<String> {
        val rewardedVideoPlacementNames = mutableListOf<String>()
        if (maxMediationRunning()) {
            rewardedVideoPlacementNames.addAll(maxController!!.getRewardedVideoPlacementNames())
        }
        return rewardedVideoPlacementNames
    }

    /**
     * Get ad unit for name.
     */
    fun getAdUnitForName(name: String): AdUnit? {
        // A null result can mean either that mediation is not running or that the controller has
        // no ad unit for this name.
        return if (maxMediationRunning()) maxController!!.getAdUnitForName(name) else null
    }

    /**
     * Get ad unit for ad unit id.
     */
    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return if (maxMediationRunning()) maxController!!.getAdUnitForAdUnitId(adUnitId) else null
    }

    /**
     * Update the name to ad unit mapping.
     */
    fun updateNameToAdUnitMap(adUnit: AdUnit) {
        if (maxMediationRunning()) {
            maxController!!.updateNameToAdUnitMap(adUnit)
        }
    }

    /**
     * Update user id.
     *
     * @param userId User Identifier
     */
    fun updateUserIdentifier(userId: String) {
        if (maxMediationRunning()) {
            maxController!!.updateUserIdentifier(userId)
        }
    }

    /**
     * Grant consent.
     */
    fun grantConsent() {
        if (maxMediationRunning()) {
            maxController!!.grantConsent()
        }
    }

    /**
     * Revoke consent.
     */
    fun revokeConsent() {
        if (maxMediationRunning()) {
            maxController!!.revokeConsent()
        }
    }

    /**
     * Returns false when mediation is not running; otherwise it passes through whatever the
     * controller reports.
     */
    fun showBanner(): Boolean {
        return if (maxMediationRunning()) maxController!!.showBanner() else false
    }

    /**
     * Hide banner.
     */
    fun hideBanner(): Boolean {
        return if (maxMediationRunning()) maxController!!.hideBanner() else false
    }

    fun isInterstitialAvailable(): Boolean {
        return if (maxMediationRunning()) maxController!!.isInterstitialPlacementAvailable() else false
    }

    fun showInterstitial(): Boolean {
        return if (maxMediationRunning()) maxController!!.showInterstitialPlacement() else false
    }

    fun isRewardedVideoAvailable(): Boolean {
        return if (maxMediationRunning()) maxController!!.isRewardedVideoPlacementAvailable() else false
    }

    fun showRewardedVideo(): Boolean {
        return if (maxMediationRunning()) maxController!!.showRewardedVideoPlacement() else false
    }

    fun isPlacementPlaying(): Boolean {
        return if (maxMediationRunning()) maxController!!.isPlacementPlaying() else false
    }

    fun showMediationDebugger() {
        if (maxMediationRunning()) {
            maxController!!.showMediationDebugger()
        }
    }

    fun onAppPause() {
        if (maxMediationRunning()) {
            maxController!!.onAppPause()
        }
    }

    fun onAppResume() {
        if (maxMediationRunning()) {
            maxController!!.onAppResume()
        }
    }

    fun onPuzzleClear() {
        if (maxMediationRunning()) {
            maxController!!.onPuzzleClear()
        }
    }

    /**
     * Only interstitial and rewarded loads trigger an update, and both flags are queried again
     * each time. For example, a rewarded load while no interstitial is ready reports (false,
     * true). Availability is read through AdmonMediation.getInstance().mediation rather than this
     * object, so it reflects whichever controller that instance holds.
     */
    fun onAdLoaded(ad: AdmonAd) {
        when (ad.adPlacement) {
            "INTERSTITIAL", "REWARDED" -> {
                val interstitialAvailable = AdmonMediation.getInstance().mediation.isInterstitialAvailable()
                val rewardedVideoAvailable = AdmonMediation.getInstance().mediation.isRewardedVideoAvailable()
                AdmonMediation.getInstance().mediationListeners?.onAdAvailabilityChanged(interstitialAvailable, rewardedVideoAvailable)
            }
        }
    }

    /**
     * Banner and unknown placements have no branch here, so their display events are dropped.
     */
    fun onAdDisplayed(ad: AdmonAd) {
        when (ad.adPlacement) {
            "INTERSTITIAL" -> {
                AdmonMediation.getInstance().mediationListeners?.onInterstitialAdDisplayed(ad)
            }
            "REWARDED" -> {
                AdmonMediation.getInstance().mediationListeners?.onRewardedVideoAdDisplayed(ad)
            }

            "APP_OPEN" -> {
                AdmonMediation.getInstance().mediationListeners?.onAppOpenAdDisplayed(ad)
            }
        }
    }

    /**
     * This is the only forwarding method besides onAdClicked that covers all four placement
     * strings, including BANNER.
     */
    fun onAdDisplayFailed(ad: AdmonAd, error: String) {
        when (ad.adPlacement) {
            "INTERSTITIAL" -> {
                AdmonMediation.getInstance().mediationListeners?.onInterstitialAdDisplayFailed(ad, error)
            }

            "REWARDED" -> {
                AdmonMediation.getInstance().mediationListeners?.onRewardedVideoAdDisplayFailed(ad, error)
            }

            "BANNER" -> {
                AdmonMediation.getInstance().mediationListeners?.onBannerAdDisplayFailed(ad, error)
            }

            "APP_OPEN" -> {
                AdmonMediation.getInstance().mediationListeners?.onAppOpenAdDisplayFailed(ad, error)
            }
        }
    }

    fun onAdClicked(ad: AdmonAd) {
        when (ad.adPlacement) {
            "INTERSTITIAL" -> {
                AdmonMediation.getInstance().mediationListeners?.onInterstitialAdClicked(ad)
            }

            "REWARDED" -> {
                AdmonMediation.getInstance().mediationListeners?.onRewardedVideoAdClicked(ad)
            }

            "BANNER" -> {
                AdmonMediation.getInstance().mediationListeners?.onBannerAdClicked(ad)
            }

            "APP_OPEN" -> {
                AdmonMediation.getInstance().mediationListeners?.onAppOpenAdClicked(ad)
            }
        }
    }

    /**
     * Expansion is forwarded only for banners; any other placement is ignored.
     */
    fun onAdExpanded(ad: AdmonAd) {
        when (ad.adPlacement) {
            "BANNER" -> {
                AdmonMediation.getInstance().mediationListeners?.onBannerAdExpanded(ad)
            }
        }
    }

    fun onAdCollapsed(ad: AdmonAd) {
        when (ad.adPlacement) {
            "BANNER" -> {
                AdmonMediation.getInstance().mediationListeners?.onBannerAdCollapsed(ad)
            }
        }
    }

    /**
     * grantApproved defaults to false, so a caller that leaves it out reports the rewarded ad as
     * closed without a reward. Only the REWARDED branch passes the flag on, and banner hides are
     * ignored.
     */
    fun onAdHidden(ad: AdmonAd, grantApproved: Boolean = false) {
        when (ad.adPlacement) {
            "INTERSTITIAL" -> {
                AdmonMediation.getInstance().mediationListeners?.onInterstitialAdHidden(ad)
            }

            "REWARDED" -> {
                AdmonMediation.getInstance().mediationListeners?.onRewardedVideoAdHidden(ad, grantApproved)
            }

            "APP_OPEN" -> {
                AdmonMediation.getInstance().mediationListeners?.onAppOpenAdHidden(ad)
            }
        }
    }

    /**
     * This is fixed to true, so the running check comes down to whether maxController is non-null.
     */
    private fun maxMediationEnabled(): Boolean {
        return true
    }
}
