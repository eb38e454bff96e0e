/*
 * Turns on a segment feature when the config's dt flag is set, then answers per-ad-format variant
 * eligibility queries. initialize must load the runtime stored under "adm_seg_dt" before
 * eligibility is evaluated. A missing or unparsable runtime leaves the feature disabled, so every
 * getter returns false. Each outcome is reported to FeatureHealth. Enabling the feature also
 * overwrites the app's build number with the config's dt build number.
 */
package `in`.mellavo.admon.mediation.max.feature.dtBuild

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class DTBuild : FeatureInterface {

    private var isFeatureEnabled = false
    private val dtBuildRuntime = DTBuildRuntime()

    override fun initialize() {
        Logger.d("Mediation: Max: Feature:", "DTBuild: initialize")
        // Stops at a missing or unparsable runtime, so eligibility is never evaluated and
        // isFeatureEnabled stays false.
        if (!loadRuntime()) return
        updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        val runtime = AdmonMediation.instance.admonConfig.getRuntime("adm_seg_dt")
        // A string that fails MediationUtil.isValidString is rejected before parsing, and no
        // runtime health report is sent for it.
        if (!MediationUtil.isValidString(runtime)) return false
        val runtimeStatus = dtBuildRuntime.loadRuntime(runtime)
        FeatureHealth.checkRuntime(
            "DTBuild",
            runtimeStatus,
            runtime,
            dtBuildRuntime.toString()
        )
        return runtimeStatus
    }

    override fun updateEligibility() {
        Logger.d("Mediation: Max: Feature:", "DTBuild: updateEligibility")
        var isEligible = false
        var healthConditionString = StringBuilder()
        var healthDataString = StringBuilder()

        if (AdmonMediation.instance.admonConfig.dtBuild()) {
            isEligible = true
        } else {
            // When the flag is off, the failed condition and its value are recorded as
            // '@'-terminated entries, giving "dt_flag@" with "false@".
            healthConditionString.append("dt_flag@")
            healthDataString.append(AdmonMediation.instance.admonConfig.dtBuild()).append("@")
        }

        FeatureHealth.checkEligibility(
            "DTBuild",
            isEligible,
            healthConditionString.toString(),
            healthDataString.toString()
        )

        if (!isEligible) return

        // The app's build number is replaced only after eligibility passes.
        AdmonMediation.instance.applicationData.buildNumber = AdmonMediation.instance.admonConfig.dtBuildNumber()
        isFeatureEnabled = true
        Logger.d("Mediation: Max: Feature:", "DTBuild: feature enabled")
    }

    /**
     * Each getter needs both the enabled flag and the variant being in that format's runtime set,
     * so before initialize succeeds it returns false.
     */
    fun getBannerEligibility(variant: Int): Boolean =
        isFeatureEnabled && dtBuildRuntime.bannerVariant.contains(variant)

    fun getInterstitialEligibility(variant: Int): Boolean =
        isFeatureEnabled && dtBuildRuntime.interstitialVariant.contains(variant)

    fun getVideoEligibility(variant: Int): Boolean =
        isFeatureEnabled && dtBuildRuntime.videoVariant.contains(variant)
}
