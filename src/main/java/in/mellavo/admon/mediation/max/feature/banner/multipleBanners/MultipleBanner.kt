package `in`.mellavo.admon.mediation.max.feature.banner.multipleBanners

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlin.random.Random

/**
 * WHAT -
 * Caching multiple banner ads
 */
class MultipleBanner : FeatureInterface {
    var isFeatureEnabled = false
        private set

    private val multipleBannerRuntime = MultipleBannerRuntime()

    val minMemoryAvailable: Int
        get() = multipleBannerRuntime.minMemoryAvailable

    val maxBannerAdUnits: Int
        get() = multipleBannerRuntime.maxBannerAdUnits

    val refreshInterval: Int
        get() = multipleBannerRuntime.refreshInterval

    val reloadInterval: Int
        get() = multipleBannerRuntime.reloadInterval

    val bannerThreshold: Int
        get() = multipleBannerRuntime.bannerThreshold

    override fun initialize() {
        Logger.d("Mediation: Max: Feature:", "MultipleBanner: initialize")
        // On a failed load eligibility is never checked, so isFeatureEnabled stays false.
        if (!loadRuntime())
            return
        updateEligibility()
        // Tracking sampling only runs for users who passed eligibility.
        if (isFeatureEnabled)
            updateEligibilityForTracking()
    }

    /**
     * Reads the control and variant runtimes from the config and loads them if valid
     * @return true if runtime is loaded successfully, else false
     */
    override fun loadRuntime(): Boolean {
        val runtimeCont = AdmonMediation.instance.admonConfig.getRuntime("admon_multiple_banner_cont")
        val runtimeVar = AdmonMediation.instance.admonConfig.getRuntime("admon_multiple_banner_var")
        if (!MediationUtil.isValidString(runtimeCont) || !MediationUtil.isValidString(runtimeVar))
            return false
        // Control goes first so that, once the runtime splits on "##", index 0 is control and
        // index 1 the variant; that index becomes runtimeId.
        val runtime = runtimeCont + "##" + runtimeVar
        val loaded = multipleBannerRuntime.loadRuntime(runtime)
        FeatureHealth.checkRuntime("MultipleBanner", loaded, runtime, multipleBannerRuntime.toString())
        return loaded
    }

    /**
     * Method to check the user whether the user is eligible to receive feature through controlling factors like user's
     * runtime variant, etc. If user is eligible, initialize the feature for all dependencies
     *
     *
     * Sets a flag to denote if feature is enabled for the user or not
     */
    override fun updateEligibility() {
        Logger.d("Mediation: Max: Feature:", "MultipleBanner: updateEligibility")
        var eligible = true
        val failureClass = StringBuilder()
        val failureReason = StringBuilder()
        // runtimeId stays -1 when no runtime matched the user's variant.
        if (multipleBannerRuntime.runtimeId < 0) {
            eligible = false
            // Classes and reasons each end in "@" so their entries line up, e.g.
            // "calendar_day@payer_flag@" with "<day>@<status>@".
            failureClass.append("runtime_variant").append("@")
            failureReason.append(multipleBannerRuntime.runtimeId).append("@")
        }
        if (!FeatureUtil.isUserCalendarDayEligible(multipleBannerRuntime.eligibleDiff)) {
            eligible = false
            failureClass.append("calendar_day").append("@")
            failureReason.append(AdmonMediation.instance.applicationData.calendarDay)
                .append("@")
        }
        if (!FeatureUtil.isUserPayerFlagEligible(multipleBannerRuntime.payerFlag)) {
            eligible = false
            failureClass.append("payer_flag").append("@")
            failureReason.append(AdmonMediation.instance.applicationData.payerStatus).append("@")
        }
        FeatureHealth.checkEligibility("MultipleBanner", eligible, failureClass.toString(), failureReason.toString())
        // Every check runs before this return so the health report lists all failures, not only
        // the first.
        if (!eligible)
            return

        isFeatureEnabled = true
        Logger.d("Mediation: Max: Feature:", "MultipleBanner: feature enabled")
    }

    /**
     * Method to be called to check whether feature details as per its tracking percentage along with eligibility.
     */
    private fun updateEligibilityForTracking() {
        val trackingFraction = multipleBannerRuntime.trackingFraction
        Logger.d(
            "Mediation: Max: Feature:",
            "MultipleBanner: updateEligibilityForTracking: flag - " +
                AdmonMediation.instance.mediation.mediationData.multipleBannerTrackingFlag
        )

        // if check is already perform and trackingFraction remains same, no need to check it further
        if (AdmonMediation.instance.mediation.mediationData.multipleBannerTrackingFlag != -1
            && trackingFraction == AdmonMediation.instance.mediation.mediationData.multipleBannerTrackingFraction
        )
            return

        AdmonMediation.instance.mediation.mediationData.multipleBannerTrackingFraction = trackingFraction
        // Draws one of 101 values, 0.00 to 1.00 in steps of 0.01. With trackingFraction 0.25,
        // draws 0.00 through 0.25 pass, 26 of 101, and 1.0 always passes. The > 0 check is needed
        // because a draw of 0.0 would otherwise pass a zero fraction.
        val random = Random.nextInt(0, 101) / 100.0
        val flagEnabled = trackingFraction > 0 && random <= trackingFraction
        Logger.d(
            "Mediation: Max: Feature:",
            "MultipleBanner: updateEligibilityForTracking: updated flag - $flagEnabled"
        )
        AdmonMediation.instance.mediation.mediationData.multipleBannerTrackingFlag =
            if (flagEnabled)
                1
            else
                0
    }

    fun shouldFireTrackingForFeature(): Boolean =
        AdmonMediation.instance.mediation.mediationData.multipleBannerTrackingFlag == 1

}
