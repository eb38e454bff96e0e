/*
 * Manages a set of AppLovin MAX interstitial ad units plus one "RV_BACKFILL" unit. `initialize`
 * sets up the first interstitial unit and the backfill unit. `initialiseAdUnit` then starts a
 * chain of delayed `scheduleInterstitialAdUnitInitializer` runs. Each run brings up one more unit
 * that has no ad object, until the session allowance is used up. Loading goes through
 * `checkAndLoad`, which may apply a dynamic CPM ceiling and floor from bucket data and sends
 * request tracking. The `on*` callbacks update unit state and retry failed loads with backoff.
 * Unit objects live in name and id maps held by the controller's platform object, so every change
 * is written back with `updateNameToAdUnitMap`. `initialize` must run before `load`, `isAvailable`
 * or `show` do anything.
 */
package `in`.mellavo.admon.mediation.max.model.interstitial.multipleInterstitial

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
import kotlin.math.min
import kotlin.math.pow

/**
 * Implements AdModelInterface on top of a MaxController. Every lookup and store of a unit goes
 * through the controller's platform object, so this class keeps only session counters and flags of
 * its own.
 */
class MaxMultipleInterstitials(maxController: MaxController): AdModelInterface {

    /**
     * Set once `initialize` reaches a usable unit. Until then `load`, `checkAndLoad`,
     * `isAvailable` and `show` all return false.
     */
    private var isInitialized: Boolean = false
    /**
     * Set when the scheduler finds no unit left to bring up, or when the allowance is spent.
     */
    private var isInitializationCompleted: Boolean = false
    /**
     * Counts scheduler attempts since the last unit was brought up successfully. It drives the
     * backoff delay and is reset to 0 after each success.
     */
    private var initRetryCount: Int = 0
    /**
     * The number of extra units the scheduler may still bring up. The first unit is set up
     * directly by `initialize`, so the limit is one less than maxInterstitialAdUnits; for example,
     * a maximum of 4 allows 3 more.
     */
    private var totalAdUnitsAllowedInSession = 1
    /**
     * True from a successful `show` call until the hidden or display-failed callback clears it.
     * Outside code can read it, but only this class writes it.
     */
    var isPlacementPlaying: Boolean = false
        private set
    private var _maxController: MaxController = maxController

    /**
     * Only the first interstitial unit and the backfill unit are handled here; further units come
     * later through the scheduler. A unit id delivered earlier by `updateAdUnit` is reused. If a
     * unit cannot be created, a failed init is tracked and the method returns at once, skipping
     * the remaining placements and the final success event.
     */
    override fun initialize() {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: initialize")
        // Applies only when multiple interstitials are enabled. Otherwise the default of 1 stays,
        // and the scheduler returns early anyway.
        if (_maxController.maxFeatureControllerInstance.itCachingV3.isMultipleInterstitialsEnabled) {
            totalAdUnitsAllowedInSession = _maxController.maxFeatureControllerInstance.itCachingV3.maxInterstitialAdUnits - 1
        }
        // The first name works out to "interstitial_0", the same name `updateAdUnit` gives to
        // index 0.
        val placementNamesToBeInitialized: List<String> = listOf(
            firstInterstitialName,
            "RV_BACKFILL"
        )
        for (placementName in placementNamesToBeInitialized) {
            // While reduced rewarded video is on, the backfill unit is never set up, and
            // `isAvailable` and `show` refuse it too.
            if (AdmonMediation.getInstance().featureController.reducedRewardedVideo.isFeatureEnabled()) {
                if (placementName == "RV_BACKFILL") {
                    continue
                }
            }
            // In phase 1 with strength 3 or more, or in any phase of 2 or above, every placement
            // is skipped. The loop then ends without setting `isInitialized`, so later loads and
            // shows keep returning false, while the success event below is still sent.
            if (AdmonMediation.getInstance().featureController.limitedAdTypesInit.isFeatureEnabled()) {
                val phase = AdmonMediation.getInstance().featureController.limitedAdTypesInit.currentPhase
                if (
                    (phase == 1 && AdmonMediation.getInstance().featureController.limitedAdTypesInit.phase1Strength >= 3)
                    || phase >= 2
                ) {
                    continue
                }
            }
            // A unit is normally already in the map here, because `updateAdUnit` registers units
            // when ad unit ids arrive.
            var adUnit: InterstitialAdUnit? = getAdUnitForName(placementName)
            if (adUnit == null) {
                Logger.w("Mediation: Max:", "MaxMultipleInterstitials: adUnit not created till initialize")
                // Passes a null id, so the unit can only be created if `createInterstitialAdUnit`
                // accepts a null id.
                adUnit = createInterstitialAdUnit(placementName, null)
                if (adUnit == null) {
                    Logger.w("Mediation: Max:", "MaxMultipleInterstitials: Interstitial initialization skipped")
                    AdmonMediation.getInstance().mediation.trackAd(
                        tag = "interstitial",
                        placement = "interstitial_init",
                        network = "",
                        status = "fail",
                        data = "",
                        adUnitIdAndKey = ""
                    )
                    return
                }
                // Both maps must be filled: callbacks look units up by ad unit id, while the
                // public methods use the name.
                updateNameToAdUnitMap(adUnit.name, adUnit)
                updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
            }
            // Set before `initialiseAdUnit` because the `checkAndLoad` call inside it returns
            // false while this flag is still false.
            isInitialized = true
            // With createAdObj true, this builds the platform ad object, starts the first load
            // and, for a non-backfill unit, schedules the extra-unit chain.
            initialiseAdUnit(adUnit.name, adUnit.adUnitId, true)

            // The backfill unit is not counted as a multiple-interstitial unit, so no ad_unit_init
            // event is sent for it.
            if (adUnit.name == "RV_BACKFILL") {
                continue
            }

            // Encoded as "maximum@initialised", for example "4@1" right after the first unit.
            val trackData1 = _maxController.maxFeatureControllerInstance.itCachingV3.maxInterstitialAdUnits.toString() + "@" + getNumberOfAdUnitsInitialised()
            // Uses the same "retries@delay@memory" layout as the scheduler's events; the delay is
            // always 0 for this direct setup.
            val trackData2 = initRetryCount.toString() +
                    "@0" +
                    "@" + DeviceUtil.getAvailableMemory().toString()
            val trackData3 = adUnit.adUnitId + "@" + adUnit.name

            AdmonMediation.getInstance().mediation.trackAd(
                tag = "multiple_interstitials",
                placement = "ad_unit_init",
                network = trackData1,
                status = "success",
                data = trackData2,
                adUnitIdAndKey = trackData3
            )
        }
        // Overall init success is reported once, after every placement has been handled or
        // skipped.
        AdmonMediation.getInstance().mediation.trackAd(
            tag = "interstitial",
            placement = "interstitial_init",
            network = "",
            status = "success",
            data = "",
            adUnitIdAndKey = ""
        )
        // Runs after the loop, so the health check sees the units that were just set up.
        MediationHealth.checkInitialization("INTERSTITIAL")
    }

    /**
     * Finds the named unit or creates it with the given id, then registers it in both maps. With
     * createAdObj false it stops after registering, which lets `updateAdUnit` record ids before
     * any ad object exists. With true it creates the ad object and loads; for non-backfill units
     * it also schedules the next scheduler run, and this is how units are chained one at a time.
     */
    private fun initialiseAdUnit(interstitialName: String, interstitialAdUnitId: String?, createAdObj: Boolean) {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: initialiseAdUnit: interstitialName - $interstitialName interstitialAdUnitId - $interstitialAdUnitId adObj - $createAdObj")
        var adUnit = getAdUnitForName(interstitialName)
        if (adUnit == null) {
            adUnit = createInterstitialAdUnit(interstitialName, interstitialAdUnitId)
            if (adUnit == null) {
                Logger.w("Mediation: Max:", "MaxMultipleInterstitials: Interstitial could not assign ad unit Id")
                return
            }
            updateNameToAdUnitMap(interstitialName, adUnit)
            // A null id leaves the id-to-name map unchanged, since `updateAdUnitIdToNameMap`
            // ignores null.
            updateAdUnitIdToNameMap(interstitialAdUnitId, interstitialName)
        }
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: init logic: initialiseAdUnit: adUnit - ${adUnit.jSONObject} createAdObj - $createAdObj")
        if (createAdObj) {
            createInterstitialAdObj(adUnit)
            // An id that isValidString rejects makes `checkAndLoad` fall back to the first
            // interstitial unit.
            checkAndLoad(interstitialAdUnitId)
            if (interstitialName == "RV_BACKFILL") {
                return
            }
            Logger.d("Mediation: Max:", "MaxMultipleInterstitials: init logic: scheduleInterstitialAdUnitInitializer")
            // getTimeToInitialize is in seconds and scheduleTask takes milliseconds; for example,
            // 30 becomes 30000.
            val timeToRetry = _maxController.maxFeatureControllerInstance.itCachingV3.getTimeToInitialize() * 1_000L
            // If scheduling fails, the error is only logged, so no further units are brought up.
            ExecutorUtil.scheduleTask({
                scheduleInterstitialAdUnitInitializer()
            }, timeToRetry) { error: Exception ->
                Logger.e("Mediation: Max:", "Could not schedule scheduling initialization", error)
            }
        }
    }

    /**
     * Each run picks one unit without an ad object and waits for the backoff delay. It then checks
     * free memory and either sets that unit up or tries again. A successful set-up calls
     * `initialiseAdUnit`, which schedules the next run. This keeps bringing up one unit at a time
     * until no unit lacks an ad object or the allowance reaches 0.
     */
    private fun scheduleInterstitialAdUnitInitializer() {
        if (!_maxController.maxFeatureControllerInstance.itCachingV3.isMultipleInterstitialsEnabled) {
            return
        }
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: scheduleInterstitialAdUnitInitializer")
        // Backoff of 10s doubling per retry, capped at 160s
        val delayMillis = if (initRetryCount == 0) 0L else (min(160.0, (10 * 2.0.pow((initRetryCount - 1).toDouble()))) * 1_000).toLong()
        // The unit is picked before the delay, and that same unit is set up when the task runs.
        val adUnitWithNullAdObj = getAdUnitWithNullAdObj()
        // Encoded as "maximum@initialised", taken at scheduling time, for the failed and completed
        // events.
        val trackData1 = _maxController.maxFeatureControllerInstance
            .itCachingV3
            .maxInterstitialAdUnits
            .toString() + "@" + getNumberOfAdUnitsInitialised()
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: init logic: maxInterstitialAdUnits: $totalAdUnitsAllowedInSession delayMillis: $delayMillis")
        // When the allowance is spent or every unit already has an ad object, the else branch
        // marks initialization complete.
        if (totalAdUnitsAllowedInSession > 0 && adUnitWithNullAdObj != null) {
            // Incremented after the delay is computed, so the first attempt runs at once. A memory
            // failure then calls back in with a count of 1 and waits 10 s.
            initRetryCount += 1
            ExecutorUtil.scheduleTask({
                // Double Check
                if (totalAdUnitsAllowedInSession <= 0) {
                    return@scheduleTask
                }

                // Compared against getMinMemoryAvailable; a threshold of -1 turns the memory check
                // off.
                val availableMemory = DeviceUtil.getAvailableMemory()
                val minMemoryAvailable = _maxController.maxFeatureControllerInstance.itCachingV3.getMinMemoryAvailable()
                val trackData2 = initRetryCount.toString() +
                        "@" + delayMillis +
                        "@" + availableMemory.toString()
                val trackData3 = adUnitWithNullAdObj.adUnitId + "@" + adUnitWithNullAdObj.name

                Logger.d("Mediation: Max:", "MaxMultipleInterstitials: init logic: availableMemory: $availableMemory $minMemoryAvailable")
                // If memory not available, schedule this method again
                if (minMemoryAvailable != -1 && availableMemory <= minMemoryAvailable) {
                    AdmonMediation.getInstance().mediation.trackAd(
                        tag = "multiple_interstitials",
                        placement = "ad_unit_init",
                        network = trackData1,
                        status = "failed",
                        data = trackData2,
                        adUnitIdAndKey = trackData3
                    )
                    // This recursive call re-reads the allowance and picks a unit afresh, rather
                    // than reusing the one picked here.
                    scheduleInterstitialAdUnitInitializer()
                } else {
                    Logger.d("Mediation: Max:", "MaxMultipleInterstitials: init logic")
                    // Passing true creates the ad object, starts a load and schedules the next run
                    // of this method.
                    initialiseAdUnit(adUnitWithNullAdObj.name, adUnitWithNullAdObj.adUnitId, true)
                    // Recomputed after initialization, so the initialised count includes the new
                    // unit.
                    val trackData1 = _maxController.maxFeatureControllerInstance.itCachingV3.maxInterstitialAdUnits.toString() + "@" + getNumberOfAdUnitsInitialised()

                    AdmonMediation.getInstance().mediation.trackAd(
                        tag = "multiple_interstitials",
                        placement = "ad_unit_init",
                        network = trackData1,
                        status = "success",
                        data = trackData2,
                        adUnitIdAndKey = trackData3
                    )
                    // Decremented only on success, so memory failures do not use up the allowance.
                    totalAdUnitsAllowedInSession -= 1
                    // Reset so the next unit's first attempt starts without delay.
                    initRetryCount = 0
                }
            }, delayMillis) { error: Exception ->
                Logger.e("Mediation: Max:", "Could not schedule interstitial initialization", error)
            }
        } else {
            Logger.d("Mediation: Max:", "MaxMultipleInterstitials: init logic: init completed for all adUnits")
            // This branch also runs when multiple interstitials are enabled but no unit lacks an
            // ad object.
            isInitializationCompleted = true
            AdmonMediation.getInstance().mediation.trackAd(
                tag = "multiple_interstitials",
                placement = "ad_unit_init",
                network = trackData1,
                status = "completed",
                data = "",
                adUnitIdAndKey = ""
            )
        }
    }

    /**
     * For "INTERSTITIAL", the id at index i goes to the unit named "interstitial_i"; for example,
     * ids [a, b] map to interstitial_0 and interstitial_1. Existing units take the new id and load
     * again. New names are only registered, with no ad object, so they wait for the scheduler or
     * `initialize`. For "RV_BACKFILL", only the first id is used. Any other name is ignored.
     */
    override fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: updateAdUnit $adUnitIds")
        MediationHealth.checkAdUnitsComputed(placementName, adUnitIds)
        if (MediationUtil.isValidString(placementName) && MediationUtil.isValidList(adUnitIds)) {
            if (placementName == "INTERSTITIAL") {
                for (index in 0 until adUnitIds.size) {
                    val placementNameWithIndex = "${placementName.lowercase()}_${index}"
                    val currentPlacementAdUnitId = adUnitIds[index]
                    val adUnit = getAdUnitForName(placementNameWithIndex)
                    if (adUnit != null) {
                        adUnit.adUnitId = currentPlacementAdUnitId
                        // The changed id is written back under the unit's name before the load is
                        // requested.
                        updateNameToAdUnitMap(placementNameWithIndex, adUnit)
                        // Check & load interstitial
                        checkAndLoad(adUnit.adUnitId)
                    } else {
                        // createAdObj is false, so no load starts and no scheduler run is queued
                        // for this unit.
                        initialiseAdUnit(placementNameWithIndex, currentPlacementAdUnitId, false)
                    }
                }
            } else if (placementName == "RV_BACKFILL") {
                // Extra ids in the list are ignored for the backfill placement.
                initialiseAdUnit(placementName, adUnitIds[0], false)
            }
        } else {
            Logger.e("Mediation: Max:", "MaxMultipleInterstitials: parameter name not valid for multiple interstitial in updateAdUnit")
        }
    }

    /**
     * Returns null if the name is invalid, if the id is invalid, or if the name neither contains
     * "interstitial" nor equals "RV_BACKFILL". Interstitial names get interpreted ad type 1 and
     * network "interstitial". The backfill unit gets type 3 and network "w2e".
     */
    private fun createInterstitialAdUnit(interstitialName: String, interstitialAdUnitId: String?): InterstitialAdUnit? {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: createInterstitialAdUnit: name - $interstitialName adUnitId - $interstitialAdUnitId")
        if (MediationUtil.isValidString(interstitialName)) {
            val isPlacementInterstitial = interstitialName.contains("INTERSTITIAL".lowercase()) || interstitialName == "RV_BACKFILL"
            if (isPlacementInterstitial) {
                // This inner check is narrower than the outer one: "RV_BACKFILL" does not contain
                // "interstitial", so it is false for the backfill unit.
                val isPlacementInterstitial = interstitialName.contains("INTERSTITIAL".lowercase())

                val interpretedAdType = if (isPlacementInterstitial) 1 else 3
                val network = if (isPlacementInterstitial) "interstitial" else "w2e"
                return if (MediationUtil.isValidString(interstitialAdUnitId)) {
                    InterstitialAdUnit(
                        interstitialName,
                        1,
                        interpretedAdType,
                        interstitialAdUnitId!!,
                        network
                    )
                } else {
                    null
                }
            }
        }
        return null
    }

    /**
     * The platform builds the network ad object that `load`, `isAvailable` and `show` use for this
     * unit.
     */
    private fun createInterstitialAdObj(adUnit: InterstitialAdUnit) {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: createInterstitialAdObj: adUnitId - ${adUnit.adUnitId}")
        _maxController.getMaxPlatform().interstitialCreateAdObj(adUnit)
    }

    /**
     * An empty or invalid placement name loads the first interstitial unit. An unknown name
     * returns false without a request.
     */
    override fun load(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: load")
        if (!isInitialized) return false

        val interstitialName = if (!MediationUtil.isValidString(placementName)) {
            firstInterstitialName
        } else {
            placementName
        }
        val adUnit = getAdUnitForName(interstitialName) ?: return false
        return checkAndLoad(adUnit.adUnitId)
    }

    /**
     * Resolves the unit and returns true at once if it already holds a ready ad. Otherwise it
     * records the request and, for non-backfill units, applies a dynamic ceiling and floor from
     * bucket data. It then tracks the request and asks the platform to load. The return value is
     * the platform's answer.
     */
    private fun checkAndLoad(adUnitId: String?): Boolean {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: checkAndLoad: adUnitId - $adUnitId")
        if (!isInitialized) return false

        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: Calling to load interstitial $adUnitId")
        // An id that isValidString rejects falls back to the first interstitial unit.
        val adUnit = if (!MediationUtil.isValidString(adUnitId)) {
            getAdUnitForName(firstInterstitialName)
        } else {
            getAdUnitForAdUnitId(adUnitId!!) as InterstitialAdUnit
        }
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxMultipleInterstitials: adUnit not present for multiple interstitial in load $adUnitId")
            return false
        }
        // The check needs both the stored loaded flag and platform readiness, so a unit marked
        // loaded whose ad has gone stale is requested again.
        if (adUnit.loaded && isAvailable(adUnit.name)) {
            Logger.d("Mediation: Max:", "MaxMultipleInterstitials: Interstitial load already in progress")
            return true
        }

        // Request count, timestamp and the in-progress flag are stored before the network call.
        // This lets `reload` see the load in progress.
        adUnit.incRequestCount()
        adUnit.setRequestTimeStamp()
        adUnit.loadInProgress = true
        updateNameToAdUnitMap(adUnit.name, adUnit)
        val bucketData = _maxController.maxFeatureControllerInstance.itCachingV3.getAdLoadedBucketData()
        // Without bucket data the defaults are bucket -1, an empty ceiling and floor, and a
        // reloadCap of 0.
        val bucket = bucketData?.bucket ?: -1
        val cpmCeil = bucketData?.cpmCeil ?: ""
        val cpmFloor = bucketData?.cpmFloor ?: ""
        val reloadCap = bucketData?.reloadCap ?: 0

        var setCpmCeilForDynamicBids = false
        var setCpmFloorForDynamicBids = false
        val trackingData = bucketData?.trackingData ?: ""

        // Encoded as "loaded@initialised@backfillAvailable@maximum", for example "2@3@true@4".
        var trackData1 = getNumberOfAdUnitsLoaded().toString() + "@" + getNumberOfAdUnitsInitialised() + "@" + isAvailable("RV_BACKFILL") + "@"
        trackData1 += _maxController.maxFeatureControllerInstance.itCachingV3.maxInterstitialAdUnits

        val isRVBackFillAdUnit = adUnit.name == "RV_BACKFILL"
        // The backfill unit never gets dynamic bids, and its pcf_set event is skipped.
        if(!isRVBackFillAdUnit) {
            if (
                _maxController.maxFeatureControllerInstance.itCachingV3.isDynamicBidsEnabled &&
                bucketData != null) {

                Logger.d("Mediation: Max:", "MaxMultipleInterstitials: Dynamic Bids: reloadCap - $reloadCap cpmCeilValueToSet - $cpmCeil cpmFloorValueToSet - $cpmFloor retryCount - ${adUnit.retryCount}")
                setCpmCeilForDynamicBids = MediationUtil.isValidString(cpmCeil)
                // The floor applies only when the floor switch is on, the floor string is valid,
                // and retryCount is within reloadCap (-1 means no limit). For example, with
                // reloadCap 2 and retryCount 3 only the ceiling is set.
                if (_maxController.maxFeatureControllerInstance.itCachingV3.getFloorSwitch() &&
                    (reloadCap == -1 || adUnit.retryCount <= reloadCap) &&
                    MediationUtil.isValidString(cpmFloor)) {
                    setCpmFloorForDynamicBids = true
                }

                // Any bound that was not chosen is passed as an empty string.
                setDynamicBidForAdView(
                    adUnit = adUnit,
                    cpmCeil = if(setCpmCeilForDynamicBids) cpmCeil else "",
                    cpmFloor = if(setCpmFloorForDynamicBids) cpmFloor else "",
                    bucket = bucket,
                    trackingData = trackingData
                )
            }

            // Dynamic Bid Set
            if(setCpmCeilForDynamicBids || setCpmFloorForDynamicBids) {
                // Reads the unit's own fields, which `setDynamicBidForAdView` updates only when
                // the platform accepts the bids.
                val trackData2 = adUnit.cpmCeil + "@" + adUnit.cpmFloor + "@" + adUnit.requestCount
                val trackData3 = adUnit.adUnitId + "@" + adUnit.name

                AdmonMediation.getInstance().mediation.trackAd(
                    tag = "multiple_interstitials",
                    placement = "pcf_set",
                    network = trackData1,
                    status = trackData2,
                    data = "",
                    adUnitIdAndKey = trackData3
                )
            }
        }

        // Request Event Track
        var trackData2 = adUnit.retryCount.toString() + "@" + adUnit.requestCount
        // Records the bucket values offered and whether each bound was chosen, whether or not the
        // platform accepted them.
        val trackData3 = bucket.toString() + "@" + cpmCeil + "@" + setCpmCeilForDynamicBids + "@" + cpmFloor + "@" + setCpmFloorForDynamicBids + "@" + trackingData
        // Appends the "name-cpm" key from `getHighestAdjustedCpmKeyValue`.
        val trackData4 = adUnit.adUnitId + "@" + adUnit.name + "@" + getHighestAdjustedCpmKeyValue()

        AdmonMediation.getInstance().mediation.trackAd(
            tag = "multiple_interstitials",
            placement = "request",
            network = trackData1,
            status = trackData2,
            data = trackData3,
            adUnitIdAndKey = trackData4
        )

        //update UID token
        AdmonMediation.getInstance().featureController.uidIntegration.setUidTokenToNetworks()
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: Request interstitial placement")
        // Amazon eligibility comes from the controller. A false result clears loadInProgress
        // below, so a later `reload` is not blocked.
        val loaded = _maxController.getMaxPlatform().interstitialLoad(adUnit, _maxController.getMaxAmazon().isInterstitialEligible)
        if (!loaded) {
            adUnit.loadInProgress = false
            updateNameToAdUnitMap(adUnit.name, adUnit)
        }

        // A retryCount above 1 counts as a retry; for example, 1 is tracked as "fresh" and 2 as
        // "retry".
        val impressionType = if (adUnit.retryCount > 1) "retry" else "fresh"
        val admonImpressionType = impressionType + "@" + adUnit.cpmCeil + "@" + adUnit.cpmFloor
        val admonData = adUnit.adUnitId + "@@@" + adUnit.requestCount
        AdmonMediation.getInstance().mediation.trackAdWithAdUnit(
            adUnit,
            "request",
            adUnit.adTimeSinceView.toString(),
            admonImpressionType,
            admonData
        )

        return loaded
    }

    /**
     * With the floor switch off, the platform gets a null floor. checkAndLoad only chooses a floor
     * when the switch is on, so in that case the stored floor is the empty string it was given.
     * The unit's bid fields and bucket are stored only if the platform returns true.
     */
    private fun setDynamicBidForAdView(adUnit: InterstitialAdUnit, cpmCeil: String, cpmFloor: String, bucket: Int, trackingData: String) {
        var status: Boolean
        if (_maxController.maxFeatureControllerInstance.itCachingV3.getFloorSwitch()) {
            status = _maxController.getMaxPlatform().interstitialSetDynamicBids(adUnit, cpmCeil, cpmFloor, true)
        } else {
            status = _maxController.getMaxPlatform().interstitialSetDynamicBids(adUnit, cpmCeil, null, true)
        }
        if (status) {
            adUnit.cpmCeil = cpmCeil
            adUnit.cpmFloor = cpmFloor
            adUnit.requestBucket = bucket
            adUnit.dynamicBidTrackingData = trackingData
            updateNameToAdUnitMap(adUnit.name, adUnit)
        }
    }

    /**
     * Uses the same feature gates as `initialize`, so units skipped at init are also reported
     * unavailable. Readiness needs both the stored loaded flag and platform readiness.
     */
    override fun isAvailable(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: isAvailable: placementName - $placementName")
        if (!isInitialized) return false

        if (AdmonMediation.getInstance().featureController.reducedRewardedVideo.isFeatureEnabled()) {
            if (placementName == "RV_BACKFILL") {
                return false
            }
        }

        if (AdmonMediation.getInstance().featureController.limitedAdTypesInit.isFeatureEnabled()) {
            val phase = AdmonMediation.getInstance().featureController.limitedAdTypesInit.currentPhase
            if (
                (phase == 1 && AdmonMediation.getInstance().featureController.limitedAdTypesInit.phase1Strength >= 3)
                || phase >= 2
            ) {
                return false
            }
        }

        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxMultipleInterstitials: adUnit not present for interstitial in isAvailable")
            return false
        }
        // The loaded flag is set in `onAdLoaded` and cleared by display, display failure, load
        // failure and `reload`.
        return (adUnit.loaded && _maxController.getMaxPlatform().interstitialIsReady(adUnit))
    }

    /**
     * Repeats the gates and then shows only if `isAvailable` agrees. The placement name must be a
     * unit name such as "interstitial_0".
     */
    override fun show(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: show: placementName - $placementName")
        if (!isInitialized) return false

        if (AdmonMediation.getInstance().featureController.reducedRewardedVideo.isFeatureEnabled()) {
            if (placementName == "RV_BACKFILL") {
                return false
            }
        }

        if (AdmonMediation.getInstance().featureController.limitedAdTypesInit.isFeatureEnabled()) {
            val phase = AdmonMediation.getInstance().featureController.limitedAdTypesInit.currentPhase
            if (
                (phase == 1 && AdmonMediation.getInstance().featureController.limitedAdTypesInit.phase1Strength >= 3)
                || phase >= 2
            ) {
                return false
            }
        }

        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxMultipleInterstitials: adUnit not present for interstitial in show")
            return false
        }

        if (isAvailable(placementName)) {
            // Encoded as "id@@@requests@gameViewRequests".
            val trackDataForAdUnit = adUnit.adUnitId + "@@@" + adUnit.requestCount + "@" + adUnit.gameViewRequestCount
            AdmonMediation.getInstance().mediation.trackAdWithAdUnit(
                adUnit,
                "view_request",
                "",
                "",
                trackDataForAdUnit
            )

            // Set before the platform call and cleared if it returns false. After a successful
            // show it stays set until the hidden or display-failed callback clears it.
            isPlacementPlaying = true
            val shown = _maxController.getMaxPlatform().interstitialShow(adUnit)
            if (!shown) isPlacementPlaying = false
            return shown
        } else {
            Logger.e("Mediation: Max:", "MaxMultipleInterstitials: placement not ready for interstitial in show")
            return false
        }
    }

    /**
     * Interstitials are not hidden from code, so this always reports false.
     */
    override fun hide(): Boolean {
        return false
    }

    /**
     * Does nothing while a load is in progress. Otherwise it destroys and rebuilds the platform ad
     * object and clears the revenue, network and loaded state. Clearing loaded first stops
     * `checkAndLoad` from returning early on the old ad.
     */
    override fun reload(placementName: String) {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: reload - $placementName")
        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxMultipleInterstitials: adUnit not present for interstitial in reload")
            return
        }
        if (adUnit.loadInProgress) return

        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: destroying adObj - ${adUnit.adUnitId}")
        _maxController.getMaxPlatform().interstitialDestroy(adUnit)
        adUnit.revenue = 0.0
        adUnit.loadedNetwork = ""
        adUnit.loaded = false
        updateNameToAdUnitMap(adUnit.name, adUnit)
        createInterstitialAdObj(adUnit)
        load(placementName)
    }

    /**
     * Overrides the interpreted ad type for one named unit until `resetInterpretedAdType` runs. An
     * unknown name is ignored.
     */
    fun setInterpretedAdType(placementName: String, interpretedAdType: Int) {
        val adUnit = getAdUnitForName(placementName) ?: return
        adUnit.interpretedAdType = interpretedAdType
        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    /**
     * Restores the defaults that `createInterstitialAdUnit` assigns: 1 for interstitial names and
     * 3 for the backfill unit. Units with other names keep their type but are still written back.
     */
    fun resetInterpretedAdType() {
        for ((_, adUnit) in getNameToAdUnitMap()) {
            if (adUnit != null) {
                if (adUnit.name.contains("INTERSTITIAL".lowercase())) {
                    adUnit.interpretedAdType = 1
                } else if (adUnit.name == "RV_BACKFILL") {
                    adUnit.interpretedAdType = 3
                }
                updateNameToAdUnitMap(adUnit.name, adUnit)
            }
        }
    }

    /**
     * Gives "interstitial_0", the fallback unit for empty placement names and invalid ids.
     */
    val firstInterstitialName: String
        get() = "INTERSTITIAL".lowercase() + "_0"

    private fun getAdUnitWithNullAdObj(): InterstitialAdUnit? {
        return _maxController.getMaxPlatform().getInterstitialAdUnitWithNullAdObj()
    }

    /**
     * Returns the unit the platform reports as having the most recently initialized ad object, not
     * a name.
     */
    fun getLastInitializedPlacementName(): InterstitialAdUnit? {
        return _maxController.getMaxPlatform().getInterstitialAdUnitWithLastInitializedAdObj()
    }

    private fun getNumberOfAdUnitsInitialised(): Int {
        return _maxController.getMaxPlatform().getInterstitialNumberOfAdUnitsInitialised()
    }

    val initializedPlacementNames: List<String>
        get() = _maxController.getMaxPlatform().getInterstitialInitializedPlacementNames()

    /**
     * Counts units marked loaded in the name map and leaves out the backfill unit. An empty map
     * gives 0.
     */
    fun getNumberOfAdUnitsLoaded(): Int {
        var numberOfLoadedAdUnits = 0
        for ((_, adUnit) in getNameToAdUnitMap()) {
            if (adUnit != null
                && adUnit.loaded
                && adUnit.name != "RV_BACKFILL"
            ) {
                numberOfLoadedAdUnits++
            }
        }
        return numberOfLoadedAdUnits
    }

    /**
     * Revenue is stored per impression, so CPM is revenue times 1000; for example, 0.0025 becomes
     * 2.5. Only loaded non-backfill units count, and an empty result is 0.0.
     */
    fun getMaxLoadedCpmCount(): Double {
        var maxLoadedCpm = 0.0
        for ((_, adUnit) in getNameToAdUnitMap()) {
            if (adUnit != null
                && adUnit.loaded
                && adUnit.name != "RV_BACKFILL"
            ) {
                maxLoadedCpm = maxLoadedCpm.coerceAtLeast(adUnit.revenue * 1000)
            }
        }
        return maxLoadedCpm
    }

    /**
     * Builds entries of "IT" plus the last character of the name, then "-" and the CPM, joined by
     * "@". For example, interstitial_0 at 0.002 and interstitial_1 at 0.001 give
     * "IT0-2.0@IT1-1.0". The trailing "@" is cut off, and no loaded units gives "".
     */
    fun getCPMDataForAllAdUnits(): String {
        val builder = StringBuilder()
        for ((_, adUnit) in getNameToAdUnitMap()) {
            if (adUnit != null
                && adUnit.loaded
                && adUnit.name != "RV_BACKFILL"
            ) {
                builder.append("IT" + adUnit.name.last() + "-")
                    .append("${adUnit.revenue * 1000}")
                    .append("@")
            }
        }
        if (builder.isNotEmpty()) {
            return builder.substring(0, builder.length - 1)
        }
        return ""
    }

    /**
     * Takes the first entry of the controller's interstitial placement names and formats that
     * unit's CPM to six decimals, for example "interstitial_0-2.500000". A name with no unit gives
     * 0.0.
     */
    private fun getHighestAdjustedCpmKeyValue(): String {
        val initializedPlacementNames = _maxController.getInterstitialPlacementNames()
        val highestAdjustedCpmPlacementName = initializedPlacementNames[0]
        val adUnit = _maxController.getAdUnitForName(highestAdjustedCpmPlacementName)
        val highestAdjustedCpm = if (adUnit != null) adUnit.revenue * 1000 else 0.0
        return highestAdjustedCpmPlacementName + "-" + MediationUtil.formatStringDouble(highestAdjustedCpm, "%.6f")
    }

    fun getNameToAdUnitMap() = _maxController.getMaxPlatform().getInterstitialNameToAdUnitMap()

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return _maxController.getMaxPlatform().getInterstitialAdUnitForAdUnitId(adUnitId)
    }

    fun getAdUnitForName(name: String): InterstitialAdUnit? {
        return _maxController.getMaxPlatform().getInterstitialAdUnitForName(name)
    }

    fun getNameForAdUnitId(adUnitId: String): String {
        return _maxController.getMaxPlatform().getInterstitialNameForAdUnitId(adUnitId) ?: ""
    }

    /**
     * A null id is ignored, so units created without an id are reachable only by name.
     */
    private fun updateAdUnitIdToNameMap(adUnitId: String?, adUnitName: String) {
        adUnitId?.let { _maxController.getMaxPlatform().updateInterstitialAdUnitIdToNameMap(it, adUnitName) }
    }

    /**
     * A null unit is ignored rather than stored.
     */
    fun updateNameToAdUnitMap(name: String, adUnit: InterstitialAdUnit?) {
        adUnit?.let { _maxController.getMaxPlatform().updateInterstitialNameToAdUnitMap(name, it) }
    }

    /**
     * Looks up the unit by ad unit id, clears its in-progress state and resets both retry
     * counters. It marks the unit loaded only if the platform confirms readiness. It then tracks
     * the load and forwards the event to the mediation controller.
     */
    fun onAdLoaded(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: Interstitial loaded ${ad.adUnitId}")
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as InterstitialAdUnit?
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxInterstitial: adUnit not present for interstitial in onAdLoaded")
            return
        }
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: loaded placement name ${adUnit.name}")
        adUnit.loadInProgress = false
        adUnit.resetRetryCount()
        adUnit.resetReloadBucketRetryCount()

        // Revenue and the loaded flag are stored only when the platform reports ready, so a load
        // the platform does not consider ready is left out of the CPM helpers.
        if (_maxController.getMaxPlatform().interstitialIsReady(adUnit)) {
            adUnit.revenue = ad.revenue
            adUnit.loadedNetwork = ad.networkName
            adUnit.loaded = true
            adUnit.setLoadTimeStamp()
        }
        updateNameToAdUnitMap(adUnit.name, adUnit)

        val bucketData = _maxController.maxFeatureControllerInstance.itCachingV3.getAdLoadedBucketData()
        val bucket = bucketData?.bucket ?: -1

        // Load Event Track
        var trackData1 = getNumberOfAdUnitsLoaded().toString() + "@" + getNumberOfAdUnitsInitialised() + "@" + isAvailable("RV_BACKFILL") + "@"
        trackData1 += _maxController.maxFeatureControllerInstance.itCachingV3.maxInterstitialAdUnits

        // Encoded as "timeSinceRequest@timeSinceLastShow@retries@requests".
        var trackData2 = adUnit.adTimeSinceRequest.toString() + "@" + (MediationUtil.getCurrentTimestamp() - AdmonMediation.getInstance().applicationData.getLastInterstitialShowTime()) +
                "@" + adUnit.retryCount + "@" + adUnit.requestCount

        val adjustedCpm = adUnit.revenue * 1000

        // Empty bounds are tracked as "1000.0" for the ceiling and "0.0" for the floor. Each flag
        // is true only when a real bound was set; for example, a ceiling of "" tracks as
        // "1000.0@false".
        val cpmCeil = if (adUnit.cpmCeil.isEmpty()) "1000.0" else adUnit.cpmCeil
        val setCpmCeilForDynamicBids = adUnit.cpmCeil != "" && adUnit.cpmCeil != "1000.0"
        val cpmFloor = if (adUnit.cpmFloor.isEmpty()) "0.0" else adUnit.cpmFloor
        val setCpmFloorForDynamicBids = adUnit.cpmFloor != "" && adUnit.cpmFloor != "0.0"
        val trackData3 = adUnit.requestBucket
        val trackData4 = adUnit.dynamicBidTrackingData

        val trackData5 = adjustedCpm.toString() + "@" + cpmCeil + "@" + setCpmCeilForDynamicBids + "@" + cpmFloor + "@" + setCpmFloorForDynamicBids + "@" + trackData3 + "@" + bucket + "@" + trackData4
        val trackData6 = adUnit.adUnitId + "@" + adUnit.name + "@" + getHighestAdjustedCpmKeyValue()

        AdmonMediation.getInstance().mediation.trackAd(
            tag = "multiple_interstitials",
            placement = "load",
            network = trackData1,
            status = trackData2,
            data = trackData5,
            adUnitIdAndKey = trackData6
        )

        val mediationController = AdmonMediation.getInstance().mediation.mediationController
        mediationController!!.onAdLoaded(MediationUtil.createAdmonAd(ad, "INTERSTITIAL"))
    }

    /**
     * Counts the failure, clears the loaded and in-progress state, tracks the failure, and
     * schedules a retry through `checkAndLoad` after a delay that depends on the unit type.
     */
    fun onAdLoadFailed(adUnitId: String, error: String) {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: Interstitial load failed $adUnitId")
        val adUnit = getAdUnitForAdUnitId(adUnitId) as InterstitialAdUnit?
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxInterstitial: adUnit not present for interstitial in onAdLoadFailed")
            return
        }
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: load fail placement name ${adUnit.name}")
        // Retry Logic
        adUnit.incRetryCount()

        adUnit.loadInProgress = false
        adUnit.loaded = false
        updateNameToAdUnitMap(adUnit.name, adUnit)

        val bucketData = _maxController.maxFeatureControllerInstance.itCachingV3.getAdLoadedBucketData()
        val bucket = bucketData?.bucket ?: -1

        // Load Fail Event Track
        var trackData1 = getNumberOfAdUnitsLoaded().toString() + "@" + getNumberOfAdUnitsInitialised() + "@" + isAvailable("RV_BACKFILL") + "@"
        trackData1 += _maxController.maxFeatureControllerInstance.itCachingV3.maxInterstitialAdUnits

        var trackData2 = adUnit.adTimeSinceRequest.toString() + "@" + (MediationUtil.getCurrentTimestamp() - AdmonMediation.getInstance().applicationData.getLastInterstitialShowTime()) +
                "@" + adUnit.retryCount + "@" + adUnit.requestCount

        // Unlike `onAdLoaded`, empty bounds are tracked as they are, with no defaults filled in.
        val adjustedCpm = (adUnit.revenue * 1000).toString()
        val cpmCeil = adUnit.cpmCeil
        val setCpmCeilForDynamicBids = adUnit.cpmCeil != "" && adUnit.cpmCeil != "1000.0"
        val cpmFloor = adUnit.cpmFloor
        val setCpmFloorForDynamicBids = adUnit.cpmFloor != "" && adUnit.cpmFloor != "0.0"
        val trackData3 = adUnit.requestBucket
        val trackData4 = adUnit.dynamicBidTrackingData

        val trackData5 = adjustedCpm + "@" + cpmCeil + "@" + setCpmCeilForDynamicBids + "@" + cpmFloor + "@" + setCpmFloorForDynamicBids + "@" + trackData3 + "@" + bucket + "@" + trackData4
        val trackData6 = adUnit.adUnitId + "@" + adUnit.name + "@" + getHighestAdjustedCpmKeyValue()

        AdmonMediation.getInstance().mediation.trackAd(
            tag = "multiple_interstitials",
            placement = "load_fail",
            network = trackData1,
            status = trackData2,
            data = trackData5,
            adUnitIdAndKey = trackData6
        )

        // Bucket data is read again to get reloadCap for the retry delay.
        val bucketData2 = _maxController.maxFeatureControllerInstance.itCachingV3.getAdLoadedBucketData()
        val reloadCap = bucketData2?.reloadCap ?: 0
        var delaySeconds = 0L
        // Exponential backoff in seconds, exponent capped at 6
        if (adUnit.interpretedAdType == 3) {
            delaySeconds = 2.0.pow(min(6.0, adUnit.retryCount.toDouble())).toLong()
        } else {
            if (reloadCap == -1 || adUnit.retryCount <= reloadCap) {
                delaySeconds = 0L
            } else {
                adUnit.incReloadBucketRetryCount()
                delaySeconds = 2.0.pow(min(6.0, adUnit.reloadBucketRetryCount.toDouble())).toLong()
            }
        }
        // The retry goes through `checkAndLoad`, so it does nothing if the unit has meanwhile
        // become loaded and ready.
        ExecutorUtil.scheduleTask({
            checkAndLoad(adUnit.adUnitId)
        }, delaySeconds * 1000) { error: Exception ->
            Logger.e("Mediation: Max:", "Could not schedule retrying load", error)
        }
    }

    /**
     * Records app-wide interstitial view state and the show time read by load tracking. It
     * notifies the mediation controller and marks "IT" as the screen shown after an app pause.
     */
    fun onAdDisplayedLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: Interstitial view ${ad.placement}")
        val applicationData = AdmonMediation.getInstance().applicationData
        applicationData.interstitialView = true
        applicationData.setLastInterstitialShowTime()
        val mediationController = AdmonMediation.getInstance().mediation.mediationController
        mediationController!!.onAdDisplayed(MediationUtil.createAdmonAd(ad, "INTERSTITIAL"))
        AdmonMediation.getInstance().mediation.mediationData.screenAfterAppPause = "IT"
    }

    /**
     * The ad shown is used up, so revenue and loaded are cleared and the view is counted. No new
     * load starts here; `onAdHiddenProperties` starts it.
     */
    fun onAdDisplayedProperties(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: Interstitial view property ${ad.placement}")
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as InterstitialAdUnit?
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxMultipleInterstitials: adUnit not present for interstitial in onAdDisplayed")
            return
        }
        adUnit.revenue = 0.00
        adUnit.loadedNetwork = ""
        adUnit.incViewCount()
        adUnit.loaded = false
        adUnit.setViewTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    /**
     * Only forwards the failure and its error text to the mediation controller; unit state is
     * handled in `onAdDisplayFailedProperties`.
     */
    fun onAdDisplayFailedLogic(ad: MaxAdInfo, error: String){
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: Interstitial view failed ${ad.placement}")
        val mediationController = AdmonMediation.getInstance().mediation.mediationController
        mediationController!!.onAdDisplayFailed(MediationUtil.createAdmonAd(ad, "INTERSTITIAL"), error)
    }

    /**
     * Clears the playing flag and the unit's loaded state. It restores the interpreted type by
     * placement, then resets types across all units. It then loads again, and an empty or invalid
     * placement falls back to the first interstitial unit.
     */
    fun onAdDisplayFailedProperties(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: Interstitial view failed property ${ad.placement}")
        isPlacementPlaying = false
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as InterstitialAdUnit?
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxMultipleInterstitials: adUnit not present for interstitial in onAdDisplayedFailed")
            return
        }
        adUnit.revenue = 0.00
        adUnit.loadedNetwork = ""
        adUnit.loaded = false
        if (ad.placement == "INTERSTITIAL") {
            adUnit.interpretedAdType = 1
        } else if (ad.placement == "RV_BACKFILL") {
            adUnit.interpretedAdType = 3
        }
        updateNameToAdUnitMap(adUnit.name, adUnit)
        resetInterpretedAdType()
        load(ad.placement)
    }

    fun onAdClickedLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: Interstitial clicked ${ad.placement}")
        val mediationController = AdmonMediation.getInstance().mediation.mediationController
        mediationController!!.onAdClicked(MediationUtil.createAdmonAd(ad, "INTERSTITIAL"))
    }

    fun onAdClickedProperties(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: Interstitial clicked property ${ad.placement}")
    }

    /**
     * Records the close time in application data before telling the mediation controller that the
     * ad was hidden.
     */
    fun onAdHiddenLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: Interstitial hidden ${ad.placement}")
        AdmonMediation.getInstance().applicationData.setLastInterstitialCloseTime()
        val mediationController = AdmonMediation.getInstance().mediation.mediationController
        mediationController!!.onAdHidden(MediationUtil.createAdmonAd(ad, "INTERSTITIAL"))
    }

    /**
     * Clears the playing flag, restores the interpreted types by placement and across all units,
     * and then loads the placement again. The loaded flag was already cleared when the ad was
     * displayed.
     */
    fun onAdHiddenProperties(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: Interstitial hidden property ${ad.placement}")
        isPlacementPlaying = false
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as InterstitialAdUnit?
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxMultipleInterstitials: adUnit not present for interstitial in onAdHiddenProperties")
            return
        }
        if (ad.placement == "INTERSTITIAL") {
            adUnit.interpretedAdType = 1
        } else if (ad.placement == "RV_BACKFILL") {
            adUnit.interpretedAdType = 3
        }
        resetInterpretedAdType()
        load(ad.placement)
    }

}
