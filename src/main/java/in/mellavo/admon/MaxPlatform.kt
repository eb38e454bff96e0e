/*
 * Declares the ad operations an implementation must supply, grouped by format: banner,
 * interstitial, video and app-open. Each format pairs a name-to-unit registry with an
 * ad-unit-id-to-name registry, filled through the update methods and read through the getters.
 * Each format also has create, load and show calls that act on one unit, plus hide, readiness or
 * destroy calls depending on the format. Consent, do-not-sell and initialisation calls sit outside
 * the per-format groups.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.mediation.max.model.appOpen.AppOpenAdUnit
import `in`.mellavo.admon.mediation.max.model.banner.BannerAdUnit
import `in`.mellavo.admon.mediation.max.model.interstitial.InterstitialAdUnit
import `in`.mellavo.admon.mediation.max.model.video.VideoAdUnit
import `in`.mellavo.admon.model.AdUnit

interface MaxPlatform {

    //region BASIC SETUP
    fun initialize(sessionAdUnitIds: List<String>? = null)
    fun updateUserIdentifier(syncId: String)
    fun showMediationDebugger()
    //endregion


    //region BANNER
    fun getBannerNumberOfAdUnitsInitialised(): Int
    fun updateBannerNameToAdUnitMap(adUnitName: String, adUnit: BannerAdUnit)
    fun updateBannerAdUnitIdToNameMap(adUnitId: String, adUnitName: String)
    fun getBannerNameToAdUnitMap(): HashMap<String, BannerAdUnit>
    /**
     * Returns a registered banner unit whose ad view is still null, or null when no unit matches.
     */
    fun getBannerAdUnitWithNullAdView(): BannerAdUnit?
    fun getBannerAdUnitForName(adUnitName: String): BannerAdUnit?
    fun getBannerNameForAdUnitId(adUnitId: String): String?
    fun getBannerAdUnitForAdUnitId(adUnitId: String): AdUnit?
    fun bannerCreateAdView(adUnit: BannerAdUnit)
    /**
     * Failure is reported through the Boolean result rather than an exception, so callers must
     * check it. Auto-refresh stays on unless disableAutoRefresh is passed as true.
     */
    fun bannerLoad(adUnit: BannerAdUnit, isAmazonEnabled: Boolean, disableAutoRefresh: Boolean = false): Boolean
    /**
     * Both bounds are nullable strings, so either the ceiling or the floor may be left out.
     * disablePrecache defaults to false.
     */
    fun bannerSetDynamicBids(
        adUnit: BannerAdUnit,
        cpmCeil: String?,
        cpmFloor: String?,
        disablePrecache: Boolean = false
    ): Boolean

    fun bannerShow(adUnit: BannerAdUnit, disableAutoRefresh: Boolean = false): Boolean
    fun bannerHide(adUnit: BannerAdUnit): Boolean
    //endregion


    //region INTERSTITIAL
    fun getInterstitialNumberOfAdUnitsInitialised(): Int
    fun updateInterstitialNameToAdUnitMap(adUnitName: String, adUnit: InterstitialAdUnit)
    fun updateInterstitialAdUnitIdToNameMap(adUnitId: String, adUnitName: String)
    fun getInterstitialNameToAdUnitMap(): HashMap<String, InterstitialAdUnit>
    fun getInterstitialAdUnitWithLastInitializedAdObj(): InterstitialAdUnit?
    fun getInterstitialAdUnitWithNullAdObj(): InterstitialAdUnit?
    fun getInterstitialInitializedPlacementNames(): List<String>
    /**
     * A lookup by name returns the format's own unit type, but a lookup by ad unit id returns the
     * base AdUnit. Callers needing format-specific members must cast it or look the unit up by
     * name.
     */
    fun getInterstitialAdUnitForName(adUnitName: String): InterstitialAdUnit?
    fun getInterstitialNameForAdUnitId(adUnitId: String): String?
    fun getInterstitialAdUnitForAdUnitId(adUnitId: String): AdUnit?
    fun interstitialCreateAdObj(adUnit: InterstitialAdUnit)
    fun interstitialLoad(adUnit: InterstitialAdUnit, isAmazonEnabled: Boolean): Boolean
    fun interstitialSetDynamicBids(
        adUnit: InterstitialAdUnit,
        cpmCeil: String?,
        cpmFloor: String?,
        disablePrecache: Boolean = false
    ): Boolean

    /**
     * Readiness is a separate Boolean query from interstitialShow, which returns its own Boolean
     * result.
     */
    fun interstitialIsReady(adUnit: InterstitialAdUnit): Boolean
    fun interstitialShow(adUnit: InterstitialAdUnit): Boolean
    /**
     * Only the interstitial and video groups declare a destroy call. The banner group has
     * bannerHide instead, and the app-open group has neither.
     */
    fun interstitialDestroy(adUnit: InterstitialAdUnit)
    //endregion


    //region VIDEO
    fun updateVideoNameToAdUnitMap(adUnitName: String, adUnit: VideoAdUnit)
    fun updateVideoAdUnitIdToNameMap(adUnitId: String, adUnitName: String)
    fun getVideoNameToAdUnitMap(): HashMap<String, VideoAdUnit>
    fun getVideoAdUnitForName(adUnitName: String): VideoAdUnit?
    fun getVideoNameForAdUnitId(adUnitId: String): String?
    fun getVideoAdUnitForAdUnitId(adUnitId: String): AdUnit?
    fun videoCreateAdObj(adUnit: VideoAdUnit)
    fun videoLoad(adUnit: VideoAdUnit, isAmazonEnabled: Boolean): Boolean
    fun videoIsReady(adUnit: VideoAdUnit): Boolean
    fun videoShow(adUnit: VideoAdUnit): Boolean
    fun videoDestroy(adUnit: VideoAdUnit)
    //endregion


    //region APP_OPEN
    fun updateAppOpenNameToAdUnitMap(adUnitName: String, adUnit: AppOpenAdUnit)
    fun updateAppOpenAdUnitIdToNameMap(adUnitId: String, adUnitName: String)
    fun getAppOpenNameToAdUnitMap(): HashMap<String, AppOpenAdUnit>
    fun getAppOpenAdUnitForName(adUnitName: String): AppOpenAdUnit?
    fun getAppOpenNameForAdUnitId(adUnitId: String): String?
    fun getAppOpenAdUnitForAdUnitId(adUnitId: String): AdUnit?
    fun appOpenCreateAdObj(adUnit: AppOpenAdUnit)
    /**
     * Unlike the banner, interstitial and video loads, this takes only the unit and no second
     * flag.
     */
    fun appOpenLoad(adUnit: AppOpenAdUnit): Boolean
    fun appOpenIsReady(adUnit: AppOpenAdUnit): Boolean
    fun appOpenShow(adUnit: AppOpenAdUnit): Boolean
    //endregion


    //region OTHER PUBLIC METHODS
    fun hasUserConsent(): Boolean
    /**
     * The consent queries and the grant and revoke calls take no parameters, so the implementation
     * holds the consent state between calls.
     */
    fun isDoNotSell(): Boolean
    fun grantConsent()
    fun revokeConsent()
    fun initializeAmazon(appId: String)
    //endregion
}
