/*
 * Manages the two interstitial placements, INTERSTITIAL and RV_BACKFILL, on top of the Max
 * platform object reached through maxController. The unit state is kept in the platform's
 * name-to-unit and id-to-name maps, and each change to a unit is written back through
 * updateNameToAdUnitMap. updateAdUnit supplies ad unit ids, and initialize then builds any missing
 * units, creates their ad objects and starts loading. isAvailable and show refuse until initialize
 * has finished. Platform callbacks come in pairs: the Logic half forwards events to the mediation
 * controller, while the Properties half updates the unit and starts the next load after a failure
 * or close.
 */
package `in`.mellavo.admon.mediation.max.model.interstitial.singleInterstitial

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.MediationHealth
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.mediation.max.model.interstitial.InterstitialAdUnit
import `in`.mellavo.admon.model.AdModelInterface
import `in`.mellavo.admon.model.AdUnit
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

/**
 * Only the initialized and playing flags live in this class. Every read of a unit goes through the
 * platform maps via getAdUnitForName or getAdUnitForAdUnitId.
 */
class MaxInterstitials
/**
 * <p>Interstitials facade to help manage interstitial ad units
</p> * <p></p>
 * @param maxController
 */(private val maxController: MaxController) : AdModelInterface {
    // Set only as the last step of initialize. Until then isAvailable and show return false, even
    // if a unit has already loaded.
    private var isInitialized = false

    // Turned on just before the platform show call. It is turned off when show returns false, on
    // display failure and on hide, but not when the ad is displayed.
    var isPlacementPlaying: Boolean = false
        private set
    // These are the only two placement names that createInterstitialAdUnit accepts.
    // resetInterpretedAdType walks this same list in the same order.
    private var placementNames: List<String>

    init {
        placementNames = listOf("INTERSTITIAL", "RV_BACKFILL")
    }

    /**
     * initialize interstitial's
     */
    override fun initialize() {
        // The integration check runs before the enabled check, so the integration state is
        // reported even when interstitials are switched off.
        MediationHealth.checkIntegration(
            "INTERSTITIAL",
            AdmonMediation.instance.admonConfig.mediationInterstitialEnabled()
        )
        // When disabled, initialize returns before setting isInitialized, so isAvailable and show
        // keep answering false.
        if (!AdmonMediation.instance.admonConfig.mediationInterstitialEnabled()) {
            return
        }

        Logger.d("Mediation: Max:", "MaxInterstitials: initialize")

        for (placementName in placementNames) {
            // With reducedRewardedVideo on, RV_BACKFILL is neither created nor loaded here, and
            // isAvailable and show also reject it.
            if (AdmonMediation.instance.featureController.reducedRewardedVideo.isFeatureEnabled())
                if ("RV_BACKFILL" == placementName) {
                    continue
                }

            var adUnit: InterstitialAdUnit?
            var adObjectAdUnit = getAdUnitForName(placementName)
            if (adObjectAdUnit == null) {
                Logger.w(
                    "Mediation: Max:",
                    "MaxInterstitials: adUnit not created till initialize"
                )
                // No id is known at this point, so null is passed. The id check in
                // createInterstitialAdUnit decides whether a unit comes back.
                adUnit = createInterstitialAdUnit(placementName, null)
                if (adUnit == null) {
                    Logger.w(
                        "Mediation: Max:",
                        "MaxInterstitial: Interstitial initialization skipped $placementName"
                    )

                    // A fail event is tracked for each skipped placement. The success event after
                    // the loop is still sent.
                    AdmonMediation.instance.mediation.trackAd(
                        "interstitial",
                        "interstitial_init", "", "fail", "", ""
                    )
                    // Only this placement is skipped: limited ad types may leave the backfill with
                    // no unit while the interstitial keeps one.
                    continue
                }
                // Both maps are written so that platform callbacks, which carry only the ad unit
                // id, can be traced back to the placement name.
                updateNameToAdUnitMap(adUnit.name, adUnit)
                updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
            } else {
                adUnit = adObjectAdUnit;
            }

            // The platform ad object is created before the first load request for the unit.
            createInterstitialAdObj(adUnit)
            // load returns early when the unit is already loaded or loading, so running initialize
            // again does not send a duplicate request.
            load(placementName)
        }

        // Success is tracked whenever the method gets this far, even if every placement was
        // skipped.
        AdmonMediation.instance.mediation.trackAd(
            "interstitial",
            "interstitial_init", "", "success", "", ""
        )
        MediationHealth.checkInitialization("INTERSTITIAL")
        this.isInitialized = true
    }

    /**
     * based on placement name ad units created
     *
     * @param placementName
     * @param adUnitIds
     */
    override fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        if (!AdmonMediation.instance.admonConfig.mediationInterstitialEnabled()) {
            return
        }

        // Only the first id is used and the rest are ignored. An empty list gives an empty
        // identifier, which is still reported to the health check.
        val adUnitIdentifier: String =
            if (!adUnitIds.isEmpty())
                adUnitIds[0]
            else
                ""
        MediationHealth.checkAdUnitsComputed(placementName, adUnitIdentifier)
        Logger.d(
            "Mediation: Max:",
            "MaxInterstitials: updateAdUnit $adUnitIdentifier"
        )
        // createInterstitialAdUnit returns null for unknown placement names and for identifiers
        // that fail MediationUtil.isValidString.
        val adUnit = createInterstitialAdUnit(placementName, adUnitIdentifier)
        if (adUnit == null) {
            Logger.w(
                "Mediation: Max:",
                "MaxInterstitial: Interstitial could not assign ad unit Id"
            )
            return
        }
        // A newly built unit object is passed in, not the one already stored under this name.
        updateNameToAdUnitMap(adUnit.name, adUnit)
        updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
    }

    /**
     * creating interstitial ad unit using placement name
     *
     * @param name
     * @param adUnitIdentifier
     * @return  InterstitialAdUnit
     */
    private fun createInterstitialAdUnit(
        name: String,
        adUnitIdentifier: String?
    ): InterstitialAdUnit? {
        Logger.d(
            "Mediation: Max:",
            "MaxInterstitials: createInterstitialAdUnit: name - $name adUnitId - $adUnitIdentifier"
        )
        // Any name other than the two known placements yields null.
        if (MediationUtil.isValidString(name) && ("INTERSTITIAL" == name || "RV_BACKFILL" == name)) {
            // origAdType is 1 for both placements. As a worked case, RV_BACKFILL gives origAdType
            // 1, interpretedAdType 3 and the type string "w2e", while INTERSTITIAL gives 1, 1 and
            // "interstitial".
            val origAdType = 1
            val interpretedAdType =
                if ("INTERSTITIAL" == name) 1 else 3;
            val strOrigAdType =
                if ("INTERSTITIAL" == name) "interstitial" else "w2e";
            // The id is checked only after the name has been accepted.
            if (!MediationUtil.isValidString(adUnitIdentifier)) {
                return null
            }
            return InterstitialAdUnit(
                name, origAdType, interpretedAdType, adUnitIdentifier!!,
                strOrigAdType
            )
        }
        return null
    }

    /**
     * creating interstitial ad objects using interstitial ad unit
     *
     * @param adUnit
     */
    private fun createInterstitialAdObj(adUnit: InterstitialAdUnit?) {
        Logger.d(
            "Mediation: Max:",
            "MaxInterstitials: createInterstitialAdObj: adUnit - $adUnit"
        )
        // A null unit is only logged, and no ad object is created.
        if (adUnit == null) {
            return
        }
        maxController.getMaxPlatform().interstitialCreateAdObj(adUnit)
    }

    /**
     * interstitial load function
     *
     * @param placementName
     * @return boolean
     */
    override fun load(placementName: String): Boolean {

        Logger.d(
            "Mediation: Max:",
            "MaxInterstitials: load: placement - $placementName"
        )

        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitial: adUnit not present for interstitial in load $placementName"
            )
            return false
        }

        // Both of these early exits return true, so callers treat a pending or finished load the
        // same as a newly started one.
        if (adUnit.loadInProgress) {
            Logger.d(
                "Mediation: Max:",
                "MaxInterstitials: Interstitial load already in progress"
            )
            return true
        }
        if (adUnit.loaded) {
            Logger.d(
                "Mediation: Max:",
                "MaxInterstitials: Interstitial loaded already"
            )
            return true
        }

        Logger.d(
            "Mediation: Max:",
            "MaxInterstitials: Calling to load interstitial"
        )
        // The request count, the in-progress flag and the timestamp are written back to the map
        // before interstitialLoad is called.
        adUnit.incRequestCount()
        adUnit.loadInProgress = true
        adUnit.setRequestTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)

        // The UID token is pushed to the networks before every request.
        AdmonMediation.instance.featureController.uidIntegration.setUidTokenToNetworks()
        // The second argument is the Amazon eligibility flag taken from maxController.
        val loaded: Boolean = maxController.getMaxPlatform().interstitialLoad(
            adUnit,
            maxController.getMaxAmazon().isInterstitialEligible
        )
        // If the platform refuses, the in-progress flag is cleared so a later load can try again.
        // The request count stays incremented, and no request event is tracked.
        if (!loaded) {
            adUnit.loadInProgress = false
            updateNameToAdUnitMap(adUnit.name, adUnit)
            return false
        }

        val subHint =
            (if (adUnit.retryCount > 1) "retry" else "fresh") + "@" + adUnit.cpmCeil + "@" + adUnit.cpmFloor
        val report =
            adUnit.adUnitId + "@@@" + adUnit.requestCount
        AdmonMediation.instance.mediation.trackAdWithAdUnit(
            adUnit,
            "request", adUnit.adTimeSinceView.toString(), subHint, report
        )
        return true
    }

    /**
     * interstitial reload function
     *
     * @param placementName
     */
    override fun reload(placementName: String) {
    }

    /**
     * interstitials are present or not
     *
     * @param placementName
     * @return boolean
     */
    override fun isAvailable(placementName: String): Boolean {
        Logger.d(
            "Mediation: Max:",
            "MaxInterstitials: isAvailable: placement - $placementName"
        )

        // Before initialize has finished, nothing is available.
        if (!this.isInitialized) return false

        // RV_BACKFILL is rejected here under reduced rewarded video, before the map is consulted.
        if (AdmonMediation.instance.featureController.reducedRewardedVideo.isFeatureEnabled()) {
            if ("RV_BACKFILL" == placementName) {
                return false
            }
        }

        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitial: adUnit not present for interstitial in isAvailable"
            )
            return false
        }

        // Both the local loaded flag, set in onAdLoaded, and the platform's own readiness check
        // must agree.
        return if (adUnit.loaded) maxController.getMaxPlatform().interstitialIsReady(adUnit) else false

    }

    /**
     * interstitials show function
     *
     * @param placementName
     * @return boolean
     */
    override fun show(placementName: String): Boolean {

        Logger.d(
            "Mediation: Max:",
            "MaxInterstitials: show: placement - $placementName"
        )

        // These guards repeat those in isAvailable, which is called again below, so a rejected
        // placement returns false before any view_error is tracked.
        if (!this.isInitialized) return false

        if (AdmonMediation.instance.featureController.reducedRewardedVideo.isFeatureEnabled()) {
            if ("RV_BACKFILL" == placementName) {
                return false
            }
        }

        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitial: adUnit not present for interstitial in show"
            )
            return false
        }

        if (isAvailable(placementName)) {
            // The flag is set before the platform call, so it is already true while
            // interstitialShow runs.
            isPlacementPlaying = true
            val show: Boolean = maxController.getMaxPlatform().interstitialShow(adUnit)
            if (show) {
                // For example, with requestCount 3 and gameViewRequestCount 2 the report reads
                // "id@@@3@2".
                val report =
                    adUnit.adUnitId + "@@@" + adUnit.requestCount + "@" + adUnit.gameViewRequestCount
                AdmonMediation.instance.mediation.trackAdWithAdUnit(
                    adUnit,
                    "view_request",
                    "",
                    "",
                    report
                )
            } else {
                // On a platform refusal the flag is cleared and request_fail is tracked. The
                // unit's loaded flag is left as it was.
                isPlacementPlaying = false
                AdmonMediation.instance.mediation.trackAdWithAdUnit(
                    adUnit,
                    "request_fail",
                    "",
                    "",
                    ""
                )
            }
            return show
        } else {
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitial: ad is not ready to show $placementName"
            )
            // The subHint carries the online state as the text "true" or "false".
            val subHint = "" + DeviceUtil.isOnline()
            AdmonMediation.instance.mediation.trackAdWithAdUnit(
                adUnit,
                "view_error", "", subHint, adUnit.adUnitId
            )
        }
        return false
    }

    /**
     * interstitials hide function
     *
     * @return boolean
     */
    override fun hide(): Boolean {
        return false
    }

    /**
     * set interstitial ad type
     *
     * @param placementName
     * @param interpretedAdType
     */
    fun setInterpretedAdType(placementName: String, interpretedAdType: Int) {
        // An unknown placement is ignored. The new type stays until resetInterpretedAdType or a
        // display failure or hide callback resets it.
        val adUnit = getAdUnitForName(placementName)

        if (adUnit == null) {
            return
        }
        adUnit.interpretedAdType = interpretedAdType

        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    /**
     * reset the interstitial ad type
     */
    fun resetInterpretedAdType() {
        // Restores the defaults: 1 for INTERSTITIAL and 3 for RV_BACKFILL, matching the values set
        // in createInterstitialAdUnit.
        for (placementName in placementNames) {
            val adUnit = getAdUnitForName(placementName)
            if (adUnit == null) {
                return
            }

            if (placementName == "INTERSTITIAL") {
                adUnit.interpretedAdType = 1
            } else if (placementName == "RV_BACKFILL") {
                adUnit.interpretedAdType = 3
            }

            updateNameToAdUnitMap(adUnit.name, adUnit)
        }
    }

    /**
     * get Map of Adunits
     */
    val nameToAdUnitMap: HashMap<String, InterstitialAdUnit>?
        get() = maxController.getMaxPlatform().getInterstitialNameToAdUnitMap()

    /**
     * get Adunit for Adunit Id
     *
     * return adObjectAdUnit
     */
    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        // This returns the base AdUnit type, so the callbacks cast the result to
        // InterstitialAdUnit.
        return maxController.getMaxPlatform().getInterstitialAdUnitForAdUnitId(adUnitId)
    }

    /**
     * get Adunit for placement Name
     *
     * return adObjectAdUnit
     */
    fun getAdUnitForName(name: String): InterstitialAdUnit? {
        return maxController.getMaxPlatform().getInterstitialAdUnitForName(name)
    }

    /**
     * get name for Adunit Id
     *
     * return String
     */
    fun getNameForAdUnitId(adUnitId: String): String? {
        return maxController.getMaxPlatform().getInterstitialNameForAdUnitId(adUnitId)
    }

    /**
     * set Adunit Id to placement Name Map
     *
     * return void
     */
    private fun updateAdUnitIdToNameMap(adUnitId: String?, name: String) {
        // A null id is skipped and nothing is written.
        adUnitId?.let { maxController.getMaxPlatform().updateInterstitialAdUnitIdToNameMap(it, name) }
    }

    /**
     * set placement Name to Adunit Map
     *
     * return void
     */
    fun updateNameToAdUnitMap(name: String, adUnit: InterstitialAdUnit?) {
        // A null unit is skipped and nothing is written.
        adUnit?.let { maxController.getMaxPlatform().updateInterstitialNameToAdUnitMap(name, it) }
    }

    /**
     * max ad callbacks
     */
    fun onAdLoaded(ad: MaxAdInfo) {
        Logger.d(
            "Mediation: Max:",
            "MaxInterstitials: Interstitial loaded " + ad.adUnitId
        )

        // The nullable cast lets a missing unit through as null, but it throws ClassCastException
        // if the stored unit is not an InterstitialAdUnit.
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as InterstitialAdUnit?
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitial: adUnit not present for interstitial in onAdLoaded"
            )
            return
        }

        Logger.d(
            "Mediation: Max:",
            "MaxInterstitials: loaded placement name " + adUnit.name
        )

        // The in-progress flag and the retry count are reset on every load callback. Loaded,
        // revenue and network are recorded only when the platform also reports the ad as ready.
        adUnit.loadInProgress = false
        adUnit.resetRetryCount()

        if (maxController.getMaxPlatform().interstitialIsReady(adUnit)) {
            adUnit.revenue = ad.revenue
            adUnit.loadedNetwork = ad.networkName
            adUnit.loaded = true
            adUnit.setLoadTimeStamp()
        }

        updateNameToAdUnitMap(adUnit.name, adUnit)

        // The mediation controller is told about the load even when the platform's ready check
        // failed above.
        val admonAd = MediationUtil.createAdmonAd(ad, "INTERSTITIAL")
        AdmonMediation.instance.mediation.mediationController!!.onAdLoaded(admonAd)
    }

    fun onAdLoadFailed(adUnitId: String, error: String, waterfallName: String?) {

        Logger.d("Mediation: Max:", "MaxInterstitials: Interstitial load failed $adUnitId")

        val adUnit = getAdUnitForAdUnitId(adUnitId) as InterstitialAdUnit?

        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitial: adUnit not present for interstitial in onAdLoadFailed"
            )
            return
        }

        Logger.d(
            "Mediation: Max:",
            "MaxInterstitials: load fail placement name " + adUnit.name
        )

        // The retry count is raised before the delay is computed from it.
        adUnit.incRetryCount()
        adUnit.loadInProgress = false
        adUnit.loaded = false

        updateNameToAdUnitMap(adUnit.name, adUnit)

        // exponential backoff, capped at 2^6 seconds
        val delayMillis = (1000 * Math.pow(
            2.0,
            Math.min(6, adUnit.retryCount).toDouble()
        )).toLong();

        ExecutorUtil.scheduleTask(
            {
                // This runs when the timer fires, so it reads the retryCount at that moment.
                val subHint =
                    adUnit.adUnitId + "@" + (if (waterfallName == null) "" else waterfallName)
                AdmonMediation.instance.mediation.trackAdWithAdUnit(
                    adUnit,
                    "retry", "" + adUnit.retryCount, "", subHint
                )
                // By the time this runs, load may return early if another request has already
                // started or finished.
                load(adUnit.name)
            },
            delayMillis,
            { throwable: Exception ->
                Logger.e(
                    "Mediation: Max:",
                    "Could not schedule retrying load", throwable
                )
            })
    }

    // Updates the app-wide state and notifies the controller. The matching unit updates are made
    // in onAdDisplayedProperties.
    fun onAdDisplayedLogic(ad: MaxAdInfo) {
        Logger.d(
            "Mediation: Max:",
            "MaxInterstitials: Interstitial view " + ad.placement
        )

        // These record that an interstitial was viewed and when it was shown.
        AdmonMediation.instance.applicationData.interstitialView = true
        AdmonMediation.instance.applicationData.setLastInterstitialShowTime()

        val mediationAd = MediationUtil.createAdmonAd(ad, "INTERSTITIAL")
        AdmonMediation.instance.mediation.mediationController!!.onAdDisplayed(mediationAd)
        // Marks the interstitial as the screen shown after the app pause.
        AdmonMediation.instance.mediation.mediationData
            .screenAfterAppPause = "IT"
    }

    fun onAdDisplayedProperties(ad: MaxAdInfo) {
        Logger.d(
            "Mediation: Max:",
            "MaxInterstitials: Interstitial view property " + ad.placement
        )

        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as InterstitialAdUnit?
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitial: adUnit not present for interstitial in onAdDisplayed"
            )
            return
        }

        // Once displayed, the ad is spent. Clearing loaded makes isAvailable false until the next
        // onAdLoaded, and the next load is started by the hide callback.
        adUnit.revenue = 0.0
        adUnit.loadedNetwork = ""
        adUnit.incViewCount()
        adUnit.loaded = false
        adUnit.setViewTimeStamp()

        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    // Only forwards the failure and its error text. The unit is reset in
    // onAdDisplayFailedProperties.
    fun onAdDisplayFailedLogic(ad: MaxAdInfo, error: String) {
        Logger.d(
            "Mediation: Max:",
            "MaxInterstitials: Interstitial view failed " + ad.placement
        )

        val admonAd = MediationUtil.createAdmonAd(ad, "INTERSTITIAL")
        AdmonMediation.instance.mediation.mediationController!!.onAdDisplayFailed(
            admonAd,
            error
        )
    }

    fun onAdDisplayFailedProperties(ad: MaxAdInfo) {
        Logger.d(
            "Mediation: Max:",
            "MaxInterstitials: Interstitial view failed property " + ad.placement
        )

        // Cleared before the lookup, so the flag is reset even when no unit is found.
        isPlacementPlaying = false

        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as InterstitialAdUnit?
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitial: adUnit not present for interstitial in onAdDisplayedFailed"
            )
            return
        }

        adUnit.revenue = 0.0
        adUnit.loadedNetwork = ""
        adUnit.loaded = false

        // When the ad carries no usable placement, the unit's own name is used instead.
        var placement: String? = ad.placement
        if (!MediationUtil.isValidString(placement)) {
            placement = adUnit.name
        }

        // This sets the default type on this unit. resetInterpretedAdType then walks every
        // placement in the list.
        if (placement == "INTERSTITIAL") {
            adUnit.interpretedAdType = 1
        } else if (placement == "RV_BACKFILL") {
            adUnit.interpretedAdType = 3
        }

        updateNameToAdUnitMap(adUnit.name, adUnit)

        resetInterpretedAdType()

        // A failed display reloads the placement straight away, without the backoff used after
        // load failures.
        load(placement!!)
    }

    fun onAdClickedLogic(ad: MaxAdInfo) {
        Logger.d(
            "Mediation: Max:",
            "MaxInterstitials: Interstitial clicked " + ad.placement
        )

        // Only forwards the click to the controller. The unit holds no click state.
        val admonAd = MediationUtil.createAdmonAd(ad, "INTERSTITIAL")
        AdmonMediation.instance.mediation.mediationController!!.onAdClicked(admonAd)
    }

    fun onAdClickedProperties(ad: MaxAdInfo) {
        Logger.d(
            "Mediation: Max:",
            "MaxInterstitials: Interstitial clicked property " + ad.placement
        )
    }

    fun onAdHiddenLogic(ad: MaxAdInfo) {
        Logger.d(
            "Mediation: Max:",
            "MaxInterstitials: Interstitial hidden " + ad.placement
        )

        // Records the close time before the controller is notified.
        AdmonMediation.instance.applicationData.setLastInterstitialCloseTime()

        val admonAd = MediationUtil.createAdmonAd(ad, "INTERSTITIAL")
        AdmonMediation.instance.mediation.mediationController!!.onAdHidden(admonAd)
    }

    fun onAdHiddenProperties(ad: MaxAdInfo) {
        Logger.d(
            "Mediation: Max:",
            "MaxInterstitials: Interstitial hidden property " + ad.placement
        )
        // Cleared before the lookup, so the flag is reset even when no unit is found.
        isPlacementPlaying = false

        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as InterstitialAdUnit?
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitial: adUnit not present for interstitial in onAdHiddenProperties " + ad.placement
            )
            return
        }

        // Falls back to the unit name in the same way as onAdDisplayFailedProperties. loaded was
        // already cleared when the ad was displayed.
        var placement: String? = ad.placement
        if (!MediationUtil.isValidString(placement)) {
            placement = adUnit.name
        }

        if (placement == "INTERSTITIAL") {
            adUnit.interpretedAdType = 1
        } else if (placement == "RV_BACKFILL") {
            adUnit.interpretedAdType = 3
        }

        resetInterpretedAdType()

        // Closing an interstitial immediately requests the next ad for that placement.
        load(placement!!)
    }
}
