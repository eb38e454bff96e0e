/*
 * Runs the Max app-open placement: it decides whether the placement is enabled, registers its ad
 * unit, loads and shows the ad, and reacts to platform callbacks. Ad unit state lives in the Max
 * platform's name and id maps. Each method reads an AppOpenAdUnit from those maps, changes its
 * fields and writes it back with updateNameToAdUnitMap. initialize must finish before isAvailable
 * or show can return true. Each callback comes as a pair: the Logic variant notifies the mediation
 * controller and app-wide state, and the Properties variant updates the unit and reloads. A failed
 * load is retried after a growing, capped delay.
 */
package `in`.mellavo.admon.mediation.max.model.appOpen

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.MediationHealth
import `in`.mellavo.admon.mediation.MediationController
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.model.AdModelInterface
import `in`.mellavo.admon.model.AdUnit
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlin.math.min
import kotlin.math.pow

/**
 * Handles only the placement name "APP_OPEN", because createAppOpenAdUnit returns null for any
 * other name.
 */
class MaxAppOpen(maxController: MaxController) : AdModelInterface {

    private val _maxController: MaxController = maxController

    /**
     * Set just before the platform show call. It is cleared when the ad is hidden, when it fails
     * to display, or when the show call returns false. Only this class can change it.
     */
    var isPlacementPlaying: Boolean = false
        private set

    /**
     * Set only on the last step of a successful initialize; isAvailable and show return false
     * while it is false.
     */
    private var isInitialized: Boolean = false
    override fun initialize() {
        // Reports whether app open is enabled in config and eligible this session; the same two
        // conditions are then checked again to return early.
        MediationHealth.checkIntegration(
                "APP_OPEN",
                AdmonMediation.getInstance().admonConfig.mediationAppOpenEnabled() && _maxController.maxFeatureControllerInstance.surfacingAppOpen.isAppOpenAdsEligibleInTheSession()
        )
        if (!AdmonMediation.getInstance().admonConfig.mediationAppOpenEnabled() || !_maxController.maxFeatureControllerInstance.surfacingAppOpen.isAppOpenAdsEligibleInTheSession()) {
            return
        }
        Logger.d(
                "Mediation: Max:",
                "MaxAppOpen: initialize"
        )

        // Reuses a unit already registered by updateAdUnit; otherwise tries to build one here and
        // registers it in both lookup maps.
        var adUnit: AppOpenAdUnit? = getAdUnitForName("APP_OPEN")

        if (adUnit == null) {
            Logger.w(
                    "Mediation: Max:",
                    "MaxAppOpen: adUnit not created till initialize"
            )
            // No ad unit id is passed here; if creation returns null, an "app_open_init" failure
            // is tracked and isInitialized stays false.
            adUnit = createAppOpenAdUnit("APP_OPEN", null)
            if (adUnit == null) {
                Logger.w(
                        "Mediation: Max:",
                        "MaxAppOpen: App Open initialization skipped APP_OPEN"
                )
                AdmonMediation.getInstance().mediation.trackAd(
                        "app_open",
                        "app_open_init",
                        "",
                        "fail",
                        "",
                        ""
                )
                return
            }
            updateNameToAdUnitMap(adUnit.name, adUnit)
            updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
        }

        // The ad object is created only if the controller verifies the ad unit id, but load is
        // called either way and its result is not checked.
        createAppOpenAdObj(adUnit)

        load("APP_OPEN")

        AdmonMediation.getInstance().mediation.trackAd(
                "app_open",
                "app_open_init",
                "",
                "success",
                "",
                ""
        )
        MediationHealth.checkInitialization("APP_OPEN")
        isInitialized = true
    }

    override fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        // Only the first id is used; an empty list becomes "", and createAppOpenAdUnit may reject
        // it, in which case the maps stay unchanged.
        val adUnitId = if (!adUnitIds.isEmpty()) adUnitIds[0] else ""
        MediationHealth.checkAdUnitsComputed(placementName, adUnitId)
        Logger.d("Mediation: Max:", "MaxAppOpen: updateAdUnit " + adUnitId)
        val adUnit = createAppOpenAdUnit(placementName, adUnitId)
        if (adUnit == null) {
            Logger.w(
                    "Mediation: Max:",
                    "MaxAppOpen: AppOpen could not assign ad unit Id"
            )
            return
        }
        updateNameToAdUnitMap(adUnit.name, adUnit)
        updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
    }

    /**
     * Returns null unless the name is exactly "APP_OPEN" and the id passes isValidString; the two
     * 4s are fixed constructor arguments.
     */
    private fun createAppOpenAdUnit(name: String, adUnitId: String?): AppOpenAdUnit? {
        Logger.d(
                "Mediation: Max:",
                "MaxAppOpen: createAppOpenAdUnit: name - $name adUnitId - $adUnitId"
        )

        if (!MediationUtil.isValidString(name) || name != "APP_OPEN") {
            return null
        }

        if (!MediationUtil.isValidString(adUnitId)) {
            return null
        }

        return AppOpenAdUnit(name, 4,
                4, adUnitId!!, "app_open")
    }

    private fun createAppOpenAdObj(adUnit: AppOpenAdUnit?) {
        adUnit ?: return

        val verified =
                _maxController.checkAndVerifyAdUnit(adUnit.adUnitId)
        if (verified) {
            _maxController.getMaxPlatform().appOpenCreateAdObj(adUnit)
        }
    }

    /**
     * Returns true when a load is started, already in flight or already finished. Returns false
     * when no unit exists under the name or the platform refuses the load.
     */
    override fun load(placementName: String): Boolean {
        Logger.d(
                "Mediation: Max:",
                "MaxAppOpen: load: placement - $placementName"
        )

        val adUnit = getAdUnitForName(placementName)

        if (adUnit == null) {
            Logger.e(
                    "Mediation: Max:",
                    "MaxAppOpen: adUnit not present for app open in load"
            )
            return false
        }

        // Repeated calls while a request is in flight, or after the ad has loaded, return true
        // without a new request, so retries and reloads do not stack requests.
        if (adUnit.loadInProgress) {
            Logger.d(
                    "Mediation: Max:",
                    "MaxAppOpen: App Open load already in progress"
            )
            return true
        }

        if (adUnit.loaded) {
            Logger.d(
                    "Mediation: Max:",
                    "MaxAppOpen: App Open loaded already"
            )
            return true
        }

        Logger.d(
                "Mediation: Max:",
                "MaxAppOpen: Calling to load app open"
        )

        // Request count and timestamp are updated before the platform call and are not rolled back
        // if it fails; only loadInProgress is reset then.
        adUnit.incRequestCount()
        adUnit.loadInProgress = true
        adUnit.setRequestTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)

        // sync uid token to networks
        AdmonMediation.getInstance().featureController.uidIntegration.setUidTokenToNetworks()

        if (!_maxController.getMaxPlatform().appOpenLoad(adUnit)) {
            adUnit.loadInProgress = false
            updateNameToAdUnitMap(adUnit.name, adUnit)
            return false
        }

        val requestInfo =
                (if (adUnit.retryCount > 1) "retry" else "fresh") + "@" + adUnit.cpmCeil + "@" + adUnit.cpmFloor
        val adUnitKey = adUnit.adUnitId + "@@@" + adUnit.requestCount
        AdmonMediation.getInstance().mediation.trackAdWithAdUnit(
                adUnit,
                "request",
                "" + adUnit.adTimeSinceView,
                requestInfo,
                adUnitKey
        )
        return true
    }

    /**
     * Needs both the loaded flag, which only onAdLoaded sets, and a current platform readiness
     * check.
     */
    override fun isAvailable(placementName: String): Boolean {
        Logger.d(
                "Mediation: Max:",
                "MaxAppOpen: isAvailable: placement - $placementName"
        )

        if (!isInitialized) {
            return false
        }

        val adUnit = getAdUnitForName(placementName) ?: run {
            Logger.e(
                    "Mediation: Max:",
                    "MaxAppOpen: adUnit not present for app open in isAvailable $placementName"
            )
            return false
        }

        return adUnit.loaded && _maxController.getMaxPlatform().appOpenIsReady(adUnit)
    }

    override fun show(placementName: String): Boolean {
        Logger.d(
                "Mediation: Max:",
                "MaxAppOpen: show: placement - $placementName"
        )

        if (!isInitialized) {
            return false
        }

        val adUnit = getAdUnitForName(placementName) ?: run {
            Logger.e(
                    "Mediation: Max:",
                    "MaxAppOpen: adUnit not present for app open in show"
            )
            return false
        }

        if (isAvailable(placementName)) {
            // Set before the platform show call. It is cleared in onAdHiddenProperties,
            // onAdDisplayFailedProperties, or when the platform show call returns false.
            isPlacementPlaying = true
            // The view key extends the request key with gameViewRequestCount, e.g. "X@@@3@2".
            if (_maxController.getMaxPlatform().appOpenShow(adUnit)) {
                val adUnitKey =
                        adUnit.adUnitId + "@@@" + adUnit.requestCount + "@" + adUnit.gameViewRequestCount
                AdmonMediation.getInstance().mediation.trackAdWithAdUnit(
                        adUnit,
                        "view_request",
                        "",
                        "",
                        adUnitKey
                )
                return true
            } else {
                isPlacementPlaying = false
                AdmonMediation.getInstance().mediation.trackAdWithAdUnit(
                        adUnit,
                        "request_fail",
                        "",
                        "",
                        ""
                )
            }
            // A refused platform show tracks "request_fail" and returns false without reloading
            // the unit.
            return false
        }
        Logger.e(
                "Mediation: Max:",
                "MaxAppOpen: ad is not ready to show $placementName"
        )
        return false
    }

    /**
     * App-open ads cannot be hidden from here; this always returns false.
     */
    override fun hide(): Boolean {
        return false
    }

    /**
     * Does nothing; fresh ads are requested by the load calls in the hidden and display-failed
     * callbacks.
     */
    override fun reload(placementName: String) {}
    /**
     * Every lookup and update below delegates to the Max platform, so changes to an AppOpenAdUnit
     * are stored only through updateNameToAdUnitMap.
     */
    val nameToAdUnitMap: HashMap<String, AppOpenAdUnit>
        get() = _maxController.getMaxPlatform().getAppOpenNameToAdUnitMap()

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return _maxController.getMaxPlatform().getAppOpenAdUnitForAdUnitId(adUnitId)
    }

    private fun getAdUnitForName(name: String): AppOpenAdUnit? {
        return _maxController.getMaxPlatform().getAppOpenAdUnitForName(name)
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        return _maxController.getMaxPlatform().getAppOpenNameForAdUnitId(adUnitId)
    }

    private fun updateAdUnitIdToNameMap(adUnitId: String, name: String) {
        _maxController.getMaxPlatform().updateAppOpenAdUnitIdToNameMap(adUnitId, name)
    }

    fun updateNameToAdUnitMap(name: String, adUnit: AppOpenAdUnit) {
        _maxController.getMaxPlatform().updateAppOpenNameToAdUnitMap(name, adUnit)
    }

    /**
     * Clears loadInProgress and resets retries on every load callback. It sets loaded, revenue and
     * network only if the platform reports the ad ready, yet it notifies the mediation controller
     * in both cases.
     */
    fun onAdLoaded(ad: MaxAdInfo) {
        Logger.d(
                "Mediation: Max:",
                "MaxAppOpen: App Open loaded " + ad.placement
        )

        val adUnit =
                getAdUnitForAdUnitId(ad.adUnitId) as AppOpenAdUnit? ?: run {
                    Logger.e(
                            "Mediation: Max:",
                            "MaxAppOpen: adUnit not present for app open in onAdLoaded"
                    )
                    return
                }
        Logger.d(
                "Mediation: Max:",
                "MaxAppOpen: loaded placement name " + adUnit.name
        )

        adUnit.loadInProgress = false
        adUnit.resetRetryCount()

        if (_maxController.getMaxPlatform().appOpenIsReady(adUnit)) {
            adUnit.revenue = ad.revenue
            adUnit.loadedNetwork = ad.networkName
            adUnit.loaded = true
            adUnit.setLoadTimeStamp()
        }
        updateNameToAdUnitMap(adUnit.name, adUnit)

        val mediationController: MediationController =
                AdmonMediation.getInstance().mediation.mediationController!!
        mediationController.onAdLoaded(MediationUtil.createAdmonAd(ad, "APP_OPEN"))
    }

    /**
     * Marks the unit not loaded and not loading, bumps the retry count, then schedules another
     * load after a delay that grows with the retry count.
     */
    fun onAdLoadFailed(adUnitId: String, error: String, waterfallName: String?) {
        Logger.d(
                "Mediation: Max:",
                "MaxAppOpen: App Open load failed " + adUnitId
        )
        val adUnit =
                getAdUnitForAdUnitId(adUnitId) as AppOpenAdUnit? ?: run {
            Logger.e(
                    "Mediation: Max:",
                    "MaxAppOpen: adUnit not present for app open in onAdLoadFailed"
            )
            return
        }

        Logger.d(
                "Mediation: Max:",
                "MaxAppOpen: load fail placement name " + adUnit.name
        )

        adUnit.incRetryCount()
        adUnit.loadInProgress = false
        adUnit.loaded = false
        updateNameToAdUnitMap(adUnit.name, adUnit)

        // exponential backoff, capped at 2^6 seconds
        val delay = (2.0.pow(min(6, adUnit.retryCount)) * 1000).toLong()
        // The task tracks a "retry" event, then loads by unit name. If scheduling fails, the error
        // is only logged and the unit stays idle until some other load call.
        ExecutorUtil.scheduleTask({
            val adUnitIdAndWaterfall = adUnit.adUnitId + "@" + (waterfallName ?: "")
            AdmonMediation.getInstance().mediation.trackAdWithAdUnit(
                    adUnit,
                    "retry",
                    "" + adUnit.retryCount,
                    "",
                    adUnitIdAndWaterfall
            )
            load(adUnit.name)
        }, delay) { e: Exception ->
            Logger.e(
                    "Mediation: Max:",
                    "Could not schedule retrying load",
                    e
            )
        }
    }

    /**
     * Sets the app-wide app-open view flag, which onAdHiddenLogic clears, and marks the screen
     * after app pause as "appOpen".
     */
    fun onAdDisplayedLogic(ad: MaxAdInfo) {
        Logger.d(
                "Mediation: Max:",
                "MaxAppOpen: App Open view " + ad.placement
        )
        AdmonMediation.getInstance().applicationData.appOpenView = true
        val mediationController = AdmonMediation.getInstance().mediation.mediationController!!
        mediationController.onAdDisplayed(MediationUtil.createAdmonAd(ad, "APP_OPEN"))
        _maxController.maxFeatureControllerInstance.surfacingAppOpen.handleAppOpenAdShown()

        AdmonMediation.getInstance().mediation.mediationData.screenAfterAppPause = "appOpen"
    }

    /**
     * Clears revenue, network and loaded so that isAvailable is false for the ad just shown, and
     * counts the view. The next request comes from the hidden or display-failed callback.
     */
    fun onAdDisplayedProperties(ad: MaxAdInfo) {
        Logger.d(
                "Mediation: Max:",
                "MaxAppOpen: AppOpen view property " + ad.placement
        )
        val adUnit =
                getAdUnitForAdUnitId(ad.adUnitId) as AppOpenAdUnit? ?: run {
            Logger.e(
                    "Mediation: Max:",
                    "MaxAppOpen: adUnit not present for AppOpen in onAdDisplayed"
            )
            return
        }

        adUnit.revenue = 0.0
        adUnit.loadedNetwork = ""
        adUnit.incViewCount()
        adUnit.loaded = false
        adUnit.setViewTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    /**
     * Only forwards the failure and error text to the mediation controller; unit state and reload
     * are handled in onAdDisplayFailedProperties.
     */
    fun onAdDisplayFailedLogic(ad: MaxAdInfo, error: String) {
        Logger.d(
                "Mediation: Max:",
                "MaxAppOpen: App Open view failed " + ad.placement
        )
        val mediationController: MediationController =
                AdmonMediation.getInstance().mediation.mediationController!!
        mediationController.onAdDisplayFailed(MediationUtil.createAdmonAd(ad, "APP_OPEN"), error)
    }

    /**
     * The playing flag is cleared before the unit lookup, so it resets even if the unit is
     * missing.
     */
    fun onAdDisplayFailedProperties(ad: MaxAdInfo) {
        Logger.d(
                "Mediation: Max:",
                "MaxAppOpen: App Open view failed property " + ad.placement
        )

        isPlacementPlaying = false
        val adUnit =
                getAdUnitForAdUnitId(ad.adUnitId) as AppOpenAdUnit? ?: run {
                    Logger.e(
                            "Mediation: Max:",
                            "MaxAppOpen: adUnit not present for app open in onAdDisplayedFailed"
                    )
                    return
                }

        adUnit.revenue = 0.0
        adUnit.loadedNetwork = ""
        adUnit.loaded = false
        updateNameToAdUnitMap(adUnit.name, adUnit)

        // Prefers the ad's own placement name when valid, else the unit name; load returns false
        // if that name has no registered unit.
        val placementNameToLoad = if (MediationUtil.isValidString(ad.placement)) ad.placement else adUnit.name
        load(placementNameToLoad)
    }

    /**
     * Clicks are only forwarded to the mediation controller; onAdClickedProperties changes no
     * state.
     */
    fun onAdClickedLogic(ad: MaxAdInfo) {
        Logger.d(
                "Mediation: Max:",
                "MaxAppOpen: App Open clicked " + ad.placement
        )
        val mediationController: MediationController =
                AdmonMediation.getInstance().mediation.mediationController!!
        mediationController.onAdClicked(MediationUtil.createAdmonAd(ad, "APP_OPEN"))
    }

    fun onAdClickedProperties(ad: MaxAdInfo) {
        Logger.d(
                "Mediation: Max:",
                "MaxAppOpen: App Open clicked clicked property " + ad.placement
        )
    }

    /**
     * Clears the app-open view flag set in onAdDisplayedLogic before notifying the mediation
     * controller.
     */
    fun onAdHiddenLogic(ad: MaxAdInfo) {
        Logger.d(
                "Mediation: Max:",
                "MaxAppOpen: App Open hidden " + ad.placement
        )
        AdmonMediation.getInstance().applicationData.appOpenView = false
        val mediationController: MediationController =
                AdmonMediation.getInstance().mediation.mediationController!!
        mediationController.onAdHidden(MediationUtil.createAdmonAd(ad, "APP_OPEN"))
    }

    /**
     * Clears the playing flag first, then requests the next ad. loaded was already cleared in
     * onAdDisplayedProperties, so load sends a new request unless one is already in flight.
     */
    fun onAdHiddenProperties(ad: MaxAdInfo) {
        Logger.d(
                "Mediation: Max:",
                "MaxAppOpen: App Open hidden property " + ad.placement
        )
        isPlacementPlaying = false
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as AppOpenAdUnit? ?: run {
            Logger.e(
                    "Mediation: Max:",
                    "MaxAppOpen: adUnit not present for app open in onAdHiddenProperties"
            )
            return
        }
        load(adUnit.name)
    }
}
