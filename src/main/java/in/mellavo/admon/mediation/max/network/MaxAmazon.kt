/*
 * Decides for each ad format whether Amazon bidding is enabled, and runs the one-time Amazon SDK
 * setup. The constructor computes eligibility once. It reads a platform-specific runtime config
 * string, parses it into ints, checks them against the user's variant through FeatureUtil, and
 * also requires that format's Amazon slot ids to be valid. The results are exposed through
 * read-only properties. initialize later passes the app id to the MAX controller's platform
 * object.
 */
package `in`.mellavo.admon.mediation.max.network

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class MaxAmazon {
    /**
     * Becomes true only after initializeAmazon has been called; an invalid app id leaves it false,
     * so a later initialize call tries again.
     */
    private var initDone = false

    /**
     * These start false and only the load*Runtime methods set them to true; nothing here resets
     * them.
     */
    private var bannerEligible = false
    private var interstitialEligible = false
    private var rewardedVideoEligible = false

    val isBannerEligible: Boolean
        get() = bannerEligible

    val isInterstitialEligible: Boolean
        get() = interstitialEligible

    val isRewardedVideoEligible: Boolean
        get() = rewardedVideoEligible

    /**
     * Runs in the constructor, so the runtime config must already be loaded when this object is
     * created; later config changes do not affect this instance.
     */
    init {
        loadRuntime()
    }

    fun initialize() {
        if (initDone) {
            return
        }

        val appId = GameSpecificUtil.maxApsAppId()
        if (!MediationUtil.isValidString(appId)) {
            return
        }

        // Both controller references are forced with !!, so initialize throws if the mediation
        // controller or its MAX controller does not exist yet.
        val maxController = AdmonMediation.instance.mediation.mediationController!!.maxController!!

        maxController.maxPlatform.initializeAmazon(appId)
        initDone = true
    }

    private fun loadRuntime() {
        loadBannerRuntime()
        loadInterstitialRuntime()
        loadRewardedVideoRuntime()
    }

    private fun loadBannerRuntime() {
        // Runtime value is an underscore-separated list of ints, e.g. "1_3" -> [1, 3]. Any
        // non-numeric part, such as "1__3", leaves the format ineligible.
        var key = if (MediationUtil.isAndroid()) "aapsev_bn" else "aapsev_bn_ios"
        val runtime = AdmonMediation.instance.admonConfig.getRuntime(key)

        if (!MediationUtil.isValidString(runtime)) {
            return
        }

        // Because map is inline, the return inside the lambda exits loadBannerRuntime itself,
        // which skips the variant check entirely.
        val runtimeList = runtime.split("_").map { it.toIntOrNull() ?: return }

        Logger.d("Feature:", "Amazon: Banner: Runtime: $runtimeList")
        // Besides the variant check, both the phone and the tablet slot ids must be valid, because
        // getAmazonBannerBids picks one of them by device type at request time.
        if (FeatureUtil.isUserVariantEligible(2, runtimeList)) {
            var eligible = true

            if (!MediationUtil.isValidString(GameSpecificUtil.maxApsBannerPhoneSlotId()) ||
                !MediationUtil.isValidString(GameSpecificUtil.maxApsBannerTabletSlotId())
            ) {
                eligible = false
            }

            if (eligible) {
                Logger.d("Feature:", "Amazon: Banner: Feature Enabled")
                bannerEligible = true
            }
        }
    }

    private fun loadInterstitialRuntime() {
        val key = if (MediationUtil.isAndroid()) "aapsev_it" else "aapsev_it_ios"
        val runtime = AdmonMediation.instance.admonConfig.getRuntime(key)

        if (!MediationUtil.isValidString(runtime)) {
            return
        }

        // Parsed the same way as the banner list; an unparsable part returns early and leaves
        // interstitialEligible false.
        val runtimeList = runtime.split("_").map { it.toIntOrNull() ?: return }

        Logger.d("Feature:", "Amazon: Interstitial: Runtime: $runtimeList")
        if (FeatureUtil.isUserVariantEligible(1, runtimeList)) {
            var eligible = true

            // Interstitials need only the video interstitial slot id to be valid.
            if (!MediationUtil.isValidString(GameSpecificUtil.maxApsVideoInterstitialSlotId())) {
                eligible = false
            }

            if (eligible) {
                Logger.d("Feature:", "Amazon: Interstitial: Feature Enabled")
                interstitialEligible = true
            }
        }
    }

    private fun loadRewardedVideoRuntime() {
        val key = if (MediationUtil.isAndroid()) "aapsev_rv" else "aapsev_rv_ios"
        val runtime = AdmonMediation.instance.admonConfig.getRuntime(key)

        if (!MediationUtil.isValidString(runtime)) {
            return
        }

        val runtimeList = runtime.split("_").map { it.toIntOrNull() ?: return }

        Logger.d("Feature:", "Amazon: Video: Runtime: $runtimeList")
        if (FeatureUtil.isUserVariantEligible(3, runtimeList)) {
            var eligible = true

            // Rewarded videos need only their own slot id to be valid.
            if (!MediationUtil.isValidString(GameSpecificUtil.maxApsRewardedVideoSlotId())) {
                eligible = false
            }

            if (eligible) {
                Logger.d("Feature:", "Amazon: Video: Feature Enabled")
                rewardedVideoEligible = true
            }
        }
    }
}
