/*
 * Drives the single Max banner placement named BANNER through the platform object from
 * MaxController, which holds the name-to-unit and id-to-name maps that every lookup and update
 * here goes through. updateAdUnit registers the unit, and initialize builds the banner view and
 * starts the first load. load, show and hide change the unit's flags and call the platform, and
 * the load callbacks onAdLoaded and onAdLoadFailed settle those flags afterwards. The shouldShow
 * field links the two sides: a show asked for during a load is finished by onAdLoaded, and a load
 * made while hidden hides the banner again.
 */
package `in`.mellavo.admon.mediation.max.model.banner.singleBanner

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.MediationHealth
import `in`.mellavo.admon.mediation.MediationController
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.mediation.max.model.banner.BannerAdUnit
import `in`.mellavo.admon.model.AdModelInterface
import `in`.mellavo.admon.model.AdUnit
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class MaxBanners(maxController: MaxController) : AdModelInterface {
    private var _maxController: MaxController
    /**
     * Last show/hide intent; show sets it and hide clears it, and load and onAdLoaded read it to
     * decide whether the banner should be visible.
     */
    private var shouldShow = false
    /**
     * Set only at the end of a successful initialize; until then show and hide return false, but
     * show still records shouldShow first.
     */
    private var isInitialized = false
    /**
     * Screen on which a view was last tracked; it starts empty, so the first successful show on a
     * non-empty screen is tracked.
     */
    private var placementScreen: String? = ""
    override fun initialize() {
        Logger.d("Mediation: Max:", "MaxBanners: initialize")
        // Normally the unit already exists because updateAdUnit registered it with an ad unit id.
        var adUnit: BannerAdUnit? = getAdUnitForName("BANNER")
        if (adUnit == null) {
            Logger.w("Mediation: Max:", "MaxBanners: adUnit not created till initialize")
            // Fallback with no id; createBannerAdUnit returns a unit only when its id passes
            // isValidString, and on null the failure is tracked and isInitialized stays false.
            adUnit = createBannerAdUnit("BANNER", null)
            if (adUnit == null) {
                Logger.w("Mediation: Max:", "MaxBanners: Could not initialize banners")
                AdmonMediation.Companion.getInstance().mediation.trackAd("banner","banner_init", "", "fail", "", "")
                return
            }
            // Both maps are written so that later lookups by name (load, show, hide) and by ad
            // unit id (the callbacks) find this unit.
            updateNameToAdUnitMap(adUnit!!.name, adUnit!!)
            updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
        }
        // The view must exist before load asks the platform to load into it.
        createBannerAdView(adUnit)
        load("BANNER")
        AdmonMediation.Companion.getInstance().mediation.trackAd("banner","banner_init", "", "success", "", "")
        MediationHealth.checkInitialization("BANNER")
        isInitialized = true
    }

    override fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        // Only the first id is used; an empty list gives an empty id, which is still reported to
        // MediationHealth before it is validated.
        val adUnitId = if (adUnitIds.size > 0) adUnitIds[0] else ""
        MediationHealth.checkAdUnitsComputed(placementName, adUnitId)
        Logger.d("Mediation: Max:", "MaxBanners: updateAdUnit $adUnitId")
        if (MediationUtil.isValidString(placementName) && MediationUtil.isValidString(adUnitId)) {
            val adUnit = createBannerAdUnit(placementName, adUnitId)
            if (adUnit != null) {
                updateNameToAdUnitMap(adUnit.name, adUnit)
                updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
            } else {
                Logger.w("Mediation: Max:", "MaxBanners: Banner could not assign ad unit Id")
            }
        } else {
            Logger.e("Mediation: Max:", "MaxBanners: parameter name not valid for banner in updateAdUnit")
        }
    }

    private fun createBannerAdUnit(name: String, adUnitId: String?): BannerAdUnit? {
        Logger.d("Mediation: Max:", "MaxBanners: createBannerAdUnit: name - $name adUnitId - $adUnitId")
        // Only the name BANNER is accepted, so any other placement name gives null and
        // updateAdUnit logs a warning.
        if (MediationUtil.isValidString(name) && name == "BANNER" && MediationUtil.isValidString(adUnitId)) {
            return BannerAdUnit(name, 2, 2, adUnitId!!, "banner")
        }
        return null
    }

    private fun createBannerAdView(adUnit: BannerAdUnit?) {
        Logger.d("Mediation: Max:", "MaxBanners: createBannerAdView: adUnit - $adUnit")
        if (adUnit == null) {
            return
        }
        _maxController.getMaxPlatform().bannerCreateAdView(adUnit)
    }

    override fun load(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxBanners: load")
        // The lookup is fixed to BANNER; placementName is used only in the log message.
        val adUnit: BannerAdUnit? = getAdUnitForName("BANNER")
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxBanners: adUnit not present for banner in load $placementName")
            return false
        }
        // Returning true here means a request is already in progress, not that a new one was sent,
        // so repeated calls add no duplicate requests.
        if (adUnit.loadInProgress) {
            Logger.d("Mediation: Max:", "MaxBanners: Banner load already in progress")
            return true
        }
        Logger.d("Mediation: Max:", "MaxBanners: Calling to load banner")
        // Flags are set and written back to the platform map before the platform call, so a
        // callback that arrives during bannerLoad sees loadInProgress.
        adUnit.incRequestCount()
        adUnit.loadInProgress = true
        adUnit.setRequestTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)
        // The ceiling is stored on the unit only if the platform reports it applied, so cpmCeil in
        // the request tracking reflects what was actually sent.
        if (_maxController.maxFeatureControllerInstance.priceCeilingBanner.isFeatureEnabled()) {
            val cpmCeil: String = _maxController.maxFeatureControllerInstance.priceCeilingBanner.cpmCeilToSet
            val isApplied: Boolean = _maxController.getMaxPlatform().bannerSetDynamicBids(adUnit, cpmCeil, null)
            if (isApplied) {
                adUnit.cpmCeil = cpmCeil
                updateNameToAdUnitMap(adUnit.name, adUnit)
            }
        }
        AdmonMediation.Companion.getInstance().featureController.uidIntegration.setUidTokenToNetworks();
        // A false result means the platform call itself failed; loadInProgress is rolled back so a
        // later load or show can try again.
        val isApiErrorFree: Boolean = _maxController.getMaxPlatform().bannerLoad(adUnit, _maxController.getMaxAmazon().isBannerEligible)
        if (!isApiErrorFree) {
            adUnit.loadInProgress = false
            updateNameToAdUnitMap(adUnit.name, adUnit)
            AdmonMediation.Companion.getInstance().mediation.trackAdWithAdUnit(adUnit, "request_fail", "", "", "")
            return false
        }
        val type = if (adUnit.retryCount > 1) "retry" else "fresh"
        val extraInfo = type + "@" + adUnit.cpmCeil + "@" + adUnit.cpmFloor
        // Format is id, three @ signs, request count; for example id abc on its third request
        // gives "abc@@@3".
        val revenues = adUnit.adUnitId.toString() + "@@@" + adUnit.requestCount
        AdmonMediation.Companion.getInstance().mediation.trackAdWithAdUnit(adUnit, "request", adUnit.adTimeSinceView.toString(), extraInfo, revenues)
        // When no show is pending the banner is hidden right after the request, so a loaded banner
        // does not appear on its own.
        if (!shouldShow) {
            _maxController.getMaxPlatform().bannerHide(adUnit)
        }
        return true
    }

    override fun isAvailable(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxBanners: isAvailable: placement - $placementName")
        // Unlike load and hide, this looks up the given placement name rather than the fixed
        // BANNER.
        val adUnit: BannerAdUnit? = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxBanners: adUnit not present for banner in show")
            return false
        }
        return adUnit.loaded
    }

    override fun show(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxBanners: show: placement - $placementName")
        // Set before the init and lookup checks so the intent is kept even when this call returns
        // false, and onAdLoaded can show the banner later.
        shouldShow = true
        if (!isInitialized) {
            return false
        }
        if (!MediationUtil.isValidString(placementName)) {
            Logger.e("Mediation: Max:", "MaxBanners: placement name not valid for banner in show")
            return false
        }
        val adUnit: BannerAdUnit? = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxBanners: adUnit not present for banner in show")
            return false
        }
        // onAdLoaded will call show once the load finishes, because shouldShow is now true.
        if (adUnit.loadInProgress) {
            Logger.d("Mediation: Max:", "MaxBanners: Banner load already in progress")
            return true
        }
        // An unloaded unit starts a load instead, and the result of that request is returned; the
        // actual display then happens in onAdLoaded.
        if (!adUnit.loaded) {
            return load("BANNER")
        }
        // View count and timestamp are updated only after the platform confirms the banner was
        // shown.
        val isViewed: Boolean = _maxController.getMaxPlatform().bannerShow(adUnit)
        if (!isViewed) {
            return false
        }
        adUnit.incViewCount()
        adUnit.setViewTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)
        // A view is tracked only once per screen
        if (!placementScreen.equals(AdmonMediation.Companion.getInstance().applicationData.screen)) {
            placementScreen = AdmonMediation.Companion.getInstance().applicationData.screen
            val adInfo = adUnit.adTimeSinceLoad.toString() + "@" + adUnit.adTimeSinceView + "@" + adUnit.adTimeSinceGameViewRequest
            // Revenue is scaled by 1000, so a revenue of 0.0025 is reported as 2.5.
            val extraInfo = adUnit.loadedNetwork.toString() + "@" + (adUnit.revenue * 1000)
            val revenues = adUnit.adUnitId.toString() + "@@@" + adUnit.requestCount
            AdmonMediation.Companion.getInstance().mediation.trackAdWithAdUnit(adUnit, "view", adInfo, extraInfo, revenues)
        }
        return true
    }

    override fun hide(): Boolean {
        Logger.d("Mediation: Max:", "MaxBanners: hide")
        // Cleared first so that any load that finishes later keeps the banner hidden.
        shouldShow = false
        if (!isInitialized) {
            return false
        }
        val adUnit: BannerAdUnit? = getAdUnitForName("BANNER")
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxBanners: adUnit not present for banner in hide")
            return false
        }
        // The hidden event is tracked only when the platform confirms the hide.
        val isHidden: Boolean = _maxController.getMaxPlatform().bannerHide(adUnit)
        if (!isHidden) {
            return false
        }
        val adInfo = adUnit.adTimeSinceLoad.toString() + "@" + adUnit.adTimeSinceView + "@" + adUnit.adTimeSinceGameViewRequest
        val extraInfo = "@" + (adUnit.revenue * 1000)
        // This layout differs from the view event: id, name, then two @ signs and the count, for
        // example "abc@BANNER@@3".
        val revenues = adUnit.adUnitId.toString() + "@" + adUnit.name + "@@" + adUnit.requestCount
        AdmonMediation.Companion.getInstance().mediation.trackAdWithAdUnit(adUnit, "hidden", adInfo, extraInfo, revenues)
        return true
    }

    override fun reload(placementName: String) {

    }

    /**
     * Read-through to the platform's map; this class keeps no unit state of its own, so changes
     * must be written back with updateNameToAdUnitMap.
     */
    val nameToAdUnitMap: HashMap<String, BannerAdUnit>
        get() = _maxController.getMaxPlatform().getBannerNameToAdUnitMap()

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return _maxController.getMaxPlatform().getBannerAdUnitForAdUnitId(adUnitId)
    }

    private fun getAdUnitForName(name: String?): BannerAdUnit? {
        // A null name returns null without calling the platform.
        return name?.let { _maxController.getMaxPlatform().getBannerAdUnitForName(it) }
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        return _maxController.getMaxPlatform().getBannerNameForAdUnitId(adUnitId)
    }

    private fun updateAdUnitIdToNameMap(adUnitId: String?, name: String?) {
        // Skips the update when either value is null, so a partial entry is never written.
        if (adUnitId != null && name != null) _maxController.getMaxPlatform().updateBannerAdUnitIdToNameMap(adUnitId, name)
    }

    fun updateNameToAdUnitMap(name: String, adUnit: BannerAdUnit) {
        _maxController.getMaxPlatform().updateBannerNameToAdUnitMap(name, adUnit)
    }

    fun onAdLoaded(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxBanners: Banner loaded")
        // The callback carries only the ad unit id, so the unit is found through the id-to-name
        // map filled in initialize or updateAdUnit.
        val adUnit: BannerAdUnit? = getAdUnitForAdUnitId(ad.adUnitId) as BannerAdUnit?
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxBanners: adUnit not present for banner in onAdLoaded")
            return
        }
        // Clearing loadInProgress and setting loaded before the show call below lets show pass its
        // in-progress and loaded checks and reach bannerShow.
        adUnit.loadInProgress = false
        adUnit.loaded = true
        adUnit.setLoadTimeStamp()
        adUnit.revenue = ad.revenue
        adUnit.loadedNetwork = ad.networkName
        updateNameToAdUnitMap(adUnit.name, adUnit)
        if (shouldShow) {
            show("BANNER")
        }
        // The mediation controller is notified after any pending show, whether or not the banner
        // was displayed.
        val mediationController: MediationController = AdmonMediation.Companion.getInstance().mediation.mediationController!!
        mediationController.onAdLoaded(MediationUtil.createAdmonAd(ad, "BANNER"))
    }

    fun onAdLoadFailed(adUnitId: String, error: String) {
        Logger.d("Mediation: Max:", "MaxBanners: Banner load failed")
        val adUnit: BannerAdUnit? = getAdUnitForAdUnitId(adUnitId) as BannerAdUnit?
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxBanners: adUnit not present for banner in onAdLoadFailed")
            return
        }
        // State is reset so the next load or show sends a fresh request; the mediation controller
        // is not notified of load failures.
        adUnit.loadInProgress = false
        adUnit.loaded = false
        adUnit.revenue = 0.0
        adUnit.loadedNetwork = ""
        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    /**
     * Display failures only pass through to the mediation controller; the unit's loaded flag is
     * not changed.
     */
    fun onAdDisplayFailed(ad: MaxAdInfo, error: String) {
        Logger.d("Mediation: Max:", "MaxBanners: Banner view failed")
        val mediationController: MediationController = AdmonMediation.Companion.getInstance().mediation.mediationController!!
        mediationController.onAdDisplayFailed(MediationUtil.createAdmonAd(ad, "BANNER"), error)
    }

    fun onAdClicked(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxBanners: Banner clicked")
        val mediationController: MediationController = AdmonMediation.Companion.getInstance().mediation.mediationController!!
        mediationController.onAdClicked(MediationUtil.createAdmonAd(ad, "BANNER"))
    }

    fun onAdExpanded(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxBanners: Banner expanded")
        val mediationController: MediationController = AdmonMediation.Companion.getInstance().mediation.mediationController!!
        mediationController.onAdExpanded(MediationUtil.createAdmonAd(ad, "BANNER"))
    }

    fun onAdCollapsed(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxBanners: Banner collapsed")
        val mediationController: MediationController = AdmonMediation.Companion.getInstance().mediation.mediationController!!
        mediationController.onAdCollapsed(MediationUtil.createAdmonAd(ad, "BANNER"))
    }

    fun onAdRevenuePaid(ad: MaxAdInfo) {
        val adUnit: BannerAdUnit? = getAdUnitForAdUnitId(ad.adUnitId) as BannerAdUnit?
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxBanners: adUnit not present for banner in onAdRevenuePaid")
            return
        }
        // Records the ceiling configured at payment time, which can differ from the cpmCeil
        // applied when the load was sent.
        adUnit.cpmCeilPostImpression = _maxController.maxFeatureControllerInstance.priceCeilingBanner.cpmCeilToSet
    }

    init {
        // The controller is held for the object's lifetime; every platform, feature and Amazon
        // call goes through it.
        _maxController = maxController
    }
}
