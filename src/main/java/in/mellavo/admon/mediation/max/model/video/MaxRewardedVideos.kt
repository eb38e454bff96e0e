/*
 * Runs the two rewarded-video placements served through the Max platform. It builds their ad units
 * from configured ids, loads them, checks readiness, shows them, and reloads them after a close or
 * a failure. The ad units live in name and ad-unit-id maps held by the object from
 * maxController.getMaxPlatform(). Most state changes made here are written back through
 * updateNameToAdUnitMap. Max callbacks come in Logic and Properties pairs: the Logic halves
 * forward events to the mediation controller and tracking, while the Properties halves reset unit
 * state and start the next load.
 */
package `in`.mellavo.admon.mediation.max.model.video

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.MediationHealth
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.model.AdModelInterface
import `in`.mellavo.admon.model.AdUnit
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlin.math.min
import kotlin.math.pow

class MaxRewardedVideos(private val maxController: MaxController) : AdModelInterface {

    /**
     * Set only at the very end of initialize, after every placement was processed; isAvailable and
     * show refuse all placements while it is false.
     */
    private var isInitialized = false
    /**
     * True from just before videoShow until the ad is hidden or fails to display, and reset at
     * once if videoShow returns false; callers can read it but only this class writes it.
     */
    var isPlacementPlaying = false
        private set
    /**
     * One flag for the whole instance, not one per placement: onUserRewardedLogic sets it and
     * onAdHiddenLogic reads it for the grant decision and then clears it.
     */
    private var videoSeenCompletely = false
    /**
     * Placements are initialized in this order; when reducedRewardedVideo is enabled, VIDEO_2 is
     * skipped by initialize and refused by isAvailable and show.
     */
    private val placementNames = listOf(
        "VIDEO_1",
        "VIDEO_2"
    )

    override fun initialize() {
        // Integration is reported to MediationHealth with the enabled flag before the early
        // return, so a disabled config is still checked.
        MediationHealth.checkIntegration(
            "REWARDED",
            AdmonMediation.getInstance().admonConfig.mediationRewardedVideoEnabled()
        )
        if (!AdmonMediation.getInstance().admonConfig.mediationRewardedVideoEnabled()) {
            return
        }
        Logger.d(TAG, "MaxRewardedVideos: initialize")

        // Each placement reuses the unit registered earlier by updateAdUnit, or else tries to
        // build one here with a null id; then its platform ad object is created and a first load
        // starts.
        for (placementName in placementNames) {
            if (AdmonMediation.getInstance().featureController.reducedRewardedVideo.isFeatureEnabled()) {
                if (placementName == "VIDEO_2") {
                    continue
                }
            }
            var adUnit = getAdUnitForName(placementName)
            if (adUnit == null) {
                Logger.w(TAG, "MaxRewardedVideos: adUnit not created till initialize")
                adUnit = createRewardedVideoAdUnit(placementName, null)
                if (adUnit == null) {
                    Logger.w(TAG, "MaxRewardedVideos: Rewarded video initialization skipped $placementName")

                    // A skipped placement tracks a fail event and the loop moves on, and the
                    // success event below is still tracked after the loop, so one run can report
                    // both.
                    AdmonMediation.getInstance().mediation.trackAd("w2e", "w2e_init", "", "fail", "", "")
                    continue
                }
                // Both maps are filled: load and show find the unit by name, while the Max
                // callbacks find it by ad-unit id.
                updateNameToAdUnitMap(adUnit.name, adUnit)
                updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
            }
            // The platform ad object has to exist before load calls videoLoad on it.
            createRewardedVideoAdObj(adUnit)
            load(adUnit.name)
        }
        AdmonMediation.getInstance().mediation.trackAd("w2e", "w2e_init", "", "success", "", "")

        MediationHealth.checkInitialization("REWARDED")
        isInitialized = true
    }

    override fun updateAdUnit(
        placementName: String,
        adUnitIds: List<String>,
    ) {
        if (!AdmonMediation.getInstance().admonConfig.mediationRewardedVideoEnabled()) {
            return
        }
        var adUnitId = ""
        // Ids are taken by position: for ["a", "b"], VIDEO_1 gets "a" and VIDEO_2 gets "b"; with
        // only ["a"], VIDEO_2 keeps the empty default, and so does any other placement name.
        if (placementName == "VIDEO_1" && adUnitIds.isNotEmpty()) {
            adUnitId = adUnitIds[0]
        } else if (placementName == "VIDEO_2" && adUnitIds.size >= 2) {
            adUnitId = adUnitIds[1]
        }
        MediationHealth.checkAdUnitsComputed(placementName, adUnitId)

        Logger.d(TAG, "MaxRewardedVideos: updateAdUnit $adUnitId")

        // A successful build replaces the unit stored under this placement name and maps the new
        // id to it.
        val adUnit = createRewardedVideoAdUnit(placementName, adUnitId)
        if (adUnit == null) {
            Logger.w(TAG, "MaxRewardedVideos: Rewarded video could not assign ad unit Id")
            return
        }
        updateNameToAdUnitMap(adUnit.name, adUnit)
        updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
    }

    private fun createRewardedVideoAdUnit(
        name: String,
        adUnitId: String?,
    ): VideoAdUnit? {
        Logger.d(
            TAG, "MaxRewardedVideos: createRewardedVideoAdUnit: " +
                "name - $name adUnitId - $adUnitId"
        )

        // Both placements get the same request counts and the "w2e" ad type.
        val highRequestCount = 3
        val lowRequestCount = 3
        val adType = "w2e"

        // Only the two known placement names are accepted; any other name gives null.
        if (!MediationUtil.isValidString(name) ||
            (name != "VIDEO_1" &&
                name != "VIDEO_2")
        ) {
            return null
        }

        if (!MediationUtil.isValidString(adUnitId)) {
            return null
        }

        // The !! relies on the isValidString check just above having rejected the id when it was
        // not usable.
        return VideoAdUnit(name, highRequestCount, lowRequestCount, adUnitId!!, adType)
    }

    /**
     * Tolerates a null unit by doing nothing, and otherwise leaves creation of the ad object to
     * the platform.
     */
    private fun createRewardedVideoAdObj(adUnit: VideoAdUnit?) {
        Logger.d(TAG, "MaxRewardedVideos: createRewardedVideoAdObj: adUnit - $adUnit")

        if (adUnit == null) {
            return
        }
        maxController.getMaxPlatform().videoCreateAdObj(adUnit)
    }

    /**
     * Returns true when a load was started, is already running, or the ad is already loaded;
     * returns false when no unit is registered or the platform refuses videoLoad.
     */
    override fun load(placementName: String): Boolean {
        Logger.d(TAG, "MaxRewardedVideos: load: placement - $placementName")

        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e(TAG, "MaxRewardedVideos: adUnit not present for rewarded video in load $placementName")
            return false
        }
        if (adUnit.loadInProgress) {
            Logger.d(TAG, "MaxRewardedVideos: Rewarded Video load already in progress")
            return true
        }
        if (adUnit.loaded) {
            Logger.d(TAG, "MaxRewardedVideos: Rewarded Video loaded already")
            return true
        }

        Logger.d(TAG, "MaxRewardedVideos: Calling to load rewarded video")

        // The counters and flags are set and stored before videoLoad; on refusal only
        // loadInProgress is rolled back, so requestCount keeps the increment.
        adUnit.incRequestCount()
        adUnit.loadInProgress = true
        adUnit.setRequestTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)

        // UID tokens are pushed to the networks before each load request.
        AdmonMediation.getInstance().featureController.uidIntegration.setUidTokenToNetworks()

        if (!maxController.getMaxPlatform()
                .videoLoad(adUnit, maxController.getMaxAmazon().isRewardedVideoEligible)
        ) {
            adUnit.loadInProgress = false
            updateNameToAdUnitMap(adUnit.name, adUnit)
            return false
        }

        // A retryCount of 0 or 1 gives "fresh@<cpmCeil>@<cpmFloor>" and 2 or more gives
        // "retry@..."; the extras join the id and request count with "@@@".
        val adWaterfallName = (if (adUnit.retryCount > 1) "retry" else "fresh") + "@" + adUnit.cpmCeil + "@" + adUnit.cpmFloor
        val extraParams = adUnit.adUnitId + "@@@" + adUnit.requestCount
        AdmonMediation.getInstance().mediation.trackAdWithAdUnit(
            adUnit,
            "request",
            adUnit.adTimeSinceView.toString() + "",
            adWaterfallName,
            extraParams
        )
        return true
    }

    /**
     * Needs both the loaded flag, which onAdLoaded sets, and videoIsReady from the platform; a
     * missing unit or an uninitialized class gives false.
     */
    override fun isAvailable(placementName: String): Boolean {
        Logger.d(TAG, "MaxRewardedVideos: isAvailable: placement - $placementName")
        if (!isInitialized) {
            return false
        }

        if (AdmonMediation.getInstance().featureController.reducedRewardedVideo.isFeatureEnabled() &&
            placementName == "VIDEO_2"
        ) {
            return false
        }

        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e(TAG, "MaxRewardedVideos: adUnit not present for rewarded video in isAvailable")
            return false
        }

        return adUnit.loaded &&
            maxController.getMaxPlatform().videoIsReady(adUnit)
    }

    /**
     * Returns true only when videoShow accepts the ad; a missing or unready unit gives false
     * without any tracking.
     */
    override fun show(placementName: String): Boolean {
        Logger.d(TAG, "MaxRewardedVideos: show: placement - $placementName")
        if (!isInitialized) {
            return false
        }

        if (AdmonMediation.getInstance().featureController.reducedRewardedVideo.isFeatureEnabled() &&
            placementName == "VIDEO_2"
        ) {
            return false
        }

        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e(TAG, "MaxRewardedVideos: adUnit not present for rewarded video in load $placementName")
            return false
        }
        // isAvailable repeats the initialization and placement checks and adds the readiness check
        // before anything is shown.
        if (isAvailable(placementName)) {
            // Set before videoShow so the flag is already true while the call runs.
            isPlacementPlaying = true
            if (maxController.getMaxPlatform().videoShow(adUnit)) {
                // The extras join id, request count and gameViewRequestCount, for example
                // "id@@@4@2".
                val extraParams = (adUnit.adUnitId + "@@@" +
                    adUnit.requestCount + "@" + adUnit.gameViewRequestCount)
                AdmonMediation.getInstance().mediation
                    .trackAdWithAdUnit(adUnit, "view_request", "", "", extraParams)
                return true
            } else {
                isPlacementPlaying = false
                AdmonMediation.getInstance().mediation.trackAdWithAdUnit(adUnit, "request_fail", "", "", "")
                return false
            }
        } else {
            Logger.e(TAG, "MaxRewardedVideos: ad is not ready to show $placementName")
            return false
        }
    }

    override fun hide(): Boolean {
        // we do not hide videos..we would just wait for user to close the ad
        return false
    }

    /**
     * Does nothing while a load is in flight, so a running request is not destroyed.
     */
    override fun reload(placementName: String) {
        Logger.d(TAG, "MaxRewardedVideos: reload - $placementName")
        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e(TAG, "MaxRewardedVideos: adUnit not present for rewarded video in reload")
            return
        }
        if (adUnit.loadInProgress) {
            return
        }
        // The order matters: the platform object is destroyed, loaded is cleared, and the object
        // is recreated before load, which would return early while loaded was still true.
        maxController.getMaxPlatform().videoDestroy(adUnit)
        adUnit.revenue = 0.0
        adUnit.loaded = false
        updateNameToAdUnitMap(adUnit.name, adUnit)
        createRewardedVideoAdObj(adUnit)

        load(placementName)
    }

    fun setInterpretedAdType(
        placementName: String,
        interpretedAdType: Int,
    ) {
        // An unknown placement is ignored without logging.
        val adUnit = getAdUnitForName(placementName) ?: return

        adUnit.interpretedAdType = interpretedAdType
        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    /**
     * Sets interpreted type 3 on every unit in the platform's name map; called after an ad is
     * hidden or fails to display.
     */
    fun resetInterpretedAdType() {
        for ((_, adUnit) in nameToAdUnitMap) {
            if (adUnit != null) {
                adUnit.interpretedAdType = 3
                updateNameToAdUnitMap(adUnit.name, adUnit)
            }
        }
    }

    /**
     * Read through the platform on each access; this class keeps no map of its own.
     */
    val nameToAdUnitMap: HashMap<String, VideoAdUnit>
        get() = maxController.getMaxPlatform().getVideoNameToAdUnitMap()

    /**
     * These lookups and updates delegate to the platform's video maps: by ad-unit id for callbacks
     * and by name for placement calls.
     */
    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return maxController.getMaxPlatform().getVideoAdUnitForAdUnitId(adUnitId)
    }

    private fun getAdUnitForName(name: String): VideoAdUnit? {
        return maxController.getMaxPlatform().getVideoAdUnitForName(name)
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        return maxController.getMaxPlatform().getVideoNameForAdUnitId(adUnitId)
    }

    private fun updateAdUnitIdToNameMap(
        adUnitId: String,
        name: String,
    ) {
        maxController.getMaxPlatform().updateVideoAdUnitIdToNameMap(adUnitId, name)
    }

    fun updateNameToAdUnitMap(
        name: String,
        adUnit: VideoAdUnit?,
    ) {
        // A null unit is ignored, so callers can pass lookup results straight through.
        adUnit?.let { maxController.getMaxPlatform().updateVideoNameToAdUnitMap(name, it) }
    }

    fun onAdLoaded(ad: MaxAdInfo) {
        Logger.d(TAG, "MaxRewardedVideos: Rewarded Video loaded " + ad.adUnitId)

        // The cast throws ClassCastException if the id resolves to an AdUnit that is not a
        // VideoAdUnit.
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as VideoAdUnit?
        if (adUnit == null) {
            Logger.e(TAG, "MaxRewardedVideos: adUnit not present for rewarded video in onAdLoaded")
            return
        }

        Logger.d(TAG, "MaxRewardedVideos: loaded placement name " + adUnit.name)

        // The in-progress flag and retry count are cleared even when the platform reports the ad
        // as not ready; loaded then stays false, yet the controller is still notified below.
        adUnit.loadInProgress = false
        adUnit.resetRetryCount()
        if (maxController.getMaxPlatform().videoIsReady(adUnit)) {
            adUnit.revenue = ad.revenue
            adUnit.loadedNetwork = ad.networkName
            adUnit.loaded = true
            adUnit.setLoadTimeStamp()
        }
        updateNameToAdUnitMap(adUnit.name, adUnit)

        // The !! requires a mediation controller to be set before any load callback arrives.
        AdmonMediation.getInstance().mediation.mediationController!!.onAdLoaded(
            MediationUtil.createAdmonAd(
                ad,
                "REWARDED"
            )
        )
    }

    fun onAdLoadFailed(
        adUnitId: String,
        error: String,
        waterfallName: String?,
    ) {
        Logger.d(TAG, "MaxRewardedVideos: Rewarded Video load failed $adUnitId")

        val adUnit = getAdUnitForAdUnitId(adUnitId) as VideoAdUnit?
        if (adUnit == null) {
            Logger.e(TAG, "MaxRewardedVideos: adUnit not present for rewarded video in onAdLoadFailed")
            return
        }

        Logger.d(TAG, "MaxRewardedVideos: load fail placement name " + adUnit.name)

        // The retry count rises before the delay is computed, so the first failure waits 2^1
        // seconds.
        adUnit.incRetryCount()
        adUnit.loadInProgress = false
        adUnit.loaded = false

        updateNameToAdUnitMap(adUnit.name, adUnit)
        // exponential backoff, capped at 2^6 seconds
        val retryDelay = (2.0.pow(min(6.0, adUnit.retryCount.toDouble())) * 1000).toLong()

        // For retryCount 1 the delay is 2000 ms, for 3 it is 8000 ms, and any count of 6 or more
        // gives 64000 ms; the task tracks a retry event and calls load, which returns early if the
        // unit has meanwhile loaded or started loading.
        ExecutorUtil.scheduleTask(
            {
                val extraParams = adUnit.adUnitId + "@" + waterfallName
                AdmonMediation.getInstance().mediation
                    .trackAdWithAdUnit(adUnit, "retry", adUnit.retryCount.toString() + "", "", extraParams)
                load(adUnit.name)
            },
            retryDelay
        ) { e: Exception -> Logger.e(TAG, "Could not schedule retrying load", e) }
    }

    fun onAdDisplayedLogic(ad: MaxAdInfo) {
        Logger.d(TAG, "MaxRewardedVideos: Rewarded Video view " + ad.adUnitId)
        // With rvCaching and its reload switch enabled, showing any placement other than VIDEO_1
        // reloads VIDEO_1; reload skips this if VIDEO_1 is still loading.
        if (AdmonMediation.getInstance().featureController.rvCaching.isFeatureEnabled) {
            if (AdmonMediation.getInstance().featureController.rvCaching.rvReloadSwitch &&
                ad.placement != "VIDEO_1"
            ) {
                // reload the first cached rewarded ad after use
                reload("VIDEO_1")
            }
        }
        // Records for the app that a rewarded video was viewed.
        AdmonMediation.getInstance().applicationData.rewardedVideoView = true
        AdmonMediation.getInstance().mediation.mediationController!!.onAdDisplayed(
            MediationUtil.createAdmonAd(
                ad,
                "REWARDED"
            )
        )

        // featureListeners may be null, in which case no grant data is sent.
        AdmonMediation.getInstance().featureListeners?.rvAfterRewardData(
            AdmonMediation.getInstance().featureController.getGrantApprovedData().toString()
        )
        // Marks rewarded video as the screen seen after the next app pause.
        AdmonMediation.getInstance().mediation.mediationData.screenAfterAppPause = "RV"
    }

    fun onAdDisplayedProperties(ad: MaxAdInfo) {
        Logger.d(TAG, "MaxRewardedVideos: Rewarded Video view property " + ad.adUnitId)

        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as VideoAdUnit?
        if (adUnit == null) {
            Logger.e(TAG, "MaxRewardedVideos: adUnit not present for rewarded video in onAdDisplayed")
            return
        }
        Logger.d(TAG, "MaxRewardedVideos: view placement name " + adUnit.name)

        // Revenue and loaded are cleared so isAvailable turns false; no new load starts here, the
        // next one comes from onAdHiddenProperties.
        adUnit.revenue = 0.0
        adUnit.loadedNetwork = ""
        adUnit.incViewCount()
        adUnit.loaded = false
        adUnit.setViewTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    fun onAdDisplayFailedLogic(
        ad: MaxAdInfo,
        error: String,
    ) {
        // Only forwards the failure and its error text; unit state is reset in
        // onAdDisplayFailedProperties.
        Logger.d(TAG, "MaxRewardedVideos: Rewarded Video view failed " + ad.placement)
        AdmonMediation.getInstance().mediation.mediationController!!.onAdDisplayFailed(
            MediationUtil.createAdmonAd(
                ad,
                "REWARDED"
            ),
            error
        )
    }

    fun onAdDisplayFailedProperties(ad: MaxAdInfo) {
        Logger.d(TAG, "MaxRewardedVideos: Rewarded Video view failed property " + ad.placement)

        // Cleared before the lookup, so an unknown ad-unit id still releases the playing flag.
        isPlacementPlaying = false
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as VideoAdUnit?
        if (adUnit == null) {
            Logger.e(TAG, "MaxRewardedVideos: adUnit not present for rewarded video in onAdDisplayedFailed")
            return
        }

        adUnit.revenue = 0.0
        adUnit.loadedNetwork = ""
        adUnit.loaded = false
        updateNameToAdUnitMap(adUnit.name, adUnit)

        resetInterpretedAdType()

        val placementName = ad.placement
        // Reloads the placement reported by Max when it is valid, and otherwise the unit's own
        // name.
        load(if (MediationUtil.isValidString(placementName)) placementName else adUnit.name)
    }

    fun onAdClickedLogic(ad: MaxAdInfo) {
        Logger.d(TAG, "MaxRewardedVideos: Rewarded Video clicked " + ad.placement)

        // The !! requires the mediation controller to be set, as in the other Logic callbacks.
        AdmonMediation.getInstance().mediation.mediationController!!.onAdClicked(
            MediationUtil.createAdmonAd(
                ad,
                "REWARDED"
            )
        )
    }

    fun onAdClickedProperties(ad: MaxAdInfo) {
        // Only logs; click handling is in onAdClickedLogic.
        Logger.d(TAG, "MaxRewardedVideos: Rewarded Video clicked property " + ad.placement)
    }

    fun onAdHiddenLogic(ad: MaxAdInfo) {
        Logger.d(TAG, "MaxRewardedVideos: Rewarded Video hidden " + ad.placement)

        // Looked up through maxController rather than this class's video map.
        val adUnit = maxController.getAdUnitForAdUnitId(ad.adUnitId)
        if (adUnit == null) {
            Logger.e(TAG, "MaxRewardedVideos: adUnit not present for rewarded video in onAdHidden")
            return
        }

        val timeDiff: Long = adUnit.adTimeSinceView
        var rewarded = false

        // Grant rule, where timeDiff is the seconds since the ad was viewed. A grant needs the reward callback plus at least 5 units, or more than 15 units
        // with or without the callback, or the callback when getMediationAdType() is 1. For
        // example, 10 units with no reward callback does not grant.
        if ((videoSeenCompletely && timeDiff >= 5) ||
            timeDiff > 15 ||
            (videoSeenCompletely && adUnit.mediationAdType == 1)
        ) {
            // For example, a reward callback with timeDiff 3 and mediationAdType 1 grants through
            // the third clause, and timeDiff 16 grants without any callback.
            val extraParams = adUnit.adUnitId + "@" +
                ad.placement + "@" + (ad.waterfallName ?: "") + "@" +
                adUnit.retryCount + "@" + adUnit.gameViewRequestCount
            AdmonMediation.getInstance().mediation.trackAdWithAdUnit(adUnit, "grant", "", ad.networkName, extraParams)

            rewarded = true
        }
        // Cleared on every close, so a reward callback of this ad does not count for the next one.
        videoSeenCompletely = false

        // video_completed is tracked on every close, granted or not; its extras carry
        // requestCount, while the grant extras carry retryCount.
        val extraParams = adUnit.adUnitId + "@" +
            ad.placement + "@" + (ad.waterfallName ?: "") + "@" +
            adUnit.requestCount + "@" + adUnit.gameViewRequestCount
        AdmonMediation.getInstance().mediation.trackAdWithAdUnit(adUnit, "video_completed", "", ad.networkName, extraParams)

        AdmonMediation.getInstance().applicationData.setLastRewardedVideoCloseTime()

        // The rewarded result computed above goes to the controller with the hidden event.
        AdmonMediation.getInstance().mediation.mediationController!!.onAdHidden(
            MediationUtil.createAdmonAd(
                ad,
                "REWARDED"
            ),
            rewarded
        )
    }

    fun onAdHiddenProperties(ad: MaxAdInfo) {
        Logger.d(TAG, "MaxRewardedVideos: Rewarded Video hidden property " + ad.placement)

        // Released before the lookup, as in onAdDisplayFailedProperties, so the flag clears even
        // for an unknown id.
        isPlacementPlaying = false
        resetInterpretedAdType()

        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as VideoAdUnit?
        if (adUnit == null) {
            Logger.e(TAG, "MaxRewardedVideos: adUnit not present for rewarded video in onAdHiddenProperties ${ad.placement}")
            return
        }
        val placementName = ad.placement
        // The next load follows each close, so a placement is refilled right after use.
        load(if (MediationUtil.isValidString(placementName)) placementName else adUnit.name)
    }

    fun onUserRewardedLogic(ad: MaxAdInfo) {
        Logger.d(TAG, "MaxRewardedVideos: Rewarded Video rewarded " + ad.placement)

        // If the unit is missing, the flag stays unset, and on close only the timeDiff > 15 rule
        // can grant.
        val adUnit = maxController.getAdUnitForAdUnitId(ad.adUnitId)
        if (adUnit == null) {
            Logger.e(TAG, "MaxController: adUnit not present  in onUserRewarded. AdUnitId - " + ad.adUnitId)
            return
        }
        Logger.d(TAG, "MaxController: Ad video rewarded - ${adUnit.name}")

        val extraParams = adUnit.adUnitId + "@" +
            ad.placement + "@" + (ad.waterfallName ?: "") + "@" +
            adUnit.retryCount + "@" + adUnit.gameViewRequestCount
        // This only tracks approval; the reward itself is decided later in onAdHiddenLogic.
        AdmonMediation.getInstance().mediation.trackAdWithAdUnit(adUnit, "grant_approved", "", ad.networkName, extraParams)

        videoSeenCompletely = true
    }

    fun onUserRewardedProperties(ad: MaxAdInfo) {
        // Only logs; the reward flag is set in onUserRewardedLogic.
        Logger.d(TAG, "MaxRewardedVideos: Rewarded Video rewarded property " + ad.placement)
    }

    companion object {
        private const val TAG = "Mediation: Max:"
    }
}
