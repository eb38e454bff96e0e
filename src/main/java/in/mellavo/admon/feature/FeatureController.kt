/*
 * Routes app and ad lifecycle events to a set of feature modules and merges their session
 * payloads. initialize reads the config flags once to decide which optional features start, while
 * the banner, interstitial and rewarded controllers are always started. Most event hooks hand work
 * for the historical client to ExecutorUtil as a background task and log failures instead of
 * throwing, while force-close and rewarded calls run on the caller's thread. onAdOpportunity reads
 * a JSON payload, counts loaded placements and reports a game view request.
 */
package `in`.mellavo.admon.feature

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.FeaturePlatform
import `in`.mellavo.admon.getFeaturePlatform
import `in`.mellavo.admon.feature.banner.BannerFeatureController
import `in`.mellavo.admon.feature.forceClose.ForceClose
import `in`.mellavo.admon.feature.historicalClient.HistoricalClient
import `in`.mellavo.admon.feature.interstitial.InterstitialFeatureController
import `in`.mellavo.admon.feature.limitedAdTypesInit.LimitedAdTypesInit
import `in`.mellavo.admon.feature.soundTracking.SoundTracking
import `in`.mellavo.admon.feature.uidIntegration.UIDIntegration
import `in`.mellavo.admon.feature.video.RewardedVideoFeatureController
import `in`.mellavo.admon.feature.video.reducedRewardedVideo.ReducedRewardedVideo
import `in`.mellavo.admon.feature.video.rvCaching.RVCaching
import `in`.mellavo.admon.model.AdUnit
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

class FeatureController {

    /**
     * The package-qualified call is needed because an unqualified getFeaturePlatform() inside this
     * class would resolve to the member below, which reads this field before it is assigned.
     */
    private val featurePlatform = `in`.mellavo.admon.getFeaturePlatform()

    fun getFeaturePlatform(): FeaturePlatform = featurePlatform

    private val forceClose = ForceClose()

    /**
     * Unlike the private controllers, this and the next three modules are public, so outside code
     * can reach them directly as well as through the hooks here.
     */
    val historicalClient = HistoricalClient()

    val limitedAdTypesInit = LimitedAdTypesInit()

    val soundTracking = SoundTracking()

    val uidIntegration = UIDIntegration()

    private val bannerFeatureController = BannerFeatureController()

    private val interstitialFeatureController = InterstitialFeatureController()

    private val rewardedVideoFeatureController = RewardedVideoFeatureController()

    /**
     * The feature flags are checked only here, so a feature whose flag is off at this call is
     * never initialized by this class, though the hooks below still forward events to forceClose
     * and historicalClient.
     */
    fun initialize() {
        Logger.d("Feature:", "FeatureController: initialize")
        val dataBaseHelper = DataBaseHelper()
        // When the helper has no usable database, historicalClient is left uninitialized, yet the
        // event hooks below still call it.
        if (dataBaseHelper.isInitialized) {
            historicalClient.initialize(dataBaseHelper.database, dataBaseHelper.primitiveSettings)
        }
        if (AdmonMediation.getInstance().admonConfig.featureForceClose()) {
            forceClose.initialize()
        }
        if (AdmonMediation.getInstance().admonConfig.featureLimitedAdTypesInit()) {
            limitedAdTypesInit.initialize()
        }
        if (AdmonMediation.getInstance().admonConfig.featureSoundTracking()) {
            soundTracking.initialize()
        }
        if (AdmonMediation.getInstance().admonConfig.featureUIDIntegration()) {
            uidIntegration.initialize()
        }
        bannerFeatureController.initialize()
        interstitialFeatureController.initialize()
        rewardedVideoFeatureController.initialize()
    }

    /**
     * Each sub-controller receives the previous one's result, so the rewarded controller sees
     * whatever the banner and interstitial controllers added; for example, an empty input passes
     * banner, then interstitial, then rewarded.
     */
    fun getSessionData(data: JsonObject): JsonObject {
        // The parameter is shadowed by a var so each step's returned object can replace it.
        var data = data
        data = bannerFeatureController.getSessionData(data)
        data = interstitialFeatureController.getSessionData(data)
        data = rewardedVideoFeatureController.getSessionData(data)
        return data
    }

    fun getGrantApprovedData():JsonObject {
        // Starts from an empty object, so the result holds only what the rewarded controller adds.
        var data:JsonObject = JsonObject(mapOf())
        data = rewardedVideoFeatureController.getGrantApprovedData(data)
        return data
    }

    /**
     * Delegates on every read and keeps no reference of its own, so it always reflects the
     * rewarded controller's current instance.
     */
    val reducedRewardedVideo: ReducedRewardedVideo
        get() = rewardedVideoFeatureController.reducedRewardedVideo

    val rvCaching: RVCaching
        get() = rewardedVideoFeatureController.rvCaching


    fun onAppPause() {
        // The task runs asynchronously; the method returns before the historical client is
        // updated, and any error goes to the logging callback instead of the caller.
        ExecutorUtil.executeTask({
            historicalClient.onAppPause()
        }) { error ->
            Logger.e("Mediation: Max:", "FeatureController: Could not call onAppPause", error)
        }
    }

    fun onAppResume() {
        // Runs synchronously on the calling thread, unlike the historical-client hooks.
        forceClose.onAppResume()
    }

    fun onPuzzleClear(data: JsonObject) {
        ExecutorUtil.executeTask({
            historicalClient.onPuzzleClear(data)
        }) { error ->
            Logger.e("Mediation: Max:", "FeatureController: Could not call onPuzzleClear", error)
        }
        // This runs immediately on the caller's thread, so it may finish before the queued
        // historical update does.
        rewardedVideoFeatureController.onPuzzleClear()
    }

    fun onRuntimeUpdated() {
        bannerFeatureController.onRuntimeUpdated()
    }

    fun onPopupDismissed(data: JsonObject) {
        rewardedVideoFeatureController.onPopupDismissed(data)
    }

    fun onAdRequest(adUnitName: String) {
        ExecutorUtil.executeTask({
            historicalClient.onAdRequest(adUnitName)
        }) { error ->
            Logger.e("Mediation: Max:", "FeatureController: Could not call onAdRequest", error)
        }
    }

    fun onAdLoaded(adUnitName: String) {
        ExecutorUtil.executeTask({
            historicalClient.onAdLoaded(adUnitName)
        }) { error ->
            Logger.e("Mediation: Max:", "FeatureController: Could not call onAdLoaded", error)
        }
    }

    fun onAdLoadFailed(adUnitName: String) {
        ExecutorUtil.executeTask({
            historicalClient.onAdLoadFailed(adUnitName)
        }) { error ->
            Logger.e("Mediation: Max:", "FeatureController: Could not call onAdLoadFailed", error)
        }
    }

    fun onAdDisplayed(adUnit: AdUnit) {
        // Both flags require mediationAdType 3 and differ only in interpretedAdType (3 or 1), so
        // at most one can be true; any other pair leaves both false.
        val isNativeMax = adUnit.mediationAdType == 3 && adUnit.interpretedAdType == 3
        val isNativeLibrary = adUnit.mediationAdType == 3 && adUnit.interpretedAdType == 1
        forceClose.onAdDisplayed(adUnit.interpretedAdType, adUnit.loadedNetwork, isNativeMax, isNativeLibrary)
    }

    fun onAdClicked(adUnit: AdUnit, mediationSource: Int) {
        ExecutorUtil.executeTask({
            historicalClient.onAdClick(adUnit.mediationAdType, adUnit.interpretedAdType, mediationSource, adUnit.name)
        }) { error ->
            Logger.e("Mediation: Max:", "FeatureController: Could not call onAdClicked", error)
        }
        // The click is queued for the historical client but passed to forceClose at once.
        forceClose.onAdClicked()
    }

    fun onUserRewarded() {
        forceClose.onUserRewarded()
    }

    fun onAdHidden() {
        ExecutorUtil.executeTask({
            historicalClient.onAdHidden()
        }) { error ->
            Logger.e("Mediation: Max:", "FeatureController: Could not call onAdHidden", error)
        }
    }

    fun onImpressionReceived(adUnit: AdUnit, revenue: Double, mediationSource: Int) {
        ExecutorUtil.executeTask({
            historicalClient.onImpressionReceived(adUnit.name, adUnit.mediationAdType, adUnit.interpretedAdType, mediationSource, revenue)
        }) { error ->
            Logger.e("Mediation: Max:", "FeatureController: Could not call onImpressionReceived", error)
        }
    }

    fun onAudioImpressionReceived(placementName: String, revenue: Double, mediationSource: Int) {
        ExecutorUtil.executeTask({
            // There is no AdUnit here, so the placement name stands in for the unit name and fixed
            // type codes 6 and 6 fill both type arguments.
            historicalClient.onImpressionReceived(placementName, 6, 6, mediationSource, revenue)
        }) { error ->
            Logger.e("Mediation: Max:", "FeatureController: Could not call onAudioImpressionReceived", error)
        }
    }

    fun onAdOpportunity(data: JsonObject) {
        try {
            // A missing or non-boolean value counts as no cooldown, so the counting and tracking
            // below proceed.
            val cooldownActive = data["coolDownStatus"]?.jsonPrimitive?.booleanOrNull ?: false
            val adType = data["adType"]?.jsonPrimitive?.contentOrNull ?: ""
            
            var placements: List<String> = ArrayList()
            var adTypeString = ""
            // Any other adType leaves placements empty, so the validity check below returns before
            // anything is tracked.
            when (adType) {
                "REWARDED" -> {
                    adTypeString = "w2e"
                    // The not-null assertion throws if the mediation controller is null; the outer
                    // catch logs that and the event is dropped.
                    placements = AdmonMediation.getInstance().mediation.mediationController!!.getRewardedVideoPlacementNames()
                }
                "INTERSTITIAL" -> {
                    adTypeString = "interstitial"
                    placements = AdmonMediation.getInstance().mediation.mediationController!!.getInterstitialPlacementNames()
                }
            }
            if (!MediationUtil.isValidList(placements)) {
                return
            }
            // The first placement's unit represents the whole ad type: it gets the tracking call
            // and the request counters below. If the name has no unit, nothing is tracked.
            val adUnit = AdmonMediation.getInstance().mediation.mediationController!!.getAdUnitForName(placements[0]) ?: return
            
            if (adType == "INTERSTITIAL") {
                // Availability tracking is sent even while the cooldown is active; only the steps
                // below depend on it.
                interstitialFeatureController.itAvailableTracking.sendTracking(adUnit, cooldownActive)
            }
            
            if (!cooldownActive) {
                // Count placements that currently have a loaded ad
                var activeCount = 0
                // Names with no ad unit are skipped. For example, with placements A, B and C where
                // A and C are loaded, activeCount is 2.
                for (placement in placements) {
                    val placementAdUnit = AdmonMediation.getInstance().mediation.mediationController!!.getAdUnitForName(placement) ?: continue
                    if (placementAdUnit.loaded) {
                        activeCount++
                    }
                }

                adUnit.incGameViewRequestCount()
                adUnit.setGameViewRequestTimeStamp()
                // Writes the updated unit back into the name map so later lookups see the new
                // count and timestamp.
                AdmonMediation.getInstance().mediation.mediationController!!.updateNameToAdUnitMap(adUnit)

                var adsRequested = 0
                if (adType == "INTERSTITIAL") {
                    AdmonMediation.getInstance().applicationData.incInterstitialGameViewRequestCount()
                    // Read after the increment, so the first request in the app reports 1.
                    adsRequested = AdmonMediation.getInstance().applicationData.interstitialGameViewRequestCount
                } else if (adType == "REWARDED") {
                    AdmonMediation.getInstance().applicationData.incRewardedVideoGameViewRequestCount()
                    adsRequested = AdmonMediation.getInstance().applicationData.rewardedVideoGameViewRequestCount
                }

                // The counts are passed as strings, with an empty fourth argument, alongside the
                // current screen from applicationData.
                AdmonMediation.getInstance().mediation.trackAd(
                    adTypeString,
                    "game_view_request",
                    AdmonMediation.getInstance().applicationData.screen,
                    "",
                    activeCount.toString(),
                    adsRequested.toString()
                )
            }
        } catch (e: java.lang.Exception) {
            Logger.e("Mediation: Max:", "Could not parse data for puzzle clear in feature controller", e)
        }
    }

    fun onPurchase(data: JsonObject) {
        try {
            // A missing amount or flag becomes 0.0 or false, and the purchase is still recorded.
            val purchaseAmount = data["purchaseAmount"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            val isSubscription = data["isSubscription"]?.jsonPrimitive?.booleanOrNull ?: false
            ExecutorUtil.executeTask({
                historicalClient.updateUserPurchase(purchaseAmount, isSubscription)
            }) { error ->
                Logger.e("Mediation: Max:", "FeatureController: Could not call onPurchase", error)
            }
        } catch (e: Exception) {
            // Only parsing and scheduling are covered here; errors inside the queued task go to
            // the task's own error callback.
            Logger.e("Mediation: Max:", "Could not parse data for purchase in feature controller", e)
        }
    }
}
