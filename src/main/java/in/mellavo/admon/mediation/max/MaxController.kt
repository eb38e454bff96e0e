/*
 * Wraps a Max SDK platform object behind MediationInterface and sends all work to per-format
 * controllers for banner, interstitial, rewarded video and app open, plus a MaxAmazon helper.
 * Setup runs in two phases. mediationInitialize applies consent and the user id and starts the
 * platform. The platform then calls onInitialized, which initializes networks, pushes ad unit ids
 * from MediationConfig, initializes the controllers and only then sets initSdkComplete. Until that
 * flag is set, every show and availability call returns early. Show methods build a candidate list
 * of unit names, route the chosen unit by its mediationAdType and tag it with the ad type it is
 * being shown as. The ad callbacks later read that tag to send shared logic to the controller for
 * the shown type and unit bookkeeping to the controller that owns the unit.
 */
package `in`.mellavo.admon.mediation.max

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.MaxPlatform
import `in`.mellavo.admon.mediation.config.MediationConfig
import `in`.mellavo.admon.mediation.max.feature.MaxFeatureController
import `in`.mellavo.admon.mediation.max.feature.interstitial.itCachingV3.ITCachingV3
import `in`.mellavo.admon.mediation.max.model.appOpen.AppOpenAdUnit
import `in`.mellavo.admon.mediation.max.model.appOpen.MaxAppOpen
import `in`.mellavo.admon.mediation.max.model.banner.BannerAdUnit
import `in`.mellavo.admon.mediation.max.model.banner.BannerController
import `in`.mellavo.admon.mediation.max.model.interstitial.InterstitialAdUnit
import `in`.mellavo.admon.mediation.max.model.interstitial.InterstitialController
import `in`.mellavo.admon.mediation.max.model.video.MaxRewardedVideos
import `in`.mellavo.admon.mediation.max.model.video.VideoAdUnit
import `in`.mellavo.admon.mediation.max.network.MaxAmazon
import `in`.mellavo.admon.model.AdUnit
import `in`.mellavo.admon.model.FeatureControllerInterface
import `in`.mellavo.admon.model.MediationInterface
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class MaxController : MediationInterface {
    /**
     * Internal so that classes in the same module can reach the platform directly;
     * getMaxPlatform() returns the same instance.
     */
    internal val maxPlatform: MaxPlatform
    private val maxFeatureController: MaxFeatureController
    private val bannerController: BannerController
    private val interstitialController: InterstitialController
    private val maxRewardedVideos: MaxRewardedVideos
    private val maxAmazon: MaxAmazon
    private val maxAppOpen: MaxAppOpen
    /**
     * Set once the first mediationInitialize has run; any later call returns at once, so consent
     * or a user id passed to a repeat call is ignored and must go through updateConsent's public
     * counterparts instead.
     */
    private var initComplete = false
    /**
     * Set only at the very end of onInitialized. Every show and availability method checks it
     * first, so nothing is shown or reported as available while the controllers are still being
     * set up.
     */
    private var initSdkComplete = false
    /**
     * Holds the latest showBanner or hideBanner request, even one made before the SDK finished.
     * handleBannerShow replays it after onInitialized and on every resume.
     */
    private var shouldShowBanner = false

    /**
     * Reads the singleton on each access instead of keeping a reference to it.
     */
    private val admonMediation
        get() = AdmonMediation.getInstance()

    /**
     * Each controller gets this instance so it can call back into the routing and lookup methods
     * here. They are only constructed here; none of them is initialized until onInitialized.
     */
    init {
        maxPlatform = `in`.mellavo.admon.getMaxPlatform()
        maxFeatureController = MaxFeatureController()
        bannerController = BannerController(this)
        interstitialController = InterstitialController(this)
        maxRewardedVideos = MaxRewardedVideos(this)
        maxAppOpen = MaxAppOpen(this)
        maxAmazon = MaxAmazon()
    }

    /**
     * Runs at most once per instance because of initComplete. The consent value given to the first
     * call decides what the platform starts with.
     */
    override fun mediationInitialize(hasConsent: Boolean) {
        if (initComplete) {
            return
        }

        Logger.d(TAG, "MaxController: mediationInitialize: hasConsent - $hasConsent")

        // Consent is applied before the platform is initialized, so the SDK starts with the right
        // consent state. The empty user id makes updateUserIdentifier fall back to the configured
        // sync id.
        updateConsent(hasConsent)
        updateUserIdentifier("")

        // Records the start of init together with the session number of the day. The matching
        // init_callback event is sent from onInitialized.
        admonMediation.mediation.trackAd("", "init_start", "",
                "success", "", admonMediation.applicationData.sessionNumOfTheDay.toString())

        // With selective init on, only the ad unit ids that the feature chose for this session are
        // handed to the platform. checkAndVerifyAdUnit applies the same filter to single units
        // later.
        if (maxFeatureController.selectiveInit.isFeatureEnabled) {
            val adUnitIds = maxFeatureController.selectiveInit.getSessionAdUnitIds()
            Logger.d(TAG, "MaxController: mediationInitialize: SelectiveInit - $adUnitIds")
            maxPlatform.initialize(adUnitIds)
        } else {
            maxPlatform.initialize()
        }

        // Marks that initialize was requested, not that the SDK is ready. Readiness is only
        // signalled by onInitialized setting initSdkComplete.
        initComplete = true

        maxFeatureController.selectiveInit.sendTracking()
    }

    /**
     * Callback from the platform once the SDK is up. It tracks init and consent state, then brings
     * the networks, ad units and controllers up in a fixed order.
     */
    fun onInitialized() {
        Logger.d(TAG, "MaxController: Ad SDK initialization finished")

        val runtimeDownloadTimeMs: Long = admonMediation.mediation.mediationData.runtimeDownloadTime

        val info1: String = admonMediation.applicationData.sessionNumOfTheDay.toString()
        // The value is "<downloaded>@<ms>". For example, a runtimeDownloadTime of 1500 gives
        // "true@1500", and 0 gives "false@0".
        val info2: String = (runtimeDownloadTimeMs > 0).toString() + "@" + runtimeDownloadTimeMs
        admonMediation.mediation.trackAd("", "init_callback", info2,
                "success", "", info1)

        // The first half is what the platform reports now; the second half is always "true". A
        // platform with consent and do-not-sell off gives "true@true" for both info3 and info4.
        val info3 = maxPlatform.hasUserConsent().toString() + "@" + true.toString()
        val info4 = (!maxPlatform.isDoNotSell()).toString() + "@" + true.toString()
        admonMediation.mediation.trackAd("", "consent", info3,
                info4, "", "")

        // Order matters here. The networks come first, then the ad unit ids are pushed into the
        // controllers, and only then are the controllers initialized, so they start with their ids
        // in place.
        checkAndInitNetworks()
        updateAdUnits()
        checkAndInitAdUnits()

        // The flag is set after all controllers are initialized, so a show call that arrives
        // during this method is still deferred.
        initSdkComplete = true

        // Shows the banner now if showBanner was called before the SDK was ready.
        handleBannerShow()
    }

    /**
     * Always true while selective init is off. Otherwise the selective init feature decides
     * whether the given id belongs to this session's set.
     */
    fun checkAndVerifyAdUnit(adUnitId: String): Boolean {
        if (maxFeatureController.selectiveInit.isFeatureEnabled) {
            return maxFeatureController.selectiveInit.checkAndVerifyAdUnit(adUnitId)
        }
        return true
    }

    override fun featureInitialize() {
        Logger.d(TAG, "MaxController: featureInitialize")
        maxFeatureController.initialize()
    }

    override fun getFeatureControllerInstance(): FeatureControllerInterface {
        return maxFeatureController
    }

    val maxFeatureControllerInstance: MaxFeatureController
        get() = maxFeatureController

    fun getMaxPlatform(): MaxPlatform {
        return maxPlatform
    }

    fun getMaxAmazon(): MaxAmazon {
        return maxAmazon
    }

    /**
     * Copies ad unit ids from MediationConfig into the controllers under fixed names. A slot is
     * skipped when its configured id is empty, so that controller gets no unit under that name.
     */
    private fun updateAdUnits() {
        Logger.d(TAG, "MaxController: updateAdUnits")

        val mediationConfig: MediationConfig = admonMediation.mediation.mediationConfig
        val bannerAdUnit = mediationConfig.getBannerAdUnit()
        if (bannerAdUnit.isNotEmpty()) {
            bannerController.updateAdUnit("BANNER", bannerAdUnit)
        }

        val interstitialAdUnit = mediationConfig.getInterstitialAdUnit()
        if (interstitialAdUnit.isNotEmpty()) {
            interstitialController.updateAdUnit("INTERSTITIAL", interstitialAdUnit)
        }

        val rvBackfillAdUnit = mediationConfig.getRvBackfillAdUnit()
        // RV_BACKFILL is registered in the interstitial controller, not the rewarded one, so it
        // behaves as mediationAdType 1. reducedRewardedVideo drops it completely.
        if (rvBackfillAdUnit.isNotEmpty() && !admonMediation.featureController.reducedRewardedVideo.isFeatureEnabled()) {
            interstitialController.updateAdUnit("RV_BACKFILL", rvBackfillAdUnit)
        }

        // VIDEO_1 and VIDEO_2 share the same configured ad unit id. With reducedRewardedVideo on,
        // only VIDEO_1 is registered.
        val videoAdUnit = mediationConfig.getVideoAdUnit()
        if (videoAdUnit.isNotEmpty()) {
            maxRewardedVideos.updateAdUnit("VIDEO_1", videoAdUnit)
            if (!admonMediation.featureController.reducedRewardedVideo.isFeatureEnabled()) {
                maxRewardedVideos.updateAdUnit("VIDEO_2", videoAdUnit)
            }
        }

        val appOpenAdUnit = mediationConfig.getAppOpenAdUnit()
        if (appOpenAdUnit.isNotEmpty()) {
            maxAppOpen.updateAdUnit("APP_OPEN", appOpenAdUnit)
        }
    }

    /**
     * The banner, interstitial and rewarded controllers are always initialized. The app open
     * controller is initialized only when the session is eligible for app open ads.
     */
    private fun checkAndInitAdUnits() {
        Logger.d(TAG, "MaxController: checkAndInitAdUnits")

        bannerController.initialize()
        interstitialController.initialize()
        maxRewardedVideos.initialize()

        if (maxFeatureController.surfacingAppOpen.isAppOpenAdsEligibleInTheSession()) {
            maxAppOpen.initialize()
        }
    }

    private fun checkAndInitNetworks() {
        Logger.d(TAG, "MaxController: checkAndInitNetworks")

        // MaxAmazon is initialized only if at least one of its three formats is eligible.
        if (maxAmazon.isBannerEligible || maxAmazon.isInterstitialEligible || maxAmazon.isRewardedVideoEligible) {
            maxAmazon.initialize()
        }
    }

    /**
     * Used after init and on resume so that a pending banner request is honoured once it can be.
     */
    private fun handleBannerShow() {
        if (shouldShowBanner) {
            showBanner()
        }
    }

    /**
     * Only the consent flag passed in is used here. The tracking and the platform call happen in
     * grantConsent or revokeConsent.
     */
    private fun updateConsent(hasConsent: Boolean) {
        Logger.d(TAG, "MaxController: updateConsent: hasConsent - $hasConsent")
        if (hasConsent) {
            grantConsent()
        } else {
            revokeConsent()
        }
    }

    /**
     * A null id, or one that MediationUtil.isValidString rejects, is replaced with the sync id
     * from the config inside the background task.
     */
    override fun updateUserIdentifier(userId: String?) {
        Logger.d(TAG, "MaxController: updateUserIdentifier - $userId")

        // The identifier is set through ExecutorUtil; a failure is only logged, together with the id.
        ExecutorUtil.executeTask(
                {
                    // Falls back to the configured sync id when no usable user id is given
                    val syncId: String = if (userId != null && MediationUtil.isValidString(userId)) userId else AdmonMediation.getInstance().admonConfig
                        .syncId()
                    // Runs inside the ExecutorUtil task, so the platform may receive the id after
                    // this method has returned.
                    maxPlatform.updateUserIdentifier(syncId)
                },
                { error ->
                    Logger.e(
                        "Mediation: Max:",
                        "MaxController: Could not set user sync id - $userId",
                        error
                    )
                }
        )
    }

    /**
     * Sends the requested value "true" first, then sends what the platform reports after
     * grantConsent, so the two events show the requested state and the applied state.
     */
    override fun grantConsent() {
        Logger.d(TAG, "MaxController: grantConsent")
        admonMediation.mediation.trackConsent("max_mediation",
                "true", "", "",
                "", "")

        maxPlatform.grantConsent()
        admonMediation.mediation.trackConsentSdk("max_mediation", maxPlatform.hasUserConsent().toString(),
                "", "",
                "", "")
    }

    /**
     * Mirrors grantConsent: it tracks "false" as requested, calls the platform, then tracks the
     * resulting hasUserConsent value.
     */
    override fun revokeConsent() {
        Logger.d(TAG, "MaxController: revokeConsent")
        admonMediation.mediation.trackConsent("max_mediation",
                "false", "", "",
                "", "")

        maxPlatform.revokeConsent()
        admonMediation.mediation.trackConsentSdk("max_mediation", maxPlatform.hasUserConsent().toString(),
                "", "",
                "", "")
    }

    /**
     * The request is stored before the init check, so a call before the SDK is ready returns true
     * as accepted and is replayed by handleBannerShow after onInitialized.
     */
    override fun showBanner(): Boolean {
        shouldShowBanner = true

        if (!initSdkComplete) {
            return true
        }

        Logger.d(TAG, "MaxController: showBanner")
        return bannerController.show()
    }

    /**
     * Clearing the flag first cancels a pending show. Before init it returns false because there
     * is no banner to hide.
     */
    override fun hideBanner(): Boolean {
        shouldShowBanner = false

        if (!initSdkComplete) {
            return false
        }

        Logger.d(TAG, "MaxController: hideBanner")
        return bannerController.hide()
    }

    /**
     * Builds the ordered candidate list for showing an interstitial. The interstitial controller's
     * names are always included. When itCachingV3 is on, rewarded video and backfill names may be
     * added and the whole list is re-sorted by weighted revenue, highest first. When itCachingV3
     * is off, the controller's order is kept and no video names are added.
     */
    override fun getInterstitialPlacementNames(): List<String> {
        // A copy is made so that adding and sorting never changes the controller's own list.
        val placementNames: MutableList<String> = ArrayList(interstitialController.interstitialPlacementNames)

        if (maxFeatureController.itCachingV3.isFeatureEnabled) {
            // Add video placements if eligible
            if (maxFeatureController.itCachingV3.isRewardedVideoInclusionEnabled) {
                // The floor check applies only when minFloorSwitchForRv is on and no interstitial
                // is loaded. Otherwise both video names are added without any check.
                if (maxFeatureController.itCachingV3.minFloorSwitchForRv
                        && interstitialController.loadedAdUnitCount == 0) {
                    val bucketData: ITCachingV3.ITCachingV3BucketData? = maxFeatureController.itCachingV3.getAdLoadedBucketData()

                    // Stays 0 when there is no bucket data or no floor. Then 0 >= 0 lets both
                    // video names in, even when the unit does not exist.
                    var minCpm: Double = 0.0
                    if (bucketData?.cpmFloor != null) {
                        minCpm = bucketData.cpmFloor!!.toDouble()
                    }

                    // Add video placements whose cpm with the multiplier meets the floor
                    val video1Ad = getAdUnitForName("VIDEO_1")
                    // For example, a VIDEO_1 revenue of 0.003 gives a cpm of 3.0; times a
                    // multiplier of 0.8 that is 2.4, which passes a floor of 2.0. A VIDEO_2
                    // revenue of 0.002 gives 1.6 and fails.
                    val v1cpm =
                            ((if (video1Ad != null) video1Ad.revenue * 1000 else 0.0)
                                    * maxFeatureController.itCachingV3.rewardedVideoInclusionMultipliers)
                    if (v1cpm >= minCpm) {
                        placementNames.add("VIDEO_1")
                    }

                    val video2Ad = getAdUnitForName("VIDEO_2")
                    val v2cpm = ((if (video2Ad != null) video2Ad.revenue * 1000 else 0.0)
                            * maxFeatureController.itCachingV3.rewardedVideoInclusionMultipliers)
                    if (v2cpm >= minCpm) {
                        placementNames.add("VIDEO_2")
                    }

                } else {
                    // Add video placements
                    placementNames.add("VIDEO_1")
                    placementNames.add("VIDEO_2")
                }
            }

            // Add video backfill placement if eligible
            if (maxFeatureController.itCachingV3.isRewardedVideoBackfillInclusionEnabled) {
                placementNames.add("RV_BACKFILL")
            }

            // Sort placements after incorporating multipliers
            placementNames.sortWith { name1: String, name2: String ->
                val ad1 = getAdUnitForName(name1)
                val ad2 = getAdUnitForName(name2)
                // The comparison uses raw revenue, not revenue times 1000. Only VIDEO_1 and
                // VIDEO_2 get the rewarded multiplier, while RV_BACKFILL and interstitial names
                // count at 1.0. Missing units count as 0 and sink to the end.
                val adRevenue1 = ((if (ad1 != null) ad1.revenue else 0.0)
                        *
                        (if (name1 == "VIDEO_1" || name1 == "VIDEO_2") maxFeatureController.itCachingV3.rewardedVideoInclusionMultipliers else 1.0))
                val adRevenue2 = ((if (ad2 != null) ad2.revenue else 0.0)
                        *
                        (if (name2 == "VIDEO_1" || name2 == "VIDEO_2") maxFeatureController.itCachingV3.rewardedVideoInclusionMultipliers else 1.0))
                // Arguments are reversed to give a descending order, so the candidate with the
                // highest weighted revenue is tried first.
                adRevenue2.compareTo(adRevenue1)
            }
        }

        // Only logs the final order; names with no unit are skipped silently.
        for (placementName in placementNames) {
            val adUnit = getAdUnitForName(placementName)
            if (adUnit != null) {
                Logger.d(TAG, "MaxController: getInterstitialPlacementNames -> " + adUnit.name + " : " + adUnit.revenue)
            }
        }

        return placementNames
    }

    /**
     * The plain interstitial list from the controller, with no video names and no re-sorting.
     */
    override fun getInterstitialAdTypeNames(): List<String> {
        return interstitialController.interstitialPlacementNames
    }

    /**
     * Returns true as soon as any candidate from getInterstitialPlacementNames is ready in the
     * controller that owns it. The list is rebuilt and re-sorted on every call.
     */
    override fun isInterstitialPlacementAvailable(): Boolean {
        var isAvailable = false

        if (!initSdkComplete) {
            return isAvailable
        }

        Logger.d(TAG, "MaxController: isInterstitialPlacementAvailable")
        val interstitialPlacementNames = getInterstitialPlacementNames()
        for (placementName in interstitialPlacementNames) {
            val placementAdUnit = getAdUnitForName(placementName)
            if (placementAdUnit == null) {
                continue
            }

            // mediationAdType 1 is checked in the interstitial controller and 3 in the rewarded
            // video controller. App open (4) and banner (2) units cannot serve here and are logged
            // and skipped.
            when (placementAdUnit.mediationAdType) {
                1 -> {
                    if (interstitialController.isAvailable(placementName)) {
                        isAvailable = true
                        break
                    }
                }

                3 -> {
                    if (maxRewardedVideos.isAvailable(placementName)) {
                        isAvailable = true
                        break
                    }
                }

                else -> {
                    Logger.e(TAG, "isInterstitialPlacementAvailable placement not eligible")
                }
            }
        }

        return isAvailable
    }

    override fun isInterstitialAdTypeAvailable(): Boolean {
        var isAvailable = false

        if (!initSdkComplete) {
            return isAvailable
        }

        Logger.d(TAG, "MaxController: isInterstitialAdTypeAvailable")
        val interstitialAdTypeNames = getInterstitialAdTypeNames()
        for (adTypeName in interstitialAdTypeNames) {
            // Only the interstitial controller is asked, so rewarded videos never count here.
            if (interstitialController.isAvailable(adTypeName) == true) {
                isAvailable = true
                break
            }
        }

        return isAvailable
    }

    /**
     * The interstitial controller's count of loaded units, passed through unchanged.
     */
    val interstitialAdTypeLoadedCount: Int
        get() = interstitialController.loadedAdUnitCount

    val interstitialAdTypeMaxLoadedCpm: Double
        get() = interstitialController.getMaxLoadedCpmCount()

    /**
     * Shows the first available candidate in sorted order. If nothing is shown, the mediation
     * controller's onAdDisplayFailed is called, which requires mediationController to be set; the
     * `!!` throws otherwise.
     */
    override fun showInterstitialPlacement(): Boolean {
        if (!initSdkComplete) {
            return false
        }

        Logger.d(TAG, "MaxController: showInterstitialPlacement")
        var isShown = false
        val interstitialPlacementNames = getInterstitialPlacementNames()
        for (placementName in interstitialPlacementNames) {
            val placementAdUnit = getAdUnitForName(placementName)
            if (placementAdUnit == null) {
                continue
            }

            when (placementAdUnit.mediationAdType) {
                1 -> {
                    if (interstitialController.isAvailable(placementName)) {
                        // The unit is tagged as shown as interstitial (1) before show, so a
                        // rewarded unit shown here is handled by the interstitial logic in later
                        // callbacks. The tag is reset if show returns false.
                        interstitialController.setInterpretedAdType(placementName, 1)
                        isShown = interstitialController.show(placementName)
                        if (!isShown) {
                            interstitialController.resetInterpretedAdType()
                        }

                        // Stops after the first available candidate even when its show fails;
                        // lower-ranked candidates are not tried.
                        break
                    }
                }

                3 -> {
                    if (maxRewardedVideos.isAvailable(placementName)) {
                        maxRewardedVideos.setInterpretedAdType(placementName, 1)
                        isShown = maxRewardedVideos.show(placementName)
                        if (!isShown) {
                            maxRewardedVideos.resetInterpretedAdType()
                        }

                        break
                    }
                }

                else -> {
                    Logger.e(TAG, "showInterstitialPlacement placement not eligible")
                }
            }
        }

        if (!isShown) {
            admonMediation.mediation.mediationController!!.onAdDisplayFailed(
                    MediationUtil.createAdmonAd("INTERSTITIAL"),
                    "Interstitial not available")
        }

        return isShown
    }

    /**
     * Same flow as showInterstitialPlacement, but only over the interstitial controller's own
     * names, with no video candidates and no sorting.
     */
    override fun showInterstitialAdType(): Boolean {
        if (!initSdkComplete) {
            return false
        }

        Logger.d(TAG, "MaxController: isInterstitialAdTypeAvailable")
        var isShown = false
        val interstitialAdTypeNames = getInterstitialAdTypeNames()
        for (adTypeName in interstitialAdTypeNames) {
            if (interstitialController.isAvailable(adTypeName)) {
                interstitialController.setInterpretedAdType(adTypeName, 1)
                isShown = interstitialController.show(adTypeName)
                if (!isShown) {
                    interstitialController.resetInterpretedAdType()
                }

                break
            }
        }

        if (!isShown) {
            admonMediation.mediation.mediationController!!.onAdDisplayFailed(
                    MediationUtil.createAdmonAd("INTERSTITIAL"),
                    "Interstitial not available")
        }

        return isShown
    }

    /**
     * Starts from VIDEO_1, VIDEO_2 and RV_BACKFILL in that order. With rvCaching on, the
     * interstitial controller's rewarded names are appended (nulls dropped) and everything is
     * sorted by raw revenue, highest first, with no multiplier.
     */
    override fun getRewardedVideoPlacementNames(): List<String> {
        val placementNames: MutableList<String> = ArrayList<String>(
                listOf(
                        "VIDEO_1",
                        "VIDEO_2",
                        "RV_BACKFILL")
        )

        if (admonMediation.featureController.rvCaching.isFeatureEnabled) {
            placementNames.addAll(interstitialController.rewardedVideoPlacementNames.filterNotNull())
            if (placementNames.size > 1) {
                // Sort placements by revenue, highest first
                placementNames.sortWith { name1: String, name2: String ->
                    val ad1 = getAdUnitForName(name1)
                    val ad2 = getAdUnitForName(name2)
                    (if (ad2 != null) ad2.revenue else 0.0).compareTo(if (ad1 != null) ad1.revenue else 0.0)
                }
            }
        }

        for (placementName in placementNames) {
            val adUnit = getAdUnitForName(placementName)
            if (adUnit != null) {
                Logger.d(TAG, "MaxController: getRewardedVideoPlacementNames -> " + adUnit.name + " : " + adUnit.revenue)
            }
        }

        return placementNames
    }

    /**
     * The rewarded-only path considers just the two rewarded video units.
     */
    override fun getRewardedVideoAdTypeNames(): List<String> {
        return listOf(
                "VIDEO_1",
                "VIDEO_2")
    }

    /**
     * Same routing as the interstitial check. RV_BACKFILL and appended interstitial names resolve
     * to mediationAdType 1 and are checked in the interstitial controller.
     */
    override fun isRewardedVideoPlacementAvailable(): Boolean {
        var isAvailable = false

        if (!initSdkComplete) {
            return isAvailable
        }

        Logger.d(TAG, "MaxController: isRewardedVideoPlacementAvailable")
        val rewardedPlacementNames = getRewardedVideoPlacementNames()
        for (placementName in rewardedPlacementNames) {
            val placementAdUnit = getAdUnitForName(placementName)
            if (placementAdUnit == null) {
                continue
            }

            when (placementAdUnit.mediationAdType) {
                1 -> {
                    if (interstitialController.isAvailable(placementName)) {
                        isAvailable = true
                        break
                    }
                }

                3 -> {
                    if (maxRewardedVideos.isAvailable(placementName)) {
                        isAvailable = true
                        break
                    }
                }

                else -> {
                    Logger.e(TAG, "isRewardedVideoPlacementAvailable placement not eligible")
                }
            }
        }

        return isAvailable
    }

    override fun isRewardedVideoAdTypeAvailable(): Boolean {
        var isAvailable = false

        if (!initSdkComplete) {
            return isAvailable
        }

        Logger.d(TAG, "MaxController: isRewardedVideoAdTypeAvailable")
        val rewardedAdTypeNames = getRewardedVideoAdTypeNames()
        for (adTypeName in rewardedAdTypeNames) {
           if (maxRewardedVideos.isAvailable(adTypeName) == true) {
                isAvailable = true
                break
            }
        }

        return isAvailable
    }

    /**
     * Shows the first available candidate tagged as rewarded (3). An interstitial-type unit shown
     * this way gets its reward from onAdHidden, because onUserRewarded only routes type 3 units.
     */
    override fun showRewardedVideoPlacement(): Boolean {
        if (!initSdkComplete) {
            return false
        }

        Logger.d(TAG, "MaxController: showRewardedVideo")
        var isShown = false
        val rewardedPlacementNames = getRewardedVideoPlacementNames()
        for (placementName in rewardedPlacementNames) {
            val placementAdUnit = getAdUnitForName(placementName)
            if (placementAdUnit == null) {
                continue
            }

            when (placementAdUnit.mediationAdType) {
                1 -> {
                    if (interstitialController.isAvailable(placementName)) {
                        interstitialController.setInterpretedAdType(placementName, 3)
                        isShown = interstitialController.show(placementName)
                        if (!isShown) {
                            interstitialController.resetInterpretedAdType()
                        }

                        // As with interstitials, a failed show does not fall through to the next
                        // candidate.
                        break
                    }
                }

                3 -> {
                    if (maxRewardedVideos.isAvailable(placementName)) {
                        maxRewardedVideos.setInterpretedAdType(placementName, 3)
                        isShown = maxRewardedVideos.show(placementName)
                        if (!isShown) {
                            maxRewardedVideos.resetInterpretedAdType()
                        }

                        break
                    }
                }

                else -> {
                    Logger.e(TAG, "showRewardedVideo placement not eligible")
                }
            }
        }

        // Reports the failure as a REWARDED ad; `!!` requires mediationController to be set.
        if (!isShown) {
            admonMediation.mediation.mediationController!!.onAdDisplayFailed(
                    MediationUtil.createAdmonAd("REWARDED"),
                    "Rewarded Video not available")
        }

        return isShown
    }

    /**
     * Only VIDEO_1 and VIDEO_2 are tried, in that fixed order, each tagged as rewarded (3) before
     * show.
     */
    override fun showRewardedVideoAdType(): Boolean {
        if (!initSdkComplete) {
            return false
        }

        Logger.d(TAG, "MaxController: showRewardedVideoAdType")
        var isShown = false
        val rewardedAdTypeNames = getRewardedVideoAdTypeNames()
        for (adTypeName in rewardedAdTypeNames) {
            if (maxRewardedVideos.isAvailable(adTypeName)) {
                maxRewardedVideos.setInterpretedAdType(adTypeName, 3)
                isShown = maxRewardedVideos.show(adTypeName)
                if (!isShown) {
                    maxRewardedVideos.resetInterpretedAdType()
                }

                break
            }
        }

        if (!isShown) {
            admonMediation.mediation.mediationController!!.onAdDisplayFailed(
                    MediationUtil.createAdmonAd("REWARDED"),
                    "Rewarded Video not available")
        }

        return isShown
    }

    /**
     * Private and reached only from onAppResume. It walks getAppOpenPlacementNames and shows the
     * first available unit. Interstitial-type units are tagged as app open (4), while app open
     * units are shown without any tag change.
     */
    private fun showAppOpen(): Boolean {
        if (!initSdkComplete) {
            return false
        }

        Logger.d(TAG, "MaxController: showAppOpen")
        var isShown = false
        val appOpenPlacementNames = getAppOpenPlacementNames()
        for (placementName in appOpenPlacementNames) {
            val placementAdUnit = getAdUnitForName(placementName)
            if (placementAdUnit == null) {
                continue
            }

            when (placementAdUnit.mediationAdType) {
                1 -> {
                    if (interstitialController.isAvailable(placementName)) {
                        interstitialController.setInterpretedAdType(placementName, 4)
                        isShown = interstitialController.show(placementName)
                        if (!isShown) {
                            interstitialController.resetInterpretedAdType()
                        }

                        break
                    }
                }

                4 -> {
                    // Unlike the other branches, an app open unit that is not ready just logs, and
                    // the loop goes on to the next candidate.
                    if (maxAppOpen.isAvailable(placementName)) {
                        isShown = maxAppOpen.show(placementName)
                        break
                    } else {
                        Logger.d(TAG, "showAppOpen placement not eligible")
                    }
                }

                else -> {
                    Logger.e(TAG, "showAppOpen placement not eligible")
                }
            }
        }

        // The extra not_available event carries the current screen and whether the device is
        // online, before the shared display-failure path runs.
        if (!isShown) {
            admonMediation.mediation.trackAd("app_open",
                    "not_available", admonMediation.applicationData.screen, DeviceUtil.isOnline().toString()+"" , "", "")
            admonMediation.mediation.mediationController!!.onAdDisplayFailed(
                    MediationUtil.createAdmonAd("APP_OPEN"),
                    "App Open not available")
        }

        return isShown
    }

    /**
     * APP_OPEN is always the first candidate. When either the compare switch or
     * canShowITOrVIAsAppOpen is on, the interstitial controller's app open names and RV_BACKFILL
     * are appended in insertion order.
     */
    private fun getAppOpenPlacementNames(): MutableList<String>  {
        val placementNames: MutableList<String> = ArrayList<String> (listOf("APP_OPEN"))

        // Add interstitial compare placements as app open placement if eligible
        if (maxFeatureController.surfacingAppOpen.appOpenITCompareSwitch
                || maxFeatureController.surfacingAppOpen.canShowITOrVIAsAppOpen()) {
            placementNames.addAll(interstitialController.appOpenPlacementNames.filterNotNull())
            placementNames.add("RV_BACKFILL")
        }

        // Sort placements after incorporating multipliers
        if (maxFeatureController.surfacingAppOpen.appOpenITCompareSwitch) {
            // Sorting happens only with the compare switch on. With just canShowITOrVIAsAppOpen,
            // APP_OPEN stays first whatever its revenue.
            placementNames.sortWith { name1, name2 ->
                val ad1 = getAdUnitForName(name1)
                val ad2 = getAdUnitForName(name2)
                // Only INTERSTITIAL and RV_BACKFILL get the app open multiplier. For example,
                // APP_OPEN at 0.004 against INTERSTITIAL at 0.005 times 0.7 = 0.0035 keeps
                // APP_OPEN first.
                val adRevenue1 = ((if (ad1 != null) ad1.revenue else 0.0)
                        * (if (name1 == "INTERSTITIAL" || name1 == "RV_BACKFILL") maxFeatureController.surfacingAppOpen.getAppOpenITMultiplier() else 1.0))
                val adRevenue2 = ((if (ad2 != null) ad2.revenue else 0.0)
                        * (if (name2 == "INTERSTITIAL" || name2 == "RV_BACKFILL") maxFeatureController.surfacingAppOpen.getAppOpenITMultiplier() else 1.0))
                adRevenue2.compareTo(adRevenue1)
            }
        }

        for (placementName in placementNames) {
            val adUnit = getAdUnitForName(placementName)
            if (adUnit != null) {
                Logger.d(TAG, "MaxController: getAppOpenPlacementNames -> " + adUnit.name + " : " + adUnit.revenue)
            }
        }

        return placementNames
    }

    /**
     * True if any full-screen controller reports an ad playing; banners are not considered.
     */
    override fun isPlacementPlaying(): Boolean {
        return (interstitialController.isPlacementPlaying
                || maxRewardedVideos.isPlacementPlaying || maxAppOpen.isPlacementPlaying)
    }

    override fun showMediationDebugger() {
        maxPlatform.showMediationDebugger()
    }

    /**
     * When itCachingV3 is on, looks for loaded units named in reloadAdUnits whose cpm is below a
     * threshold and asks their controller to reload them. It handles at most reloadAdUnitCount
     * units.
     */
    fun checkAndReload() {
        Logger.d(TAG, "MaxController: MaxMultipleInterstitials: checkAndReload")

        if (maxFeatureController.itCachingV3.isFeatureEnabled) {
            val reloadAdUnits: List<String> = maxFeatureController.itCachingV3.reloadAdUnits
            var reloadAdUnitCount: Int = maxFeatureController.itCachingV3.reloadAdUnitCount
            // Nothing is done if the budget is zero or no names are configured.
            if (reloadAdUnitCount == 0 || reloadAdUnits.isEmpty()) {
                return
            }

            // Despite the names, both values are compared directly against revenue times 1000, so
            // they act as cpm thresholds.
            val reloadCpmMultiplierForIt = maxFeatureController.itCachingV3.getReloadCpmThresholdForIt()
            val reloadCpmMultiplierForRv = maxFeatureController.itCachingV3.getReloadCpmThresholdForRv()

            // Sorted by ascending revenue, so the lowest-earning units use up the reload budget
            // first.
            val adUnitNames = getNameToAdUnitMap().keys.toMutableList()
            adUnitNames.sortWith(Comparator { name1, name2 ->
                val ad1: AdUnit? = getAdUnitForName(name1)
                val ad2: AdUnit? = getAdUnitForName(name2)
                (ad1?.revenue ?: 0.0).compareTo(ad2?.revenue ?: 0.0)
            })

            for (name in adUnitNames) {
                // Names outside reloadAdUnits, and units that are missing or not loaded, are
                // skipped without using the budget.
                if (reloadAdUnits.contains(name)) {
                    val adUnit = getAdUnitForName(name)
                    if (adUnit == null || !adUnit.loaded) {
                        continue
                    }

                    // A case-insensitive match, so any name containing "interstitial" is judged
                    // against the interstitial threshold.
                    if (name.contains("INTERSTITIAL", true)) {
                        val thresholdCpm = reloadCpmMultiplierForIt
                        Logger.d(TAG, "MaxController: MaxMultipleInterstitials: checkAndReload: name - $name cpm - ${adUnit.revenue * 1000} threshold - $thresholdCpm")

                        val eCPM = adUnit.revenue * 1000
                        var info = ""
                        // For example, with a threshold of 1.5, a revenue of 0.001 gives an eCPM
                        // of 1.0, which triggers a reload and tracks "success". A revenue of 0.002
                        // gives 2.0, so there is no reload and "fail" is tracked.
                        if (eCPM < thresholdCpm) {
                            interstitialController.reload(adUnit.name)
                            info = "success"
                        } else {
                            info = "fail"
                        }

                        // The budget drops for every unit examined, whether it was reloaded or
                        // not.
                        reloadAdUnitCount--
                        val info2 = eCPM.toString() + "" + "@" + thresholdCpm
                        val info1 = adUnit.adUnitId + "@" + adUnit.name
                        admonMediation.mediation.trackAd("multiple_interstitials", "ad_destroy", info, "" , info2, info1)
                    } else if ((name == "VIDEO_1" || name == "VIDEO_2")
                            && maxFeatureController.itCachingV3.isRewardedVideoInclusionEnabled) {
                        val thresholdCpm = reloadCpmMultiplierForRv
                        Logger.d(
                                TAG,
                                "MaxController: MaxMultipleInterstitials: checkAndReload: name - $name cpm - ${adUnit.revenue * 1000} threshold - $thresholdCpm")

                        val eCPM = adUnit.revenue * 1000
                        var info = ""
                        if (eCPM < thresholdCpm) {
                            maxRewardedVideos.reload(adUnit.name)
                            info = "success"
                        } else {
                            info = "fail"
                        }

                        reloadAdUnitCount--
                        val info2 = eCPM.toString() + "" + "@" + thresholdCpm
                        val info1 = adUnit.adUnitId + "@" + adUnit.name
                        admonMediation.mediation.trackAd("multiple_interstitials", "ad_destroy", info, "", info2, info1)
                    }
                }

                // Checked after each name, so the loop stops as soon as the examined units use up
                // the budget.
                if (reloadAdUnitCount <= 0) {
                    break
                }
            }
        }
    }

    /**
     * Rebuilds the merged map on every call, so each sort comparison in this class does two full
     * merges.
     */
    fun getAdUnitForName(placementName: String): AdUnit? {
        return getNameToAdUnitMap()[placementName]
    }

    /**
     * Later putAll calls overwrite earlier ones for the same name. App open wins over rewarded,
     * rewarded over interstitial, and interstitial over banner.
     */
    private fun getNameToAdUnitMap(): HashMap<String, AdUnit> {
        val result: MutableMap<String, AdUnit> = HashMap<String, AdUnit>()

        result.putAll(bannerController.nameToAdUnitMap)
        result.putAll(interstitialController.nameToAdUnitMap)
        result.putAll(maxRewardedVideos.nameToAdUnitMap)
        result.putAll(maxAppOpen.nameToAdUnitMap)

        // The returned HashMap is separate from the controllers' maps, so changing its keys does
        // not affect them. The AdUnit objects inside are the same ones the controllers hold.
        return HashMap<String, AdUnit>(result)
    }

    /**
     * Searches the rewarded, interstitial, banner and app open controllers in that order and
     * returns the first match, or null if no controller knows the id.
     */
    override fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        var adUnit: AdUnit? = maxRewardedVideos.getAdUnitForAdUnitId(adUnitId)
        if (adUnit == null) {
            adUnit = interstitialController.getAdUnitForAdUnitId(adUnitId)
        }
        if (adUnit == null) {
            adUnit = bannerController.getAdUnitForAdUnitId(adUnitId)
        }
        if (adUnit == null) {
            adUnit = maxAppOpen.getAdUnitForAdUnitId(adUnitId)
        }
        return adUnit
    }

    /**
     * Searches in a different order from getAdUnitForAdUnitId: banner (2), interstitial (1),
     * rewarded (3), app open (4). The first controller that knows the id decides the type.
     */
    private fun getMediationAdTypeForAdUnitId(adUnitId: String): Int {
        var name: String? = bannerController.getNameForAdUnitId(adUnitId)
        if (MediationUtil.isValidString(name)) {
            return 2
        }

        name = interstitialController.getNameForAdUnitId(adUnitId)
        if (MediationUtil.isValidString(name)) {
            return 1
        }

        name = maxRewardedVideos.getNameForAdUnitId(adUnitId)
        if (MediationUtil.isValidString(name)) {
            return 3
        }

        name = maxAppOpen.getNameForAdUnitId(adUnitId)
        if (MediationUtil.isValidString(name)) {
            return 4
        }

        Logger.e(TAG, "MaxController: adUnitId not found to be any mediation ad type")
        // None of the callback `when` blocks has a branch for -1, so an unknown id is tracked but
        // routed to no controller.
        return -1
    }

    /**
     * Turns an interpreted ad type into the name used for the ad object given to listeners.
     */
    private fun getMediationAdNameForInterpretedAdType(interpretedAdType: Int): String {
        when (interpretedAdType) {
            1 -> return "INTERSTITIAL"

            2 -> return "BANNER"

            3 -> return "REWARDED"

            4 -> return "APP_OPEN"
            else -> {
                Logger.e(TAG, "MaxController: mediation ad name not found for mediation ad type")
                // An empty name reaches onAdRevenuePaid's listener object when the interpreted
                // type is not 1 to 4.
                return ""
            }
        }
    }

    /**
     * Stores the unit in the controller that matches its mediationAdType. A unit whose class does
     * not fit that type makes the cast throw, which is caught and only logged; other type values
     * are ignored.
     */
    fun updateNameToAdUnitMap(adUnit: AdUnit) {
        try {
            when (adUnit.mediationAdType) {
                2 -> bannerController.updateNameToAdUnitMap(adUnit.name, adUnit as BannerAdUnit)
                1 -> interstitialController.updateNameToAdUnitMap(adUnit.name, adUnit as InterstitialAdUnit)
                3 -> maxRewardedVideos.updateNameToAdUnitMap(adUnit.name, adUnit as VideoAdUnit)
                4 -> maxAppOpen.updateNameToAdUnitMap(adUnit.name, adUnit as AppOpenAdUnit)
                else -> {}
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Could not update AdUnit map from MaxController")
        }
    }

    /**
     * The feature controller pauses before the banner controller; onAppResume resumes them in the
     * same order.
     */
    override fun onAppPause() {
        maxFeatureController.appPause()
        bannerController.appPause()
    }

    /**
     * The pending banner is replayed before the banner controller resumes. App open is tried only
     * when the game status, the session eligibility and canShowAppOpen all allow it.
     */
    override fun onAppResume() {
        maxFeatureController.appResume()
        handleBannerShow()
        bannerController.appResume()

        // Automatically show app open if eligible
        if (admonMediation.admonConfig.getGameStatusToShowAppOpen() && maxFeatureController.surfacingAppOpen.isAppOpenAdsEligibleInTheSession()
                && maxFeatureController.surfacingAppOpen.canShowAppOpen()) {
            showAppOpen()
        }

        // Cleared after app open handling, so showAppOpen and its tracking still see the value set
        // at pause.
        admonMediation.mediation.mediationData.screenAfterAppPause = ""
    }

    fun onPuzzleClear() {
        maxFeatureController.onPuzzleClear()
    }


    // -- AppLovin Callbacks --
    fun onAdRequestStarted(adUnitId: String) {
        // Ids that no controller knows are logged and dropped, so no request tracking or feature
        // notification happens for them.
        val adUnit = getAdUnitForAdUnitId(adUnitId)
        if (adUnit == null) {
            Logger.e(TAG, "MaxController: adUnit not present  in onAdRequestStarted. AdUnitId - $adUnitId")
            return
        }

        Logger.d(TAG, "MaxController: Ad request started - " + adUnit.name)

        // The value is "<adUnitId>@@@<requestCount>"; for example, "abc@@@3".
        val info1 = adUnit.adUnitId + "" + "@@@" + adUnit.requestCount
        admonMediation.mediation.trackAdWithAdUnit(adUnit, "request_start", "success", "", info1)

        admonMediation.featureController.onAdRequest(adUnit.name)
    }

    /**
     * Tracks the load with timing, network and cpm, hands the load to the controller that owns the
     * unit, then notifies the feature controller by unit name.
     */
    fun onAdLoaded(maxAd: MaxAdInfo) {
        val adUnit = getAdUnitForAdUnitId(maxAd.adUnitId)
        if (adUnit == null) {
            Logger.e(TAG, "MaxController: adUnit not present in onAdLoaded. AdUnitId - " + maxAd.adUnitId)
            return
        }

        Logger.d(TAG, "MaxController: Ad loaded - " + adUnit.name)

        val info2 = adUnit.adTimeSinceRequest.toString() + "" + "@" + adUnit.adTimeSinceLoad
        val info3: String = maxAd.networkName + "@" + MediationUtil.formatStringDouble(maxAd.revenue * 1000, "%.6f")
        // A null waterfall name becomes an empty field, so the value always has four "@"-separated
        // parts.
        val info1 = adUnit.adUnitId + "@" + maxAd.networkPlacement + "@" + (maxAd.waterfallName ?: "") + "@" + adUnit.requestCount
        admonMediation.mediation.trackAdWithAdUnit(adUnit, "load", info2, info3, info1)

        when (getMediationAdTypeForAdUnitId(maxAd.adUnitId)) {
            2 -> bannerController.onAdLoaded(maxAd)
            1 -> interstitialController.onAdLoaded(maxAd)
            3 -> maxRewardedVideos.onAdLoaded(maxAd)
            4 -> maxAppOpen.onAdLoaded(maxAd)
        }

        // Called even when the type lookup returned -1 and no controller handled the load.
        admonMediation.featureController.onAdLoaded(adUnit.name)
    }

    /**
     * Tracks the failure with a trimmed error, routes it to the owning controller, then notifies
     * the feature controller.
     */
    fun onAdLoadFailed(adUnitId: String, maxError: String, waterfallName: String?) {
        val adUnit = getAdUnitForAdUnitId(adUnitId)
        if (adUnit == null) {
            Logger.e(TAG, "MaxController: adUnit not present  in onAdLoadFailed. AdUnitId - $adUnitId")
            return
        }

        Logger.d(TAG, "MaxController: Ad load failed - " + adUnit.name + " Error - " + maxError)

        val info2 = adUnit.adTimeSinceRequest.toString() + "" + "@" + adUnit.adTimeSinceLoad
        val info3 = MediationUtil.trimError(maxError)
        // The second field is left empty so the layout matches the load event's
        // "id@placement@waterfall@count"; for example, "abc@@wf@2".
        val info1 = adUnit.adUnitId + "" + "@" + "@" + (waterfallName ?: "") + "@" + adUnit.requestCount
        admonMediation.mediation.trackAdWithAdUnit(adUnit, "load_fail", info2, info3, info1)

        // The banner controller is not given the waterfall name; the other three are.
        when (getMediationAdTypeForAdUnitId(adUnitId)) {
            2 -> bannerController.onAdLoadFailed(adUnitId, maxError)
            1 -> interstitialController.onAdLoadFailed(adUnitId, maxError, waterfallName)
            3 -> maxRewardedVideos.onAdLoadFailed(adUnitId, maxError, waterfallName)
            4 -> maxAppOpen.onAdLoadFailed(adUnitId, maxError, waterfallName)
        }

        admonMediation.featureController.onAdLoadFailed(adUnit.name)
    }

    /**
     * Tracks the view, then calls the display logic of the controller for the type the unit was
     * shown as, and the display properties of the controller that owns the unit.
     */
    fun onAdDisplayed(maxAd: MaxAdInfo) {
        val adUnit = getAdUnitForAdUnitId(maxAd.adUnitId)
        if (adUnit == null) {
            Logger.e(TAG, "MaxController: adUnit not present  in onAdDisplayed. AdUnitId - " + maxAd.adUnitId)
            return
        }

        Logger.d(TAG, "MaxController: Ad view - " + adUnit.name)

        // Three timings joined by "@": time since load, time since view and time since the game's
        // view request.
        val info2 = adUnit.adTimeSinceLoad.toString() + "" + "@" + adUnit.adTimeSinceView + "@" + adUnit.adTimeSinceGameViewRequest
        val info3 = maxAd.networkName + "@" + maxAd.revenue * 1000
        val info1 = adUnit.adUnitId + "@" + maxAd.placement + "@" + (maxAd.waterfallName ?: "") + "@" + adUnit.requestCount + "@" + adUnit.gameViewRequestCount
        admonMediation.mediation.trackAdWithAdUnit(adUnit, "view", info2, info3, info1)
        // Before the properties below clear the unit's loaded network, which force close reads.
        admonMediation.featureController.onAdDisplayed(adUnit)

        val adUnitMediationAdType = getMediationAdTypeForAdUnitId(maxAd.adUnitId)
        // Read from the unit tag set just before show. For example, RV_BACKFILL (type 1) shown
        // through showRewardedVideoPlacement has tag 3, so the rewarded logic runs while the
        // interstitial controller updates its properties.
        val interpretedAdType = adUnit.interpretedAdType
        when (adUnitMediationAdType) {
            1 -> {
                when (interpretedAdType) {
                    4 -> maxAppOpen.onAdDisplayedLogic(maxAd)
                    3 -> maxRewardedVideos.onAdDisplayedLogic(maxAd)
                    else -> interstitialController.onAdDisplayedLogic(maxAd)
                }

                interstitialController.onAdDisplayedProperties(maxAd)
            }

            3 -> {
                when (interpretedAdType) {
                    4 -> maxAppOpen.onAdDisplayedLogic(maxAd)
                    1 -> interstitialController.onAdDisplayedLogic(maxAd)
                    else -> maxRewardedVideos.onAdDisplayedLogic(maxAd)
                }

                maxRewardedVideos.onAdDisplayedProperties(maxAd)
            }

            4 -> {
                when (interpretedAdType) {
                    3 -> maxRewardedVideos.onAdDisplayedLogic(maxAd)
                    1 -> interstitialController.onAdDisplayedLogic(maxAd)
                    else -> maxAppOpen.onAdDisplayedLogic(maxAd)
                }

                maxAppOpen.onAdDisplayedProperties(maxAd)
            }
        }

        // Sound tracking "start" is sent only for interstitial and rewarded units. It is labelled
        // by the shown type, so app open and banner units send nothing.
        if (adUnitMediationAdType == 1 || adUnitMediationAdType == 3) {
            val `interface`: String = MediationUtil.getTrackAdType(adUnit.interpretedAdType)
            val info = "start"
            admonMediation.featureController.soundTracking.sendTracking(`interface`, info)
        }
    }

    /**
     * Same split routing as onAdDisplayed, except banner units also have a branch here and go
     * straight to the banner controller.
     */
    fun onAdDisplayFailed(maxAd: MaxAdInfo, maxError: String) {
        val adUnit = getAdUnitForAdUnitId(maxAd.adUnitId)
        if (adUnit == null) {
            Logger.e(TAG, "MaxController: adUnit not present  in onAdDisplayFailed. AdUnitId - " + maxAd.adUnitId)
            return
        }

        Logger.d(TAG, "MaxController: Ad view failed - " + adUnit.name)

        val info2: String = adUnit.adTimeSinceLoad.toString() + "" + "@" + adUnit.adTimeSinceView + "@" + adUnit.adTimeSinceGameViewRequest
        val info3 = maxAd.networkName + "@" + MediationUtil.trimError(maxError)
        val info1 = adUnit.adUnitId + "@" + maxAd.placement + "@" + (maxAd.waterfallName ?: "") + "@" + adUnit.requestCount + "@" + adUnit.gameViewRequestCount
        admonMediation.mediation.trackAdWithAdUnit(adUnit, "view_fail", info2, info3, info1)

        // Read from the show-time tag, so a failed cross-format show reaches the logic of the
        // format it was shown as.
        val interpretedAdType: Int = adUnit.interpretedAdType
        when (getMediationAdTypeForAdUnitId(maxAd.adUnitId)) {
            1 -> {
                when (interpretedAdType) {
                    4 -> maxAppOpen.onAdDisplayFailedLogic(maxAd, maxError)
                    3 -> maxRewardedVideos.onAdDisplayFailedLogic(maxAd, maxError)
                    else -> interstitialController.onAdDisplayFailedLogic(maxAd, maxError)
                }

                interstitialController.onAdDisplayFailedProperties(maxAd)
            }

            3 -> {
                when (interpretedAdType) {
                    4 -> maxAppOpen.onAdDisplayFailedLogic(maxAd, maxError)
                    1 -> interstitialController.onAdDisplayFailedLogic(maxAd, maxError)
                    else -> maxRewardedVideos.onAdDisplayFailedLogic(maxAd, maxError)
                }

                maxRewardedVideos.onAdDisplayFailedProperties(maxAd)
            }

            2 -> bannerController.onAdDisplayFailed(maxAd, maxError)
            4 -> {
                when (interpretedAdType) {
                    3 -> maxRewardedVideos.onAdDisplayFailedLogic(maxAd, maxError)
                    1 -> interstitialController.onAdDisplayFailedLogic(maxAd, maxError)
                    else -> maxAppOpen.onAdDisplayFailedLogic(maxAd, maxError)
                }

                maxAppOpen.onAdDisplayFailedProperties(maxAd)
            }
        }
    }

    /**
     * Tracks the click, routes it with the same logic and properties split as onAdDisplayed, then
     * tells the feature controller.
     */
    fun onAdClicked(maxAd: MaxAdInfo) {
        val adUnit = getAdUnitForAdUnitId(maxAd.adUnitId)
        if (adUnit == null) {
            Logger.e(TAG, "MaxController: adUnit not present  in onAdDisplayFailed. AdUnitId - " + maxAd.adUnitId)
            return
        }

        Logger.d(TAG, "MaxController: Ad clicked - " + adUnit.name)

        val info1 = adUnit.adUnitId + "@" + maxAd.placement + "@" + (maxAd.waterfallName ?: "") + "@" + adUnit.requestCount + "@" + adUnit.gameViewRequestCount
        admonMediation.mediation.trackAdWithAdUnit(adUnit, "click", "", maxAd.networkName, info1)

        // The tag decides which controller's click logic runs; the owning controller always
        // records the properties.
        val interpretedAdType: Int = adUnit.interpretedAdType
        when (getMediationAdTypeForAdUnitId(maxAd.adUnitId)) {
            1 -> {
                when (interpretedAdType) {
                    4 -> maxAppOpen.onAdClickedLogic(maxAd)
                    3 -> maxRewardedVideos.onAdClickedLogic(maxAd)
                    else -> interstitialController.onAdClickedLogic(maxAd)
                }

                interstitialController.onAdClickedProperties(maxAd)
            }

            3 -> {
                when (interpretedAdType) {
                    4 -> maxAppOpen.onAdClickedLogic(maxAd)
                    1 -> interstitialController.onAdClickedLogic(maxAd)
                    else -> maxRewardedVideos.onAdClickedLogic(maxAd)
                }

                maxRewardedVideos.onAdClickedProperties(maxAd)
            }

            2 -> bannerController.onAdClicked(maxAd)
            4 -> {
                when (interpretedAdType) {
                    3 -> maxRewardedVideos.onAdClickedLogic(maxAd)
                    1 -> interstitialController.onAdClickedLogic(maxAd)
                    else -> maxAppOpen.onAdClickedLogic(maxAd)
                }

                maxAppOpen.onAdClickedProperties(maxAd)
            }
        }

        // Every routed or unrouted click is reported to the feature controller with the value 1.
        admonMediation.featureController.onAdClicked(adUnit, 1)
    }

    /**
     * Only banner units react to expand; any other type is logged and ignored.
     */
    fun onAdExpanded(maxAd: MaxAdInfo) {
        Logger.d(TAG, "MaxController: Ad expanded - " + maxAd.placement)
        if (getMediationAdTypeForAdUnitId(maxAd.adUnitId) == 2) {
            bannerController.onAdExpanded(maxAd)
        }
    }

    fun onAdCollapsed(maxAd: MaxAdInfo) {
        Logger.d(TAG, "MaxController: Ad collapsed - " + maxAd.placement)
        if (getMediationAdTypeForAdUnitId(maxAd.adUnitId) == 2) {
            bannerController.onAdCollapsed(maxAd)
        }
    }

    /**
     * Tracks the close and sends the "end" sound event, then routes the hide. The feature
     * controller is notified last.
     */
    fun onAdHidden(maxAd: MaxAdInfo) {
        val adUnit = getAdUnitForAdUnitId(maxAd.adUnitId)
        if (adUnit == null) {
            Logger.e(TAG, "MaxController: adUnit not present  in onAdHidden. AdUnitId - " + maxAd.adUnitId)
            return
        }

        Logger.d(TAG, "MaxController: Ad hidden - " + adUnit.name)

        val info1 = adUnit.adUnitId + "@" + maxAd.placement + "@" + (maxAd.waterfallName ?: "") + "@" + adUnit.requestCount + "@" + adUnit.gameViewRequestCount
        admonMediation.mediation.trackAdWithAdUnit(adUnit, "close", "", maxAd.networkName, info1)

        // The "end" sound event pairs with the "start" sent in onAdDisplayed for the same types.
        val adUnitMediationAdType = getMediationAdTypeForAdUnitId(maxAd.adUnitId)
        if (adUnitMediationAdType == 1 || adUnitMediationAdType == 3) {
            val `interface`: String = MediationUtil.getTrackAdType(adUnit.interpretedAdType)
            val info = "end"
            admonMediation.featureController.soundTracking.sendTracking(`interface`, info)
        }

        // A rewarded unit shown as rewarded gets only hidden logic here; its reward comes through
        // onUserRewarded.
        val interpretedAdType: Int = adUnit.interpretedAdType
        when (adUnitMediationAdType) {
            1 -> {
                when (interpretedAdType) {
                    4 -> maxAppOpen.onAdHiddenLogic(maxAd)
                    // An interstitial-type unit shown as rewarded is rewarded when it closes,
                    // before its hidden logic runs, because onUserRewarded ignores type 1 units.
                    3 -> {
                        maxRewardedVideos.onUserRewardedLogic(maxAd)
                        maxRewardedVideos.onAdHiddenLogic(maxAd)
                    }

                    else -> interstitialController.onAdHiddenLogic(maxAd)
                }

                interstitialController.onAdHiddenProperties(maxAd)
            }

            3 -> {
                when (interpretedAdType) {
                    4 -> maxAppOpen.onAdHiddenLogic(maxAd)
                    1 -> interstitialController.onAdHiddenLogic(maxAd)
                    else -> maxRewardedVideos.onAdHiddenLogic(maxAd)
                }

                maxRewardedVideos.onAdHiddenProperties(maxAd)
            }

            4 -> {
                when (interpretedAdType) {
                    3 -> {
                        maxRewardedVideos.onUserRewardedLogic(maxAd)
                        maxRewardedVideos.onAdHiddenLogic(maxAd)
                    }

                    1 -> interstitialController.onAdHiddenLogic(maxAd)
                    else -> maxAppOpen.onAdHiddenLogic(maxAd)
                }

                maxAppOpen.onAdHiddenProperties(maxAd)
            }
        }

        // Runs for every known unit, including banners, after the controller work.
        admonMediation.featureController.onAdHidden()
    }

    /**
     * Only type 3 units are rewarded here. The feature controller is notified for any type, even
     * an unknown id.
     */
    fun onUserRewarded(maxAd: MaxAdInfo) {
        Logger.d(TAG, "MaxController: User rewarded - " + maxAd.placement)

        if (getMediationAdTypeForAdUnitId(maxAd.adUnitId) == 3) {
            maxRewardedVideos.onUserRewardedLogic(maxAd)
            maxRewardedVideos.onUserRewardedProperties(maxAd)
        }

        admonMediation.featureController.onUserRewarded()
    }

    /**
     * Runs for each paid impression. It fires ILRD tracking, view cpm tracking and feature
     * updates, schedules the banner no-ad check, records the last ad view and then informs the SDK
     * listener.
     */
    fun onAdRevenuePaid(maxAd: MaxAdInfo) {
        Logger.d(TAG, "MaxController: ILRD: Ad Revenue Paid - " + maxAd.placement)
        val adUnit = getAdUnitForAdUnitId(maxAd.adUnitId)
        if (adUnit == null) {
            Logger.e(TAG, "AdUnit is null in onAdRevenuePaid")
            return
        }

        val mediationAdType: Int = getMediationAdTypeForAdUnitId(maxAd.adUnitId)
        // Both names come from the interpreted type, so an interstitial unit shown as rewarded is
        // reported as REWARDED.
        val admonAdType: String = getMediationAdNameForInterpretedAdType(adUnit.interpretedAdType)
        val trackAdType: String = MediationUtil.getTrackAdType(adUnit.interpretedAdType)

        // Fire ILRD
        val encryptedCpm: String? = maxAd.encryptedCpm
        // A missing encrypted cpm becomes an empty string, which makes the revenue field below
        // fall back to the raw revenue.
        val encCpm = if (encryptedCpm != null) encryptedCpm else ""
        // The value is "<network>.<screen><suffix>"; for example, "net.menu.w2e" for an
        // interstitial unit other than RV_BACKFILL shown as rewarded.
        val position: String = maxAd.networkName + "." + admonMediation.applicationData.screen + getChainingParameter(adUnit)
        val revenue = if (encCpm.isEmpty()) "" + maxAd.revenue else encCpm
        admonMediation.mediation.trackILRD(maxAd.networkPlacement, maxAd.placement, maxAd.adUnitId, position, maxAd.adReviewCreativeId ?: "", revenue)

        // The banner (2) and unknown (-1) types skip view cpm tracking.
        if (mediationAdType == 1 || mediationAdType == 3
                || mediationAdType == 4) {
            sendViewCpmTracking(adUnit, maxAd)
        }

        // MaxMultipleInterstitials
        if (maxFeatureController.itCachingV3.isFeatureEnabled) {
            // Only ads shown as interstitials are tracked
            if (adUnit.interpretedAdType == 1) {
                sendItViewCpmTracking(adUnit, maxAd)
            }
        }

        // The feature controller gets raw revenue, while the Max feature controller gets revenue
        // times 1000 together with the owning type.
        admonMediation.featureController.onImpressionReceived(adUnit, maxAd.revenue, 1)

        maxFeatureController.onImpressionReceived(mediationAdType, maxAd.revenue * 1000)

        // No ad check for banner
        if (adUnit.mediationAdType == 2) {
            // The no-ad check runs only for banners, 30000 ms after the impression.
            ExecutorUtil.scheduleTask({
                // If the banner's time since load has reached 30 by then, no fresh banner has
                // loaded since this impression, so no_ad is tracked with that time.
                if (bannerController.getAdTimeSinceLoad(adUnit) >= 30L) {
                    // Banner not reloaded within 30 seconds, track as no_ad
                    admonMediation.mediation.trackAdWithAdUnit(
                            adUnit,
                            "no_ad",
                            adUnit.adTimeSinceLoad.toString() + "" ,
                            "",
                            "")
                }
            },
                    30000L,
                    { error ->
                        // Failures are only logged, never rethrown.
                        Logger.e(
                            "Mediation: Max:",
                            "Could not schedule no ad tracking", error
                        )
                    })
        }

        // Only banner impressions are passed on to the banner controller's revenue handling.
        if (mediationAdType == 2) {
            bannerController.onAdRevenuePaid(maxAd)
        }

        // Track impression in session and most recent
        admonMediation.applicationData.setLastAdViewName(trackAdType)
        // Runs for every known unit type, so banners also update the last ad view name and time.
        admonMediation.applicationData.setLastAdViewTime()

        // SDK callback
        admonMediation.mediationListeners?.onAdRevenuePaid(MediationUtil.createAdmonAd(maxAd, admonAdType))
    }

    /**
     * Gives the suffix for the ILRD position. It is ".w2e" for an interstitial unit (not
     * RV_BACKFILL) shown as rewarded, ".app_open" for an interstitial unit shown as app open, and
     * ".inter" for RV_BACKFILL or a rewarded unit shown as interstitial. Otherwise it is empty.
     */
    private fun getChainingParameter(adUnit: AdUnit): String {
        var chainingParameter = ""
        if (adUnit.mediationAdType == 1) {
            if (adUnit.interpretedAdType == 3
                    && adUnit.name != "RV_BACKFILL") {
                chainingParameter = ".w2e"
            } else if (adUnit.interpretedAdType == 4) {
                chainingParameter = ".app_open"
            } else if (adUnit.interpretedAdType == 1
                    && adUnit.name == "RV_BACKFILL") {
                chainingParameter = ".inter"
            }
        } else if (adUnit.mediationAdType == 3) {
            if (adUnit.interpretedAdType == 1) {
                chainingParameter = ".inter"
            }
        }

        return chainingParameter
    }

    private fun sendViewCpmTracking(adUnit: AdUnit, maxAd: MaxAdInfo) {
        val builderName = StringBuilder()
        val builderNetwork = StringBuilder()
        val builderCpm = StringBuilder()

        // Interstitial
        val interstitialPlacementNames = interstitialController.interstitialPlacementNames
        // Only loaded units are listed; missing or unloaded names leave no entry.
        for (placementName in interstitialPlacementNames) {
            val placementAdUnit = getAdUnitForName(placementName)
            if (placementAdUnit == null || !placementAdUnit.loaded) {
                continue
            }

            builderName.append(placementName).append("#")
            builderNetwork.append(placementAdUnit.loadedNetwork).append("#")
            builderCpm.append(placementAdUnit.revenue * 1000).append("#")
        }

        // Remove trailing #
        if (builderName.length > 0 && builderName[builderName.length - 1] == '#') {
            // The check looks only at builderName but trims all three strings, which stays correct
            // because every entry adds one "#" to each.
            builderName.deleteCharAt(builderName.length - 1)
            builderNetwork.deleteCharAt(builderNetwork.length - 1)
            builderCpm.deleteCharAt(builderCpm.length - 1)
        }

        // All AdTypes separated by @
        builderName.append("@")
        // The group separator is added even to an empty group, so the group positions stay fixed.
        builderNetwork.append("@")
        builderCpm.append("@")

        // Video
        val videoPlacementNames = listOf(
                "VIDEO_1",
                "VIDEO_2")
        for (placementName in videoPlacementNames) {
            val placementAdUnit = getAdUnitForName(placementName)
            if (placementAdUnit == null || !placementAdUnit.loaded) {
                continue
            }

            builderName.append(placementName).append("#")
            builderNetwork.append(placementAdUnit.loadedNetwork).append("#")
            builderCpm.append(placementAdUnit.revenue * 1000).append("#")
        }

        // Remove trailing #
        if (builderName.length > 0 && builderName[builderName.length - 1] == '#') {
            builderName.deleteCharAt(builderName.length - 1)
            builderNetwork.deleteCharAt(builderNetwork.length - 1)
            builderCpm.deleteCharAt(builderCpm.length - 1)
        }

        // All AdTypes separated by @
        builderName.append("@")
        builderNetwork.append("@")
        builderCpm.append("@")

        // Video backfill
        var placementAdUnit =
                getAdUnitForName("RV_BACKFILL")
        // The backfill group holds at most one entry.
        if (placementAdUnit != null && placementAdUnit.loaded) {
            builderName.append("RV_BACKFILL").append("#")
            builderNetwork.append(placementAdUnit.loadedNetwork).append("#")
            builderCpm.append(placementAdUnit.revenue * 1000).append("#")
        }

        // Remove trailing #
        if (builderName.length > 0 && builderName[builderName.length - 1] == '#') {
            builderName.deleteCharAt(builderName.length - 1)
            builderNetwork.deleteCharAt(builderNetwork.length - 1)
            builderCpm.deleteCharAt(builderCpm.length - 1)
        }

        // All AdTypes separated by @
        builderName.append("@")
        builderNetwork.append("@")
        builderCpm.append("@")

        // App Open
        placementAdUnit = getAdUnitForName("APP_OPEN")
        if (placementAdUnit != null && placementAdUnit.loaded) {
            builderName.append("APP_OPEN").append("#")
            builderNetwork.append(placementAdUnit.loadedNetwork).append("#")
            builderCpm.append(placementAdUnit.revenue * 1000).append("#")
        }

        // This event carries the unit's retryCount in the fourth field, where the callback events
        // carry requestCount.
        val info3 = adUnit.adUnitId + "@" + maxAd.placement + "@" + (maxAd.waterfallName ?: "") + "@" + adUnit.retryCount + "@" + adUnit.gameViewRequestCount
        admonMediation.mediation.trackAd(MediationUtil.getTrackAdType(adUnit.interpretedAdType), "view_cpm", builderName.toString(), builderNetwork.toString(), builderCpm.toString(), info3)
    }

    /**
     * Tracks an interstitial impression for itCachingV3 with counts, the shown revenue, the unit's
     * identity and the cpms of all candidates.
     */
    private fun sendItViewCpmTracking(adUnit: AdUnit, maxAd: MaxAdInfo) {
        // Starts from the number of loaded interstitial units.
        var requiredCountOfShows: Int =
                interstitialController.loadedAdUnitCount

        // Count the current ad unit as well if it is an interstitial no longer marked as loaded
        if (!adUnit.loaded && adUnit.mediationAdType == 1) {
            // The interstitial being shown may already be marked as unloaded, so it is added back.
            // For example, 2 still loaded plus the shown one gives 3.
            requiredCountOfShows++
        }

        // Entity 1: Ad related parameters
        var info1 = requiredCountOfShows
                .toString() + "" + "@" + interstitialController.interstitialPlacementNames.size + "@"

        // Entity 2: Logging shown cpm
        val info2: String = maxAd.revenue.toString() + ""

        // Entity 3: Ad unit id and name
        val info3 = adUnit.adUnitId + "@" + adUnit.name

        // Entity 4: Extra info
        var info4 = ""
        // Adds the two inclusion flags to info1, giving for example "3@4@true@false" with 4
        // placement names, backfill inclusion on and video inclusion off.
        if (maxFeatureController.itCachingV3.isFeatureEnabled) {
            info1 = (info1 + maxFeatureController.itCachingV3.isRewardedVideoBackfillInclusionEnabled.toString() + "@"
                    + maxFeatureController.itCachingV3.isRewardedVideoInclusionEnabled)

            val bfCpm: Double
            val v1Cpm: Double
            val v2Cpm: Double
            // Missing units count as cpm 0.0 and print as "0.000000".
            var placementAdUnit = getAdUnitForName("RV_BACKFILL")
            bfCpm = if (placementAdUnit == null) 0.0 else placementAdUnit.revenue * 1000
            placementAdUnit = getAdUnitForName("VIDEO_1")
            v1Cpm = if (placementAdUnit == null) 0.0 else placementAdUnit.revenue * 1000
            placementAdUnit = getAdUnitForName("VIDEO_2")
            v2Cpm = if (placementAdUnit == null) 0.0 else placementAdUnit.revenue * 1000
            // The interstitial controller's cpm data is followed by the backfill and both video
            // cpms to six decimals, each with its label; for example,
            // "…@VI-1.500000@RV1-0.000000@RV2-2.250000".
            info4 = ("" + interstitialController.getCPMDataForAllAdUnits() + "@VI-" + MediationUtil.formatStringDouble(bfCpm, "%.6f")
                    + "@RV1-" + MediationUtil.formatStringDouble(v1Cpm, "%.6f")
                    + "@RV2-" + MediationUtil.formatStringDouble(v2Cpm, "%.6f"))
        }

        // Fire tracking
        admonMediation.mediation.trackAd("multiple_interstitials", "view_cpm", info1, info4, info2, info3)
    }

    /**
     * Ids that no controller knows are logged and dropped.
     */
    fun onCreativeIdGenerated(creativeId: String, maxAd: MaxAdInfo) {
        val adUnit = getAdUnitForAdUnitId(maxAd.adUnitId)
        if (adUnit == null) {
            Logger.e(TAG, "MaxController: adUnit not present  in onCreativeIdGenerated. AdUnitId - " + maxAd.adUnitId)
            return
        }

        Logger.d(TAG, "MaxController: onCreativeIdGenerated $creativeId")
        // The tracked creative id is maxAd.adReviewCreativeId, or empty when it is null. The
        // creativeId argument only appears in the log line above.
        admonMediation.mediation.trackCreativeWithAdUnit(adUnit, maxAd.adReviewCreativeId ?: "", maxAd.networkName, maxAd.networkPlacement, "", "" + maxAd.revenue)
    }

    companion object {
        private const val TAG = "Mediation: Max:"
    }
}
