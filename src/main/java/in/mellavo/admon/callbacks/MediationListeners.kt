package `in`.mellavo.admon.callbacks

import `in`.mellavo.admon.AdmonAd

/**
 * Every callback has an empty default body, so an implementer overrides only the events it needs,
 * and unhandled ones are silently ignored. Interstitial, rewarded video and app open ads share the
 * displayed, hidden, display-failed and clicked pattern. Only rewarded hide reports whether the
 * reward was granted. Banners get no displayed or hidden callback here, only failure, expand,
 * collapse and click.
 */
interface MediationListeners {
    /**
     * Called after Mediation plugin initialization is complete
     */
    fun onInitialized(data: String) {}

    /**
     * Called when the interstitial ad is displayed.
     */
    fun onInterstitialAdDisplayed(ad: AdmonAd) {}
    /**
     * Called when the interstitial ad is hidden.
     */
    fun onInterstitialAdHidden(ad: AdmonAd) {}
    /**
     * Called when the interstitial ad fails to display.
     */
    fun onInterstitialAdDisplayFailed(ad: AdmonAd, error: String) {}
    /**
     * Called when the interstitial ad is clicked.
     */
    fun onInterstitialAdClicked(ad: AdmonAd) {}

    /**
     * Called when the rewarded video ad is displayed.
     */
    fun onRewardedVideoAdDisplayed(ad: AdmonAd) {}
    /**
     * Called when the rewarded video ad is hidden.
     *
     * @param grantApproved true when the reward is granted
     */
    fun onRewardedVideoAdHidden(ad: AdmonAd, grantApproved: Boolean) {}
    /**
     * Called when the rewarded video ad fails to display.
     */
    fun onRewardedVideoAdDisplayFailed(ad: AdmonAd, error: String){}
    /**
     * Called when the rewarded video ad is clicked.
     */
    fun onRewardedVideoAdClicked(ad: AdmonAd) {}

    /**
     * Called when the app open ad is displayed.
     */
    fun onAppOpenAdDisplayed(ad: AdmonAd) {}
    /**
     * Called when the app open ad is hidden.
     */
    fun onAppOpenAdHidden(ad: AdmonAd) {}
    /**
     * Called when the app open ad fails to display.
     */
    fun onAppOpenAdDisplayFailed(ad: AdmonAd, error: String) {}
    /**
     * Called when the app open ad is clicked.
     */
    fun onAppOpenAdClicked(ad: AdmonAd) {}

    /**
     * Called when the interstitial or rewarded video availability changes.
     */
    fun onAdAvailabilityChanged(interstitialAvailability: Boolean, rewardedVideoAvailability: Boolean) {}

    /**
     * Invoked when the ad revenue has been paid
     *
     * @param ad the impression data in which the ad revenue has been paid.
     */
    fun onAdRevenuePaid(ad: AdmonAd) {}

    /**
     * Called when the banner ad fails to display.
     */
    fun onBannerAdDisplayFailed(ad: AdmonAd, error: String) {}

    /**
     * Called when the banner ad is expanded.
     */
    fun onBannerAdExpanded(ad: AdmonAd) {}

    /**
     * Called when the banner ad is collapsed.
     */
    fun onBannerAdCollapsed(ad: AdmonAd) {}

    /**
     * Called when the banner ad is clicked
     */
    fun onBannerAdClicked(ad: AdmonAd) {}
}
