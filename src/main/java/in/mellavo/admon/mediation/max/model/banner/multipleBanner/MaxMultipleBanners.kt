/*
 * Runs the banner slot as a rotating pool of MAX banner ad units named banner_0, banner_1 and so
 * on, whose objects live in maps owned by maxPlatform and are written back after each state
 * change. initialize must run first: it registers banner_0, creates its view and first load, and
 * 30 seconds later starts a chain that adds views for further registered units one at a time, with
 * memory checks and backoff. Every load goes through checkAndLoad, which queues requests while the
 * app is in background and sets a price ceiling or floor. The platform callbacks onAdLoaded and
 * onAdLoadFailed update the unit and either try to show it or schedule a retry.
 * checkAndShowPlacement swaps the loaded unit with the highest revenue into view, then arms a
 * reload timer and a refresh timer on it.
 */
package `in`.mellavo.admon.mediation.max.model.banner.multipleBanner

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.MediationHealth
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.mediation.max.model.banner.BannerAdUnit
import `in`.mellavo.admon.model.AdModelInterface
import `in`.mellavo.admon.model.AdUnit
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlin.math.pow

/**
 * Holds only session-level flags and counters; per-unit state such as loaded, loadInProgress,
 * revenue and the scheduling flags sits on each BannerAdUnit.
 */
class MaxMultipleBanners(maxController: MaxController) : AdModelInterface {

    private val _maxController: MaxController = maxController

    /**
     * Name of the unit currently on screen; an empty value means nothing is shown. showPlacement
     * sets it and hide clears it.
     */
    private var placementNameInView = ""

    /**
     * True from the first show request until hide. While false, checkAndLoad hides each unit it
     * loads, onAdLoaded does not show, and pending refresh timers do nothing.
     */
    internal var shouldShow: Boolean = false

    /**
     * Timestamp of the last show. It is the base for nextBannerAt and for the refresh window check
     * in checkAndShowPlacement.
     */
    private var bannerShownAt: Long = 0

    /**
     * Earliest time the refresh timer may rotate the banner, computed as bannerShownAt plus the
     * refresh interval.
     */
    internal var nextBannerAt: Long = 0

    /**
     * Set only once initialize has a usable banner_0. Every entry point returns false until then.
     */
    private var isInitialized = false

    /**
     * Number of extra views that may still be created after banner_0. It starts at
     * maxBannerAdUnits - 1 and drops on each successful extra init, so maxBannerAdUnits 3 allows
     * two more units.
     */
    private var totalAdUnitsAllowedInSession = 0

    /**
     * Number of attempts since the last successful extra-unit init. It drives the backoff delay in
     * scheduleBannerAdUnitInitializer and is reset to 0 on success.
     */
    private var initRetryCount = 0

    /**
     * Last screen for which a view event was tracked, so showPlacement sends the view event only
     * when the screen changes.
     */
    private var placementScreen: String = ""

    // Load requests made while the app was in background, resumed later
    private val bannerRequestsPaused = mutableSetOf<Pair<String?, Boolean>>()

    override fun initialize() {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: initialize")

        // The minus one reserves banner_0, which this method initializes itself. For example,
        // maxBannerAdUnits 4 leaves 3 for the scheduled chain.
        totalAdUnitsAllowedInSession = _maxController.maxFeatureControllerInstance.multipleBanner.maxBannerAdUnits - 1
        // banner_0 is normally registered earlier through updateAdUnit. If it is missing, it is
        // built here with a null id, which yields a unit only if MediationUtil.isValidString
        // accepts null.
        var adUnit = getAdUnitForName(getFirstBannerName())
        if (adUnit == null) {
            Logger.w("Mediation: Max:", "MaxMultipleBanners: adUnit not created till initialize")
            adUnit = createBannerAdUnit(getFirstBannerName(), null)
            if (adUnit == null) {
                Logger.w("Mediation: Max:", "MaxMultipleBanners: Banner initialization skipped")
                AdmonMediation.instance.mediation.trackAd("banner", "banner_init", "", "fail", "", "")
                return
            } else {
                updateNameToAdUnitMap(adUnit.name, adUnit)
                updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
            }
        }
        // Reached only with a non-null banner_0, because both failing branches above return.
        AdmonMediation.instance.mediation.trackAd("banner", "banner_init", "", "success", "", "")
        MediationHealth.checkInitialization("BANNER")
        // Must be set before initialiseAdUnit, because the checkAndLoad call inside it returns
        // false while isInitialized is false, and the first load would be lost.
        isInitialized = true
        initialiseAdUnit(adUnit!!.name, adUnit.adUnitId, true)
        // Tracking value as configured@initialised, for example "3@1" when 3 units are allowed and
        // one view exists.
        val adUnitsCount = "${_maxController.maxFeatureControllerInstance.multipleBanner.maxBannerAdUnits}@${getNumberOfAdUnitsInitialised()}"
        // The first unit is reported with delay 0, since it is created without backoff.
        val attemptInit = "${initRetryCount}@0@${DeviceUtil.getAvailableMemory()}"
        val initFailedAt = "${adUnit.adUnitId}@${adUnit.name}"
        AdmonMediation.instance.mediation.trackAd("multiple_banners", "ad_unit_init", adUnitsCount, "success", attemptInit, initFailedAt)
    }

    /**
     * Finds the unit for bannerName, or builds one and registers it in both maps. A unit without a
     * valid id or without "banner" in its name is dropped. With view set, it also creates the ad
     * view, requests the first load and, 30 seconds later, starts scheduleBannerAdUnitInitializer.
     * updateAdUnit passes view false, so configured units are only registered and get their views
     * later through the scheduled chain.
     */
    private fun initialiseAdUnit(bannerName: String, bannerAdUnitId: String?, view: Boolean) {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: initialiseAdUnit: bannerName - $bannerName bannerAdUnitId - $bannerAdUnitId view - $view")
        var adUnit = getAdUnitForName(bannerName)

        if (adUnit == null) {
            adUnit = createBannerAdUnit(bannerName, bannerAdUnitId)
            if (adUnit == null) {
                Logger.w("Mediation: Max:", "MaxMultipleBanners: Banner could not assign ad unit Id")
                return
            } else {
                updateNameToAdUnitMap(bannerName, adUnit)
                updateAdUnitIdToNameMap(bannerAdUnitId, bannerName)
            }
        }
        Logger.d("Mediation: Max:", "MaxMultipleBanners: init logic: initialiseAdUnit adUnit - ${adUnit.JSONObject} createView - $view")

        // Each unit given a view here schedules the next initializer run. The extra units
        // therefore come up one after another, each at least 30 seconds after the previous one,
        // plus any backoff.
        if (view) {
            createBannerAdView(adUnit)
            checkAndLoad(bannerAdUnitId, false)
            Logger.d("Mediation: Max:", "MaxMultipleBanners: init logic: scheduleBannerAdUnitInitializer")
            ExecutorUtil.scheduleTask({
                                          scheduleBannerAdUnitInitializer()
                                      }, 30000L, {
                                          Logger.e("Mediation: Max:", "Could not schedule initialization", it)
                                      })
        }
    }

    /**
     * Takes one registered unit that still has no ad view. If the session quota allows it, a task
     * is scheduled after the backoff delay that checks free memory and then either initializes the
     * unit or records a failure and reschedules. When no such unit exists or the quota is used up,
     * it tracks "completed" and the chain stops. Nothing runs while the multiple banner feature is
     * disabled.
     */
    private fun scheduleBannerAdUnitInitializer() {
        if (!_maxController.maxFeatureControllerInstance.multipleBanner.isFeatureEnabled) {
            return
        }
        Logger.d("Mediation: Max:", "MaxMultipleBanners: scheduleBannerAdUnitInitializer")
        var delay = 0L
        // For a fresh unit the count is 0, so the delay is 0 and only the 30 seconds from
        // initialiseAdUnit apply. A failed memory check then runs with count 1, giving 10 s, then
        // 20 s, and so on.
        if (initRetryCount > 0) {
            // Exponential backoff: 10s doubled per retry, capped at 160s
            delay = ((Math.min(160.0, 10 * 2.0.pow(initRetryCount - 1))) * 1000).toLong()
        }
        Logger.d("Mediation: Max:", "MaxMultipleBanners: init logic: maxBannerAdUnitsAllowed: $totalAdUnitsAllowedInSession delayMillis: $delay")
        val adUnit = getAdUnitWithNullAdView()
        val adUnitsCount = "${_maxController.maxFeatureControllerInstance.multipleBanner.maxBannerAdUnits}@${getNumberOfAdUnitsInitialised()}"
        // The count is raised before the task runs. The first attempt therefore reports
        // 1@0@memory, and a retry after low memory computes a delay from the raised count.
        if (totalAdUnitsAllowedInSession > 0 && adUnit != null) {
            initRetryCount++
            ExecutorUtil.scheduleTask({
                                          val availableMemory = DeviceUtil.getAvailableMemory()
                                          val miMemoryAvailable = _maxController.maxFeatureControllerInstance.multipleBanner.minMemoryAvailable
                                          val attemptInit = "${initRetryCount}@${delay}@${availableMemory}"
                                          val initFailedAt = "${adUnit.adUnitId}@${adUnit.name}"
                                          Logger.d("Mediation: Max:", "MaxMultipleBanners: init logic: availableMemory: $availableMemory $miMemoryAvailable")
                                          // A configured minimum of -1 turns the check off. Free
                                          // memory equal to the minimum still counts as too low.
                                          if ((miMemoryAvailable != -1 && availableMemory <= miMemoryAvailable)) {
                                              AdmonMediation.instance.mediation.trackAd("multiple_banners", "ad_unit_init", adUnitsCount, "failed", attemptInit, initFailedAt)
                                              // Reschedules the same search. adUnitsCount was
                                              // captured when this run started, so it can lag
                                              // behind.
                                              scheduleBannerAdUnitInitializer()
                                          } else {
                                              Logger.d("Mediation: Max:", "MaxMultipleBanners: init logic")
                                              initialiseAdUnit(adUnit.name, adUnit.adUnitId, true)
                                              AdmonMediation.instance.mediation.trackAd("multiple_banners", "ad_unit_init", adUnitsCount, "success", attemptInit, initFailedAt)
                                              // The quota drops only after a successful init, so
                                              // failed memory checks do not use it up.
                                              totalAdUnitsAllowedInSession--
                                              initRetryCount = 0
                                          }
                                      }, delay, {
                                          Logger.e("Mediation: Max:", "Could not schedule initialization", it)
                                      })
        } else {
            Logger.d("Mediation: Max:", "MaxMultipleBanners: init logic: init completed for all adUnits")
            AdmonMediation.instance.mediation.trackAd("multiple_banners", "ad_unit_init", adUnitsCount, "completed", "", "")
        }
    }

    /**
     * Turns a placement and an ordered id list into units named lower-cased placement, underscore
     * and index. For example, "BANNER" with [a, b] gives banner_0 = a and banner_1 = b. A name
     * that already exists gets the new id and an immediate load. A new name is registered without
     * a view. An invalid placement or list changes nothing.
     */
    override fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: updateAdUnit ${adUnitIds}")
        MediationHealth.checkAdUnitsComputed(placementName, adUnitIds)

        if (!MediationUtil.isValidString(placementName) || !MediationUtil.isValidList(adUnitIds)) {
            Logger.e("Mediation: Max:", "MaxMultipleBanners: parameter name not valid for multiple banner in updateAdUnit")
            return
        }

        // List order fixes the names, so reordering the ids moves them between slots.
        for (index in 0 until adUnitIds.size) {
            val name = placementName.lowercase() + "_" + index
            val adUnitId = adUnitIds.get(index)
            var adUnit = getAdUnitForName(name)
            if (adUnit != null) {
                adUnit.adUnitId = adUnitId
                updateNameToAdUnitMap(name, adUnit)
                checkAndLoad(adUnit.adUnitId, false)
            } else {
                initialiseAdUnit(name, adUnitId, false)
            }
        }
    }

    /**
     * A getter, so each read returns the platform's current map. The counting and selection
     * helpers below iterate it directly.
     */
    val nameToAdUnitMap: HashMap<String, BannerAdUnit>
        get() = _maxController.maxPlatform.getBannerNameToAdUnitMap()

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return _maxController.maxPlatform.getBannerAdUnitForAdUnitId(adUnitId)
    }

    private fun getAdUnitForName(adUnitName: String): BannerAdUnit? {
        return _maxController.maxPlatform.getBannerAdUnitForName(adUnitName)
    }

    /**
     * Returns an empty string when the platform has no name for the id.
     */
    fun getNameForAdUnitId(adUnitId: String): String {
        return _maxController.maxPlatform.getBannerNameForAdUnitId(adUnitId) ?: ""
    }

    /**
     * A null id is skipped, so units without an id are reachable only by name.
     */
    private fun updateAdUnitIdToNameMap(adUnitId: String?, adUnitName: String) {
        adUnitId?.let { _maxController.maxPlatform.updateBannerAdUnitIdToNameMap(it, adUnitName) }
    }

    fun updateNameToAdUnitMap(name: String, adUnit: BannerAdUnit?) {
        adUnit?.let { _maxController.maxPlatform.updateBannerNameToAdUnitMap(name, it) }
    }

    /**
     * Builds a unit only when the name contains the lower-case text "banner" and the id passes
     * isValidString. "banner_2" qualifies, but "BANNER_0" does not, because contains is
     * case-sensitive. updateAdUnit lowercases its names for this reason.
     */
    private fun createBannerAdUnit(name: String, adUnitId: String?): BannerAdUnit? {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: createBannerAdUnit: name - $name adUnitId - $adUnitId")
        if (MediationUtil.isValidString(name) && name.contains("banner".lowercase())) {
            if (MediationUtil.isValidString(adUnitId)) {
                return BannerAdUnit(name, 2, 2, adUnitId!!, "banner")
            }
            return null
        }
        return null
    }

    private fun createBannerAdView(adUnit: BannerAdUnit?) {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: createBannerAdView: adUnit - $adUnit")
        if (adUnit == null) {
            return
        }
        _maxController.maxPlatform.bannerCreateAdView(adUnit)
    }

    /**
     * Needs a generated name such as "banner_1", because lookup is by name. An invalid placement
     * falls back to banner_0. Returns whatever checkAndLoad returns.
     */
    override fun load(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: load")

        if (!isInitialized) {
            return false
        }

        var adUnit: BannerAdUnit? = null
        if (!MediationUtil.isValidString(placementName)) {
            adUnit = getAdUnitForName(getFirstBannerName())
        } else {
            adUnit = getAdUnitForName(placementName)
        }
        if (null != adUnit) {
            return checkAndLoad(adUnit.adUnitId, false)
        }
        return false
    }

    /**
     * Replays each request queued by checkAndLoad while the app was in background, with its
     * original ceiling flag, and removes it after the call.
     */
    fun handleBannerLoadResume() {
        val requestItr = bannerRequestsPaused.iterator()
        while (requestItr.hasNext()) {
            val requestData = requestItr.next()
            val adunId = requestData.first
            val setCeil = requestData.second
            Logger.d("Mediation: Max:", "MaxMultipleBanners: Resuming paused request $adunId")
            checkAndLoad(adunId, setCeil)
            requestItr.remove()
        }
    }

    /**
     * Requests a new ad for one unit and returns true only if the platform accepted the request.
     * An invalid id falls back to banner_0. While the app is in background, the request is queued
     * and false is returned. A unit that already has a timer pending, a load running or an unshown
     * ad is skipped.
     */
    internal fun checkAndLoad(adUnitId: String?, forceSetCeil: Boolean): Boolean {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: checkAndLoad: adUnitId - $adUnitId forceSetCeil - $forceSetCeil")
        if (!isInitialized) {
            return false
        }

        if (!AdmonMediation.instance.mediation.onAppActivity) {
            Logger.d("Mediation: Max:", "MaxMultipleBanners: Pausing the request since app in background $adUnitId")
            // The set drops an identical (id, flag) pair that is already queued, so repeated
            // background calls replay once.
            bannerRequestsPaused.add(Pair(adUnitId, forceSetCeil))
            return false
        }

        // Gates run in a fixed order: initialization, foreground, unit lookup, pending reload
        // timer, running load, then held ad. loaded stays true until showPlacement shows the ad,
        // so a unit holds at most one unshown ad.
        Logger.d("Mediation: Max:", "MaxMultipleBanners: Calling to load banner $adUnitId")

        val adUnit: BannerAdUnit? =
                if (!MediationUtil.isValidString(adUnitId)) getAdUnitForName(getFirstBannerName()) else getAdUnitForAdUnitId(adUnitId!!) as BannerAdUnit?
        if (null == adUnit) {
            Logger.e("Mediation: Max:", "MaxMultipleBanners: adUnit not present for multiple banner in load $adUnitId")
            return false
        }
        if (adUnit.loadScheduled) {
            Logger.d("Mediation: Max:", "MaxMultipleBanners: Load is already scheduled $adUnitId")
            return false
        }
        if (adUnit.loadInProgress) {
            Logger.d("Mediation: Max:", "MaxMultipleBanners: Load already in progress $adUnitId")
            return false
        }
        if (adUnit.loaded) {
            Logger.d("Mediation: Max:", "MaxMultipleBanners: Banner load already in progress")
            return false
        }
        // loadInProgress is set before the analytics and platform calls so that any overlapping
        // caller is stopped by the checks above.
        adUnit.incRequestCount()
        adUnit.setRequestTimeStamp()
        adUnit.loadInProgress = true
        updateNameToAdUnitMap(adUnit.name, adUnit)

        /// Analytics
        if (_maxController.maxFeatureControllerInstance.multipleBanner.shouldFireTrackingForFeature()) {
            // Analytics failures are caught and logged so they cannot stop the load.
            try {
                val loadData = "${getNumberOfAdUnitsLoaded()}@${getNumberOfAdUnitsInitialised()}"
                val requestIntervals = "${adUnit.retryCount}@${getReloadInterval()}@${getRefreshInterval()}"
                val cpmdata = getCPMDataForAllAdUnits()
                val requestFailedAt = "${adUnit.adUnitId}@${adUnit.name}"
                AdmonMediation.instance.mediation.trackAd("multiple_banners", "request", loadData, requestIntervals, cpmdata, requestFailedAt)
            } catch (e: Exception) {
                Logger.e("Mediation: Max:", "MaxMultipleBanners: Exception while sending tracking for Multiple Banner", e)
            }
        }

        Logger.d("Mediation: Max:", "MaxMultipleBanners: Load call for $adUnitId")
        var setCeil = false
        var setFloor = false
        // Ceiling or floor choice. With a threshold of 2, a pool holding 1 loaded ad gets the
        // ceiling and one holding 2 gets the floor. forceSetCeil, sent by onAdLoadFailed retries,
        // always picks the ceiling. An invalid value means no bid is set.
        if (_maxController.maxFeatureControllerInstance.priceCeilingBanner.isFeatureEnabled()) {
            val cpmCeilToSet = _maxController.maxFeatureControllerInstance.priceCeilingBanner.cpmCeilToSet
            val cpmFloorToSet = _maxController.maxFeatureControllerInstance.priceCeilingBanner.cpmFloorToSet
            val adUnitLoadedCount = getNumberOfAdUnitsLoaded()
            val ceilAllowedAtThreshold = _maxController.maxFeatureControllerInstance.multipleBanner.bannerThreshold
            Logger.d("Mediation: Max:", "MaxMultipleBanners: Call to set price data: ${adUnitLoadedCount} ${ceilAllowedAtThreshold} ${forceSetCeil} ${cpmFloorToSet} ${cpmCeilToSet}")
            if (adUnitLoadedCount < ceilAllowedAtThreshold || forceSetCeil) {
                if (MediationUtil.isValidString(cpmCeilToSet)) {
                    setDynamicBidForAdView(adUnit, cpmCeilToSet, "")
                    setCeil = true
                }
            } else {
                if (MediationUtil.isValidString(cpmFloorToSet)) {
                    setDynamicBidForAdView(adUnit, "", cpmFloorToSet)
                    setFloor = true
                }
            }
        }

        if (_maxController.maxFeatureControllerInstance.multipleBanner.shouldFireTrackingForFeature()) {
            if (setCeil || setFloor) {
                val loadData = "${getNumberOfAdUnitsLoaded()}@${getNumberOfAdUnitsInitialised()}"
                val cpmValues = "${adUnit.cpmCeil}@${adUnit.cpmFloor}"
                val cpmData = getCPMDataForAllAdUnits()
                val adUnitsFailed = "${adUnit.adUnitId}@${adUnit.name}"
                AdmonMediation.instance.mediation.trackAd("multiple_banners", "pcf_set", loadData, cpmValues, cpmData, adUnitsFailed)
            }
        }

        // Refreshes identity tokens on the networks before each request.
        AdmonMediation.instance.featureController.uidIntegration.setUidTokenToNetworks()

        Logger.d("Mediation: Max:", "MaxMultipleBanners: Request banner placement")
        // If the platform refuses the request, loadInProgress is cleared so a later call can
        // retry. Tracking below still fires either way.
        val loadRequested = _maxController.maxPlatform.bannerLoad(adUnit, _maxController.getMaxAmazon().isBannerEligible, true)
        if (!loadRequested) {
            adUnit.loadInProgress = false
            updateNameToAdUnitMap(adUnit.name, adUnit)
        }
        // While no show is requested, the unit's view is kept hidden during its load.
        if (!shouldShow) {
            _maxController.maxPlatform.bannerHide(adUnit)
        }

        // Log tracking event
        val requestTime = "${(if (adUnit.retryCount > 1) "retry" else "fresh")}@${adUnit.cpmCeil}@${adUnit.cpmFloor}"
        val requestFailedAt = "${adUnit.adUnitId}@@@${adUnit.requestCount}"
        // The request is tagged "retry" only when retryCount is above 1.
        AdmonMediation.instance.mediation.trackAdWithAdUnit(adUnit, "request", adUnit.adTimeSinceView.toString(), requestTime, requestFailedAt)
        return loadRequested
    }

    /**
     * Stores the new ceiling and floor on the unit only if the platform accepted them. A null
     * argument keeps the old value, but an empty string replaces it, so setting a ceiling also
     * clears cpmFloor.
     */
    private fun setDynamicBidForAdView(adUnit: BannerAdUnit?, cpmCeil: String?, cpmFloor: String?) {
        if (adUnit != null && _maxController.maxPlatform.bannerSetDynamicBids(adUnit, cpmCeil, cpmFloor, true)) {
            adUnit.cpmCeil = cpmCeil ?: adUnit.cpmCeil
            adUnit.cpmFloor = cpmFloor ?: adUnit.cpmFloor
            updateNameToAdUnitMap(adUnit.name, adUnit)
        }
    }

    /**
     * True only while the named unit holds a loaded ad that has not been shown.
     */
    override fun isAvailable(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: isAvailable: placement - $placementName")
        if (!isInitialized) {
            return false
        }
        val adUnit = getAdUnitForName(placementName)
        if (null == adUnit) {
            Logger.e("Mediation: Max:", "MaxMultipleBanners: adUnit not present for banner in isAvailable")
            return false
        }
        return adUnit.loaded
    }

    /**
     * The placement name is ignored. Passing null marks this as a user show request.
     */
    override fun show(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: show: placement - $placementName")
        return checkAndShowPlacement(null)
    }

    /**
     * Has two kinds of callers: show passes null, while onAdLoaded and the refresh timer pass a
     * specific unit. Returns true after a successful show or when a user request finds the banner
     * already shown. The unit chosen is the loaded one with the best revenue, or banner_0 when
     * none is loaded.
     */
    internal fun checkAndShowPlacement(adUnitToShow: BannerAdUnit?): Boolean {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: checkAndShowPlacement: adUnitToShow - $adUnitToShow")

        if (!isInitialized) {
            return false
        }
        if (!AdmonMediation.instance.mediation.onAppActivity) {
            return false
        }

        // A repeated user show request changes nothing while the banner is already meant to be
        // shown.
        if (null == adUnitToShow && shouldShow) {
            return true
        }

        shouldShow = true

        Logger.d("Mediation: Max:", "MaxMultipleBanners: show: $adUnitToShow")
        val bestLoadedAdUnitId = getAdUnitIdWithBestLoadedCpm()
        Logger.d("Mediation: Max:", "MaxMultipleBanners: show: $adUnitToShow $bestLoadedAdUnitId $placementNameInView")

        var adUnit: BannerAdUnit? =
                if (!MediationUtil.isValidString(bestLoadedAdUnitId)) getAdUnitForName(getFirstBannerName()) else getAdUnitForAdUnitId(bestLoadedAdUnitId) as BannerAdUnit?
        if (null == adUnit) {
            AdmonMediation.instance.mediation.trackAd("multiple_banners", "error_in_show", bestLoadedAdUnitId, placementNameInView, "", "")
            return false
        }
        var shown = false
        val currentTime = MediationUtil.getCurrentTimestamp()
        // With nothing in view, the best unit is shown directly. If it is not loaded,
        // showPlacement starts a load and returns false.
        if (!MediationUtil.isValidString(placementNameInView)) {
            if (!shouldShow) {
                return false
            }
            bannerShownAt = currentTime
            shown = showPlacement(adUnit.adUnitId)
        } else {
            // Inside the refresh window, a unit-specific call continues only for the unit already
            // in view, and only to clear its showScheduled flag. For example, with a show at t=100
            // and a refresh interval of 30, a load of banner_2 at t=110 while banner_0 is in view
            // returns false and waits for the timer.
            if (null != adUnitToShow && currentTime < bannerShownAt + getRefreshInterval()) {
                if (placementNameInView != adUnitToShow.name) {
                    return false
                }
                adUnit = getAdUnitForName(placementNameInView)
                if (adUnit == null) {
                    return false
                }
                adUnit.showScheduled = false
                updateNameToAdUnitMap(adUnit.name, adUnit)
            } else {
                // Otherwise the banner in view is hidden before the replacement is shown, but only
                // if the replacement is loaded and not loading.
                val adUnitToHide = getAdUnitForName(placementNameInView)
                if (adUnitToHide != null && adUnit!!.loaded && !adUnit!!.loadInProgress) {
                    _maxController.maxPlatform.bannerHide(adUnitToHide)
                }
            }

            // The view_cpm event is sent only for units with non-zero revenue.
            if (_maxController.maxFeatureControllerInstance.multipleBanner.shouldFireTrackingForFeature()) {
                if (adUnit!!.revenue != 0.0) {
                    val loadData = "${getNumberOfAdUnitsLoaded()}@${getNumberOfAdUnitsInitialised()}"
                    val revenue = "${adUnit!!.revenue}"
                    val cpmdata = getCPMDataForAllAdUnits()
                    val cpmShownAt = "${adUnit.adUnitId}@${adUnit.name}"
                    AdmonMediation.instance.mediation.trackAd("multiple_banners", "view_cpm", loadData, revenue, cpmdata, cpmShownAt)
                }
            }

            // bannerShownAt moves only on a successful show, so a failed swap keeps the old
            // refresh window.
            shown = showPlacement(adUnit!!.adUnitId)
            if (shown) {
                bannerShownAt = currentTime
            }
        }

        if (!shown) {
            return false
        }

        // After a show, two timers are armed on the shown unit, each guarded by its own flag so a
        // unit never has two of the same. One reloads after the reload interval and the other
        // checks for rotation after the refresh interval. Both intervals are multiplied by 1000,
        // so 15 becomes 15000.
        adUnit!!.let { unit ->
            if (!unit.loadScheduled) {
                unit.loadScheduled = true
                updateNameToAdUnitMap(unit.name, unit)
                val reloadIntervalTime: Long = (getReloadInterval() * 1000).toLong()
                ExecutorUtil.scheduleTask({
                                              unit!!.loadScheduled = false
                                              updateNameToAdUnitMap(unit.name, unit)
                                              checkAndLoad(unit.adUnitId, false)
                                          }, reloadIntervalTime, {
                                              Logger.e("Mediation: Max:", "Could not schedule banner load", it)
                                          })
            }

            if (!unit.showScheduled) {
                unit.showScheduled = true
                updateNameToAdUnitMap(unit.name, unit)
                // Gives the show timer a deadline tied to this show.
                nextBannerAt = bannerShownAt + getRefreshInterval()
                val showIntervalTime: Long = (getRefreshInterval() * 1000).toLong()
                ExecutorUtil.scheduleTask({
                                              unit!!.showScheduled = false
                                              updateNameToAdUnitMap(unit.name, unit)
                                              // The timer rotates only if the deadline has passed
                                              // and hide has not been called since.
                                              if (nextBannerAt <= MediationUtil.getCurrentTimestamp() && shouldShow) {
                                                  checkAndShowPlacement(unit)
                                              }
                                          }, showIntervalTime, {
                                              Logger.e("Mediation: Max:", "Could not schedule banner show", it)
                                          })
            }
        }

        return true
    }

    /**
     * Shows the given unit's ad and returns true. adUnitId must not be null. A unit in the middle
     * of a load is refused. A unit with no ad gets a load request and false is returned.
     */
    private fun showPlacement(adUnitId: String?): Boolean {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: showPlacement: adUnitId - $adUnitId")

        if (!isInitialized) {
            return false
        }
        Logger.d("Mediation: Max:", "MaxMultipleBanners: Coming here to show banner ad for $adUnitId")
        val adUnit: BannerAdUnit? = getAdUnitForAdUnitId(adUnitId!!) as BannerAdUnit?
        if (null == adUnit) {
            Logger.e("Mediation: Max:", "MaxMultipleBanners: adUnit not present for banner in show $adUnitId")
            return false
        }
        if (adUnit.loadInProgress) {
            Logger.d("Mediation: Max:", "MaxMultipleBanners: Load already in progress $adUnitId")
            return false
        }
        if (!adUnit.loaded) {
            checkAndLoad(adUnitId, false)
            return false
        }
        placementNameInView = adUnit.name
        _maxController.maxPlatform.bannerShow(adUnit, true)
        adUnit.incViewCount()
        adUnit.setViewTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)

        // The view event is tracked only when the app screen differs from the one at the last
        // tracked view.
        if (placementScreen != AdmonMediation.instance.applicationData.screen) {
            placementScreen = AdmonMediation.instance.applicationData.screen

            /// Log tracking event
            val adTimingsRevenue = "${adUnit.adTimeSinceLoad}@${adUnit.adTimeSinceView}@${adUnit.adTimeSinceGameViewRequest}"
            val currentCpm = "@${adUnit.revenue * 1000}"
            val requestFailedAt = "${adUnit.adUnitId}@@@${adUnit.requestCount}"
            AdmonMediation.instance.mediation.trackAdWithAdUnit(adUnit, "view", adTimingsRevenue, currentCpm, requestFailedAt)
        }

        // Clearing loaded and revenue lets checkAndLoad fetch this unit's next ad and keeps the
        // unit out of getAdUnitIdWithBestLoadedCpm until then.
        adUnit.revenue = 0.0
        adUnit.loadedNetwork = ""
        adUnit.loaded = false
        updateNameToAdUnitMap(adUnit.name, adUnit)
        return true
    }

    /**
     * Sets shouldShow to false first, so pending timers and later loads stop showing. Returns true
     * when nothing is in view, and false only when the in-view name has no unit.
     */
    override fun hide(): Boolean {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: hide")
        if (!isInitialized) {
            return false
        }
        shouldShow = false
        Logger.d("Mediation: Max:", "MaxMultipleBanners: Coming here to hide banner ad $placementNameInView")
        if (!MediationUtil.isValidString(placementNameInView)) {
            return true
        }
        val adUnit = getAdUnitForName(placementNameInView)
        if (null == adUnit) {
            Logger.e("Mediation: Max:", "MaxMultipleBanners: adUnit not present for banner in hide $placementNameInView")
            return false
        }
        placementNameInView = ""
        _maxController.maxPlatform.bannerHide(adUnit)

        /// Log tracking event
        val adTimingsRevenue = "${adUnit.adTimeSinceLoad}@${adUnit.adTimeSinceView}@${adUnit.adTimeSinceGameViewRequest}"
        val currentCpm = "@${adUnit.revenue * 1000}"
        val requestFailedAt = "${adUnit.adUnitId}@${adUnit.name}@@${adUnit.requestCount}"
        AdmonMediation.instance.mediation.trackAdWithAdUnit(adUnit, "hidden", adTimingsRevenue, currentCpm, requestFailedAt)
        return true
    }

    /**
     * Always "banner_0", the name initialize and the fallbacks rely on.
     */
    private fun getFirstBannerName(): String {
        return "BANNER".lowercase() + "_0"
    }

    /**
     * Uses the limited-ad-types rate when that feature is on, its phase is at least 2 and the rate
     * is positive. Otherwise it uses the multiple banner refresh interval.
     */
    private fun getRefreshInterval(): Int {
        if (AdmonMediation.instance.featureController.limitedAdTypesInit.isFeatureEnabled()) {
            val permissionLevel = AdmonMediation.instance.featureController.limitedAdTypesInit.currentPhase
            val refreshInterval = AdmonMediation.instance.featureController.limitedAdTypesInit.bannerRefreshRate
            if (permissionLevel >= 2 && refreshInterval > 0) {
                return refreshInterval
            }
        }
        return _maxController.maxFeatureControllerInstance.multipleBanner.refreshInterval
    }

    /**
     * Takes the same override rate as getRefreshInterval, so under the override the reload and
     * refresh intervals are equal.
     */
    private fun getReloadInterval(): Int {
        if (AdmonMediation.instance.featureController.limitedAdTypesInit.isFeatureEnabled()) {
            val permissionLevel = AdmonMediation.instance.featureController.limitedAdTypesInit.currentPhase
            val refreshInterval = AdmonMediation.instance.featureController.limitedAdTypesInit.bannerRefreshRate
            if (permissionLevel >= 2 && refreshInterval > 0) {
                return refreshInterval
            }
        }
        return _maxController.maxFeatureControllerInstance.multipleBanner.reloadInterval
    }

    private fun getAdUnitWithNullAdView(): BannerAdUnit? {
        return _maxController.maxPlatform.getBannerAdUnitWithNullAdView()
    }

    fun getNumberOfAdUnitsInitialised(): Int {
        return _maxController.maxPlatform.getBannerNumberOfAdUnitsInitialised()
    }

    /**
     * Counts units holding an unshown ad.
     */
    private fun getNumberOfAdUnitsLoaded(): Int {
        var count = 0
        for ((key, value) in nameToAdUnitMap) {
            if (value != null && value.loaded) {
                count++
            }
        }
        return count
    }

    /**
     * Starts at 0.0 and uses a strict comparison, so a unit with zero revenue is never chosen and
     * a tie keeps the first unit met in the map's iteration order. Returns an empty string when
     * nothing qualifies, which makes callers fall back to banner_0.
     */
    private fun getAdUnitIdWithBestLoadedCpm(): String {
        var highestCpm = 0.0
        var adunitId: String = ""
        for ((key, value) in nameToAdUnitMap) {
            if (value != null && value.loaded) {
                if (highestCpm < value.revenue) {
                    highestCpm = value.revenue
                    adunitId = value.adUnitId
                }
                Logger.d("Mediation: Max:", "MaxMultipleBanners: getAdUnitIdWithBestLoadedCpm: ${value.name} ${value.revenue}")
            }
        }
        return adunitId
    }

    private fun getCPMDataForAllAdUnits(): String {
        val cpmDataString = StringBuilder()
        for ((key, value) in nameToAdUnitMap) {
            if (value != null && value.loaded) {
                cpmDataString.append("${value.revenue}@")
            }
        }
        // Drops the trailing "@" added by the last append.
        return if (cpmDataString.isNotEmpty()) cpmDataString.substring(0, cpmDataString.length - 1) else ""
    }

    /**
     * Smallest adTimeSinceLoad over all units, loaded or not. Returns Long.MAX_VALUE when the map
     * is empty.
     */
    fun getAdTimeSinceLoad(): Long {
        var adTimeSinceLoad = Long.MAX_VALUE
        for ((key, value) in nameToAdUnitMap) {
            if (value != null && adTimeSinceLoad > value.adTimeSinceLoad) {
                adTimeSinceLoad = value.adTimeSinceLoad
            }
        }
        return adTimeSinceLoad
    }

    /**
     * Tracking runs before the unit is marked loaded, so its counts and CPM list do not yet
     * include this ad. The unit is then marked loaded with the new revenue and network, its retry
     * count is reset, it is shown if a show is wanted, and the event is forwarded.
     */
    fun onAdLoaded(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: Banner loaded: id ${ad.adUnitId}, network ${ad.networkName} revenue ${MediationUtil.formatStringDouble(ad.revenue * 1000, "%.6f")}")
        val adUnit: BannerAdUnit? = getAdUnitForAdUnitId(ad.adUnitId) as BannerAdUnit?
        if (null == adUnit) {
            Logger.e("Mediation: Max:", "MaxMultipleBanners: adUnit not present for banner in onAdLoaded ${ad.adUnitId}")
            return
        }

        /// Log tracking event
        if (_maxController.maxFeatureControllerInstance.multipleBanner.shouldFireTrackingForFeature()) {
            // The revenue is multiplied by 1000 and given two decimals, so 0.00123 becomes "1.23".
            val revenue = MediationUtil.formatStringDouble(ad.revenue * 1000, "%.2f")
            val loadData = "${getNumberOfAdUnitsLoaded()}@${getNumberOfAdUnitsInitialised()}"
            val mediationProperty = "$revenue@${getReloadInterval()}@${adUnit.retryCount}"
            val cpmdata = getCPMDataForAllAdUnits()
            val cpmShownAt = "${adUnit.adUnitId}@${adUnit.name}"
            AdmonMediation.instance.mediation.trackAd("multiple_banners", "load", loadData, mediationProperty, cpmdata, cpmShownAt)
        }

        adUnit.revenue = ad.revenue
        adUnit.loadedNetwork = ad.networkName
        adUnit.loadInProgress = false
        adUnit.loaded = true
        adUnit.resetRetryCount()
        updateNameToAdUnitMap(adUnit.name, adUnit)

        // May swap the new ad into view at once if nothing is shown or the refresh window has
        // passed.
        if (shouldShow) {
            checkAndShowPlacement(adUnit)
        }

        adUnit.setLoadTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)
        AdmonMediation.instance.mediation.mediationController!!.onAdLoaded(MediationUtil.createAdmonAd(ad, "BANNER"))
    }

    /**
     * Clears the unit's load state and retries with a forced ceiling after 2 to the power min(6,
     * retryCount) seconds, counted after the increment. A count of 1 waits 2 s, 3 waits 8 s, and 6
     * or more waits 64 s.
     */
    fun onAdLoadFailed(adUnitId: String, error: String) {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: Banner load failed ${adUnitId} - ${error}")
        val adUnit: BannerAdUnit? = getAdUnitForAdUnitId(adUnitId) as BannerAdUnit?
        if (null == adUnit) {
            Logger.e("Mediation: Max:", "MaxMultipleBanners: adUnit not present for banner in onAdLoadFailed ${adUnitId}")
            return
        }

        adUnit.loadInProgress = false
        adUnit.loaded = false
        adUnit.revenue = 0.0
        adUnit.loadedNetwork = ""
        adUnit.incRetryCount()
        updateNameToAdUnitMap(adUnit.name, adUnit)
        val retryAfter: Long = (2.0.pow(Math.min(6, adUnit.retryCount)) * 1000).toLong()
        ExecutorUtil.scheduleTask({
                                      checkAndLoad(adUnitId, true)
                                  }, retryAfter, {
                                      Logger.e("Mediation: Max:", "Could not schedule retrying load", it)
                                  })
    }

    /**
     * Display failures, clicks, expansions and collapses change no unit state. They are only
     * forwarded as "BANNER" ads to the mediation controller.
     */
    fun onAdDisplayFailed(ad: MaxAdInfo, error: String) {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: Banner view failed ${ad.adUnitId}")
        AdmonMediation.instance.mediation.mediationController!!.onAdDisplayFailed(MediationUtil.createAdmonAd(ad, "BANNER"), error)
    }

    fun onAdClicked(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: Banner clicked ${ad.adUnitId}")
        AdmonMediation.instance.mediation.mediationController!!.onAdClicked(MediationUtil.createAdmonAd(ad, "BANNER"))
    }

    fun onAdExpanded(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: Banner expanded ${ad.adUnitId}")
        AdmonMediation.instance.mediation.mediationController!!.onAdExpanded(MediationUtil.createAdmonAd(ad, "BANNER"))
    }

    fun onAdCollapsed(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: Banner collapsed ${ad.adUnitId}")
        AdmonMediation.instance.mediation.mediationController!!.onAdCollapsed(MediationUtil.createAdmonAd(ad, "BANNER"))
    }

    /**
     * Records only the ceiling in force when the impression was paid, leaving revenue and load
     * state untouched.
     */
    fun onAdRevenuePaid(ad: MaxAdInfo) {
        val adUnit: BannerAdUnit? = getAdUnitForAdUnitId(ad.adUnitId) as BannerAdUnit?
        if (null == adUnit) {
            Logger.e("Mediation: Max:", "MaxMultipleBanners: adUnit not present for banner in onAdRevenuePaid")
            return
        }

        adUnit.cpmCeilPostImpression = _maxController.maxFeatureControllerInstance.priceCeilingBanner.cpmCeilToSet
    }

    /**
     * Does nothing. Banners rotate through the timers armed in checkAndShowPlacement and the
     * retries in onAdLoadFailed.
     */
    override fun reload(placementName: String) {
    }
}
