/*
 * Implements MaxPlatform by forwarding each call, with its arguments and result unchanged, to
 * singleton objects. AndroidMaxController handles session setup, consent and the debugger.
 * AndroidMaxAppOpen, AndroidMaxBanners, AndroidMaxInterstitials and AndroidMaxRewardedVideos each
 * handle one ad format: creating, loading, checking, showing and looking up ad units.
 * AndroidMaxAmazon handles one more network. The class keeps no fields, so every registry and ad
 * object a caller reads or changes through it lives in those delegates and is shared with any
 * other code that uses them directly.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.mediation.max.AndroidMaxController
import `in`.mellavo.admon.mediation.max.model.AndroidMaxAppOpen
import `in`.mellavo.admon.mediation.max.model.AndroidMaxBanners
import `in`.mellavo.admon.mediation.max.model.AndroidMaxInterstitials
import `in`.mellavo.admon.mediation.max.model.AndroidMaxRewardedVideos
import `in`.mellavo.admon.mediation.max.model.appOpen.AppOpenAdUnit
import `in`.mellavo.admon.mediation.max.model.banner.BannerAdUnit
import `in`.mellavo.admon.mediation.max.model.interstitial.InterstitialAdUnit
import `in`.mellavo.admon.mediation.max.model.video.VideoAdUnit
import `in`.mellavo.admon.mediation.max.network.AndroidMaxAmazon
import `in`.mellavo.admon.model.AdUnit
import java.util.HashMap

/**
 * Adds no logic of its own, so any behaviour change, such as validation or threading, belongs in
 * the delegate objects.
 */
class AndroidMaxPlatform : MaxPlatform {
    /**
     * The nullable list goes through as-is, so a null reaches AndroidMaxController.initialize
     * without being turned into an empty list here.
     */
    override fun initialize(sessionAdUnitIds: List<String>?) {
        AndroidMaxController.initialize(sessionAdUnitIds)
    }

    override fun grantConsent() {
        AndroidMaxController.grantConsent()
    }

    override fun revokeConsent() {
        AndroidMaxController.revokeConsent()
    }

    /**
     * Reports whatever the controller holds; grantConsent and revokeConsent above are the only
     * calls in this class that change it.
     */
    override fun hasUserConsent(): Boolean {
        return AndroidMaxController.hasUserConsent()
    }

    override fun isDoNotSell(): Boolean {
        return AndroidMaxController.isDoNotSell()
    }

    override fun updateUserIdentifier(syncId: String) {
        AndroidMaxController.updateUserIdentifier(syncId)
    }

    override fun showMediationDebugger() {
        AndroidMaxController.showMediationDebugger()
    }

    /**
     * App open units have creation, load, readiness and show, but no destroy and no dynamic bids,
     * unlike interstitials and videos below.
     */
    override fun appOpenCreateAdObj(adUnit: AppOpenAdUnit) {
        AndroidMaxAppOpen.createAdObj(adUnit)
    }

    override fun appOpenLoad(adUnit: AppOpenAdUnit): Boolean {
        return AndroidMaxAppOpen.load(adUnit)
    }

    override fun appOpenIsReady(adUnit: AppOpenAdUnit): Boolean {
        return AndroidMaxAppOpen.isReady(adUnit)
    }

    override fun appOpenShow(adUnit: AppOpenAdUnit): Boolean {
        return AndroidMaxAppOpen.show(adUnit)
    }

    /**
     * Hands back the map held by AndroidMaxAppOpen, so a caller that edits the result edits that
     * delegate's map.
     */
    override fun getAppOpenNameToAdUnitMap(): HashMap<String, AppOpenAdUnit> {
        return AndroidMaxAppOpen.nameToAdUnitMap
    }

    /**
     * Lookup by ad unit id is typed as the general AdUnit, while lookup by name returns the
     * specific AppOpenAdUnit, so callers of the id form must cast to reach format-specific
     * members.
     */
    override fun getAppOpenAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return AndroidMaxAppOpen.getAdUnitForAdUnitId(adUnitId)
    }

    override fun getAppOpenAdUnitForName(name: String): AppOpenAdUnit? {
        return AndroidMaxAppOpen.getAdUnitForName(name)
    }

    override fun getAppOpenNameForAdUnitId(adUnitId: String): String? {
        return AndroidMaxAppOpen.getNameForAdUnitId(adUnitId)
    }

    /**
     * The id-to-name map and the name-to-unit map are updated by separate methods, and nothing in
     * this class updates one when the other changes, so a caller registering a unit has to make
     * both calls.
     */
    override fun updateAppOpenAdUnitIdToNameMap(adUnitId: String, name: String) {
        AndroidMaxAppOpen.updateAdUnitIdToNameMap(adUnitId, name)
    }

    override fun updateAppOpenNameToAdUnitMap(name: String, adUnit: AppOpenAdUnit) {
        AndroidMaxAppOpen.updateNameToAdUnitMap(name, adUnit)
    }

    override fun bannerCreateAdView(adUnit: BannerAdUnit) {
        AndroidMaxBanners.createAdView(adUnit)
    }

    /**
     * The CPM ceiling and floor are passed as nullable strings without parsing or range checks
     * here, and the Boolean result comes straight from the delegate.
     */
    override fun bannerSetDynamicBids(adUnit: BannerAdUnit, cpmCeil: String?, cpmFloor: String?, disablePrecache: Boolean): Boolean {
        return AndroidMaxBanners.setDynamicBids(adUnit, cpmCeil, cpmFloor, disablePrecache)
    }

    /**
     * Banners take the auto-refresh flag at both load and show, so the same value has to be
     * supplied to each call.
     */
    override fun bannerLoad(adUnit: BannerAdUnit, isAmazonEnabled: Boolean, disableAutoRefresh: Boolean): Boolean {
        return AndroidMaxBanners.load(adUnit, isAmazonEnabled, disableAutoRefresh)
    }

    override fun bannerShow(adUnit: BannerAdUnit, disableAutoRefresh: Boolean): Boolean {
        return AndroidMaxBanners.show(adUnit, disableAutoRefresh)
    }

    override fun bannerHide(adUnit: BannerAdUnit): Boolean {
        return AndroidMaxBanners.hide(adUnit)
    }

    override fun getBannerNameToAdUnitMap(): HashMap<String, BannerAdUnit> {
        return AndroidMaxBanners.nameToAdUnitMap
    }

    override fun getBannerAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return AndroidMaxBanners.getAdUnitForAdUnitId(adUnitId)
    }

    override fun getBannerAdUnitForName(name: String): BannerAdUnit? {
        return AndroidMaxBanners.getAdUnitForName(name)
    }

    override fun getBannerNameForAdUnitId(adUnitId: String): String? {
        return AndroidMaxBanners.getNameForAdUnitId(adUnitId)
    }

    /**
     * Gives a banner unit whose ad view is still null, or null if the delegate finds none; the
     * choice among several such units is made in AndroidMaxBanners.
     */
    override fun getBannerAdUnitWithNullAdView(): BannerAdUnit? {
        return AndroidMaxBanners.getAdUnitWithNullAdView()
    }

    /**
     * The count comes from the delegate and is not derived from the size of the name map returned
     * above.
     */
    override fun getBannerNumberOfAdUnitsInitialised(): Int {
        return AndroidMaxBanners.getNumberOfAdUnitsInitialised()
    }

    override fun updateBannerAdUnitIdToNameMap(adUnitId: String, name: String) {
        AndroidMaxBanners.updateAdUnitIdToNameMap(adUnitId, name)
    }

    override fun updateBannerNameToAdUnitMap(name: String, adUnit: BannerAdUnit) {
        AndroidMaxBanners.updateNameToAdUnitMap(name, adUnit)
    }

    override fun interstitialCreateAdObj(adUnit: InterstitialAdUnit) {
        AndroidMaxInterstitials.createAdObj(adUnit)
    }

    /**
     * Same contract as bannerSetDynamicBids, but for interstitial units.
     */
    override fun interstitialSetDynamicBids(adUnit: InterstitialAdUnit, cpmCeil: String?, cpmFloor: String?, disablePrecache: Boolean): Boolean {
        return AndroidMaxInterstitials.setDynamicBids(adUnit, cpmCeil, cpmFloor, disablePrecache)
    }

    override fun interstitialLoad(adUnit: InterstitialAdUnit, isAmazonEnabled: Boolean): Boolean {
        return AndroidMaxInterstitials.load(adUnit, isAmazonEnabled)
    }

    /**
     * Interstitials and videos can be destroyed through this class; banners and app open units
     * have no destroy method here.
     */
    override fun interstitialDestroy(adUnit: InterstitialAdUnit) {
        AndroidMaxInterstitials.destroy(adUnit)
    }

    override fun interstitialIsReady(adUnit: InterstitialAdUnit): Boolean {
        return AndroidMaxInterstitials.isReady(adUnit)
    }

    override fun interstitialShow(adUnit: InterstitialAdUnit): Boolean {
        return AndroidMaxInterstitials.show(adUnit)
    }

    override fun getInterstitialNameToAdUnitMap(): HashMap<String, InterstitialAdUnit> {
        return AndroidMaxInterstitials.nameToAdUnitMap
    }

    override fun getInterstitialAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return AndroidMaxInterstitials.getAdUnitForAdUnitId(adUnitId)
    }

    override fun getInterstitialAdUnitForName(name: String): InterstitialAdUnit? {
        return AndroidMaxInterstitials.getAdUnitForName(name)
    }

    override fun getInterstitialNameForAdUnitId(adUnitId: String): String? {
        return AndroidMaxInterstitials.getNameForAdUnitId(adUnitId)
    }

    /**
     * Two ways to pick an interstitial unit: one whose ad object is still null, or the one whose
     * ad object was initialized last; both return null when the delegate has none.
     */
    override fun getInterstitialAdUnitWithNullAdObj(): InterstitialAdUnit? {
        return AndroidMaxInterstitials.getAdUnitWithNullAdObj()
    }

    override fun getInterstitialAdUnitWithLastInitializedAdObj(): InterstitialAdUnit? {
        return AndroidMaxInterstitials.getAdUnitWithLastInitializedAdObj()
    }

    override fun getInterstitialNumberOfAdUnitsInitialised(): Int {
        return AndroidMaxInterstitials.getNumberOfAdUnitsInitialised()
    }

    /**
     * Returns placement names, not ad unit ids, for the interstitial units the delegate counts as
     * initialized.
     */
    override fun getInterstitialInitializedPlacementNames(): List<String> {
        return AndroidMaxInterstitials.getInitializedPlacementNames()
    }

    override fun updateInterstitialAdUnitIdToNameMap(adUnitId: String, name: String) {
        AndroidMaxInterstitials.updateAdUnitIdToNameMap(adUnitId, name)
    }

    override fun updateInterstitialNameToAdUnitMap(name: String, adUnit: InterstitialAdUnit) {
        AndroidMaxInterstitials.updateNameToAdUnitMap(name, adUnit)
    }

    /**
     * Rewarded video mirrors the interstitial set except for dynamic bids, which have no video
     * method in this class.
     */
    override fun videoCreateAdObj(adUnit: VideoAdUnit) {
        AndroidMaxRewardedVideos.createAdObj(adUnit)
    }

    override fun videoLoad(adUnit: VideoAdUnit, isAmazonEnabled: Boolean): Boolean {
        return AndroidMaxRewardedVideos.load(adUnit, isAmazonEnabled)
    }

    override fun videoDestroy(adUnit: VideoAdUnit) {
        AndroidMaxRewardedVideos.destroy(adUnit)
    }

    override fun videoIsReady(adUnit: VideoAdUnit): Boolean {
        return AndroidMaxRewardedVideos.isReady(adUnit)
    }

    override fun videoShow(adUnit: VideoAdUnit): Boolean {
        return AndroidMaxRewardedVideos.show(adUnit)
    }

    override fun getVideoNameToAdUnitMap(): HashMap<String, VideoAdUnit> {
        return AndroidMaxRewardedVideos.nameToAdUnitMap
    }

    override fun getVideoAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return AndroidMaxRewardedVideos.getAdUnitForAdUnitId(adUnitId)
    }

    override fun getVideoAdUnitForName(name: String): VideoAdUnit? {
        return AndroidMaxRewardedVideos.getAdUnitForName(name)
    }

    override fun getVideoNameForAdUnitId(adUnitId: String): String? {
        return AndroidMaxRewardedVideos.getNameForAdUnitId(adUnitId)
    }

    override fun updateVideoAdUnitIdToNameMap(adUnitId: String, name: String) {
        AndroidMaxRewardedVideos.updateAdUnitIdToNameMap(adUnitId, name)
    }

    override fun updateVideoNameToAdUnitMap(name: String, adUnit: VideoAdUnit) {
        AndroidMaxRewardedVideos.updateNameToAdUnitMap(name, adUnit)
    }

    /**
     * Network initialization is separate from initialize above, and each load method here takes
     * its own isAmazonEnabled flag.
     */
    override fun initializeAmazon(appId: String) {
        AndroidMaxAmazon.initializeAmazon(appId)
    }
}
