/*
 * Declares a callback interface in which every method has an empty default body, so an implementer
 * overrides only the events it needs. The events are initialization, display failures for each ad
 * format, banner collapse and expand, display, hide and click for interstitial, app-open and
 * rewarded video ads, revenue reports and availability changes.
 */
package `in`.mellavo.admon.unity.callbacks

interface UnityMediationListeners {
    fun onInitialized(data: String) {}

    fun onBannerAdDisplayFailed(error: String) {}
    fun onInterstitialAdDisplayFailed(error: String) {}
    fun onAppOpenAdDisplayFailed(error: String) {}
    fun onRewardedVideoAdDisplayFailed(error: String) {}

    fun onBannerAdCollapsed() {}
    fun onBannerAdExpanded() {}

    fun onInterstitialAdDisplayed() {}
    fun onInterstitialAdHidden() {}
    fun onInterstitialAdClicked() {}

    fun onAppOpenAdDisplayed() {}
    fun onAppOpenAdHidden() {}
    fun onAppOpenAdClicked() {}

    fun onRewardedVideoAdDisplayed() {}
    fun onRewardedVideoAdHidden(grantApproved: Boolean) {}
    fun onRewardedVideoAdClicked() {}

    fun onBannerAdClicked() {}

    /**
     * Revenue arrives as a String rather than a number, so any parsing falls to the implementer.
     */
    fun onAdRevenuePaid(
        adName: String,
        adUnitId: String,
        networkName: String,
        networkPlacement: String,
        revenue: String,
        formatLabel: String
    ) {
    }

    fun onAdAvailabilityChanged(
        interstitialAvailability: Boolean,
        rewardedVideoAvailability: Boolean
    ) {
    }
}
