/*
 * Decides from an experiment variant whether the SDK initializes only the ad units configured for
 * this session, and supplies those ids. getSessionAdUnitIds fills four per-format lists from
 * MediationConfig, dropping blank ids, and returns them combined. checkAndVerifyAdUnit and
 * sendTracking read those same lists, so they see ids only after getSessionAdUnitIds has run.
 * While the feature is off, every ad unit passes verification.
 */
package `in`.mellavo.admon.mediation.max.feature.selectiveInit

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.mediation.config.MediationConfig
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger

class SelectiveInit : FeatureInterface {

    var isFeatureEnabled = false
        private set

    private val bannerAdUnitIds: MutableList<String> = ArrayList()
    private val interstitialAdUnitIds: MutableList<String> = ArrayList()
    private val rewardedVideoAdUnitIds: MutableList<String> = ArrayList()
    private val appOpenAdUnitIds: MutableList<String> = ArrayList()

    override fun initialize() {
        Logger.d("Mediation: Max: Feature:", "SelectiveInit: initialize")
        updateEligibility()
    }

    /**
     * No runtime string is used, and initialize goes straight to eligibility without calling this.
     */
    override fun loadRuntime(): Boolean {
        return true
    }

    override fun updateEligibility() {
        Logger.d("Mediation: Max: Feature:", "SelectiveInit: updateEligibility")

        // Variant 0 leaves the feature off and sends no eligibility health report; any other
        // variant enables it.
        if (AdmonMediation.instance.admonConfig.getExperimentVariant("admon_selective_init") == 0) {
            return
        }

        //no health conditions
        FeatureHealth.checkEligibility(
            "SelectiveInit",
            true,
            "",
            ""
        )

        isFeatureEnabled = true
        Logger.d("Mediation: Max: Feature:", "SelectiveInit: feature enabled")
    }

    fun getSessionAdUnitIds(): List<String> {
        val mediationConfig: MediationConfig = AdmonMediation.instance.mediation.mediationConfig
        bannerAdUnitIds.addAll(mediationConfig.getBannerAdUnit())

        // Drops ids that are empty after trimming, such as " " or "".
        bannerAdUnitIds.removeAll { !it.trim().isNotEmpty() }

        interstitialAdUnitIds.addAll(mediationConfig.getInterstitialAdUnit())
        interstitialAdUnitIds.removeAll { !it.trim().isNotEmpty() }

        rewardedVideoAdUnitIds.addAll(mediationConfig.getVideoAdUnit())
        // Rewarded backfill units join the rewarded list, so they are allowed and tracked together
        // with the video units.
        rewardedVideoAdUnitIds.addAll(mediationConfig.getRvBackfillAdUnit())

        rewardedVideoAdUnitIds.removeAll { !it.trim().isNotEmpty() }

        appOpenAdUnitIds.addAll(mediationConfig.getAppOpenAdUnit())
        appOpenAdUnitIds.removeAll { !it.trim().isNotEmpty() }

        // Builds a fresh list in banner, interstitial, rewarded, app-open order; the member lists
        // keep their ids for later checks.
        val sessionAdUnitIds: MutableList<String> = ArrayList()
        sessionAdUnitIds.addAll(bannerAdUnitIds)
        sessionAdUnitIds.addAll(interstitialAdUnitIds)
        sessionAdUnitIds.addAll(rewardedVideoAdUnitIds)
        sessionAdUnitIds.addAll(appOpenAdUnitIds)

        return sessionAdUnitIds
    }

    fun checkAndVerifyAdUnit(adUnitId: String): Boolean {
        // With the feature off, no ad unit is filtered out.
        if (!isFeatureEnabled) return true

        var isValidAdUnit = (bannerAdUnitIds.contains(adUnitId) ||
                interstitialAdUnitIds.contains(adUnitId) ||
                rewardedVideoAdUnitIds.contains(adUnitId) ||
                appOpenAdUnitIds.contains(adUnitId))

        // An id absent from all four lists is logged through trackDebug as a skip, and the caller
        // receives false.
        if (!isValidAdUnit) {
            AdmonMediation.instance.mediation.trackDebug(
                "SelectiveInit",
                "skip",
                adUnitId, "", "", ""
            )
        }
        return isValidAdUnit
    }

    fun sendTracking() {
        // Tracking is sent only when the config enables this feature, and it labels the session
        // selective_init or normal_init according to isFeatureEnabled.
        if (!AdmonMediation.instance.admonConfig.featureSelectiveInitEnabled()) return

        val selectInit =
            if (isFeatureEnabled) "selective_init" else "normal_init"

        // Each format's ids are sent as one '@'-joined string, so ["a","b"] becomes "a@b".
        val bannerAdUnitsList = bannerAdUnitIds.joinToString("@")
        val interstitialAdUnitsList = interstitialAdUnitIds.joinToString("@")
        val rvAdUnitsList = rewardedVideoAdUnitIds.joinToString("@")
        val mediationController = AdmonMediation.instance.mediation.mediationController
        // A null maxController, feature controller or surfacingAppOpen makes the comparison with
        // true fail, which counts as not eligible.
        val isAppOpenEligible = mediationController!!.maxController
            ?.maxFeatureControllerInstance
            ?.surfacingAppOpen
            ?.isAppOpenAdsEligibleInTheSession() == true
        // App-open ids are reported only for an eligible session; otherwise an empty string is
        // sent.
        val appopenAdUnitsList =
            if (isAppOpenEligible) appOpenAdUnitIds.joinToString("@") else ""

        AdmonMediation.instance.mediation.trackAd(
            "selective_init",
            selectInit,
            bannerAdUnitsList,
            interstitialAdUnitsList,
            rvAdUnitsList,
            appopenAdUnitsList
        )
    }
}
