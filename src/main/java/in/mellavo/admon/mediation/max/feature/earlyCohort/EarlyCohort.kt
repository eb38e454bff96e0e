/*
 * Enables a feature for users whose calendar day is still within the window set by the runtime
 * stored under "amec", then answers per-ad-format variant eligibility queries. initialize loads
 * and parses that runtime first and evaluates eligibility only if parsing succeeds. Both steps
 * report to FeatureHealth. A disabled feature makes every getter return false.
 */
package `in`.mellavo.admon.mediation.max.feature.earlyCohort

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class EarlyCohort : FeatureInterface {

    private var isFeatureEnabled = false
    private val earlyCohortRuntime = EarlyCohortRuntime()

    override fun initialize() {
        Logger.d("Mediation: Max: Feature:", "EarlyCohort: initialize")
        // If the runtime is missing or fails to load, diff is never compared and the feature stays
        // off.
        if (!loadRuntime()) return
        updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        val runtime = AdmonMediation.instance.admonConfig.getRuntime("amec")
        // Blank or otherwise invalid runtime strings are dropped without a runtime health report.
        if (!MediationUtil.isValidString(runtime)) return false
        val runtimeStatus = earlyCohortRuntime.loadRuntime(runtime)
        FeatureHealth.checkRuntime(
            "EarlyCohort",
            runtimeStatus,
            runtime,
            earlyCohortRuntime.toString()
        )
        return runtimeStatus
    }

    override fun updateEligibility() {
        Logger.d("Mediation: Max: Feature:", "EarlyCohort: updateEligibility")
        var isEligible = false
        var healthConditionString = StringBuilder()
        var healthDataString = StringBuilder()

        // The window is inclusive: with diff 3, day 3 qualifies and day 4 fails, which records
        // "calendar_day@" with "4@".
        if (AdmonMediation.instance.applicationData.calendarDay <= earlyCohortRuntime.diff) {
            isEligible = true
        } else {
            healthConditionString.append("calendar_day@")
            healthDataString.append(AdmonMediation.instance.applicationData.calendarDay).append("@")
        }

        FeatureHealth.checkEligibility(
            "EarlyCohort",
            isEligible,
            healthConditionString.toString(),
            healthDataString.toString()
        )

        if (!isEligible) return

        // Nothing else in the app is changed on enable; only this object's getters are affected.
        isFeatureEnabled = true
        Logger.d("Mediation: Max: Feature:", "EarlyCohort: feature enabled")
    }

    /**
     * True only when the feature is enabled and the variant is listed for this format in the
     * runtime.
     */
    fun getBannerEligibility(variant: Int): Boolean =
        isFeatureEnabled && earlyCohortRuntime.bannerVariant.contains(variant)

    fun getInterstitialEligibility(variant: Int): Boolean =
        isFeatureEnabled && earlyCohortRuntime.interstitialVariant.contains(variant)

    fun getVideoEligibility(variant: Int): Boolean =
        isFeatureEnabled && earlyCohortRuntime.videoVariant.contains(variant)
}
