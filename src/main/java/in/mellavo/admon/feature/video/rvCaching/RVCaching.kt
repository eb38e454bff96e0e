/*
 * Gates a caching feature on remote config: loadRuntime reads two platform-specific runtime
 * strings, picks one by experiment variant and parses it into an RVCachingRuntime, and
 * updateEligibility then checks a calendar-day rule against that runtime. initialize runs them in
 * that order and skips eligibility when loading fails. isFeatureEnabled starts false and is only
 * ever set true here.
 */
package `in`.mellavo.admon.feature.video.rvCaching

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class RVCaching : FeatureInterface {
    var isFeatureEnabled = false
        private set
    private val rvCachingRuntime: RVCachingRuntime

    init {
        rvCachingRuntime = RVCachingRuntime()
    }

    override fun initialize() {
        Logger.d("Feature:", "RVCaching" + ": initialize")
        if (!loadRuntime()) {
            return
        }
        updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        // Both keys must hold valid strings even though only one is used, so a missing variant-2
        // entry fails the load for variant-1 users too.
        var runtimes = AdmonMediation.getInstance().admonConfig.getRuntime(if (MediationUtil.isAndroid()) "arvc_var1" else "arvc_var1_ios")
        val runtimesVariant2 = AdmonMediation.getInstance().admonConfig.getRuntime(if (MediationUtil.isAndroid()) "arvc_var2" else "arvc_var2_ios")
        if (!MediationUtil.isValidString(runtimes) || !MediationUtil.isValidString(runtimesVariant2)) {
            return false
        }
        // Variant 1 selects the first string and variant 2 the second; 0 or any other value passes
        // an empty string on to the runtime parser.
        runtimes = when (AdmonMediation.getInstance().admonConfig.getExperimentVariant("admon_w2e_caching")) {
            1 -> {
                runtimes
            }
            2 -> {
                runtimesVariant2
            }
            0 -> {
                ""
            }
            else -> {
                ""
            }
        }
        val success: Boolean = rvCachingRuntime.loadRuntime(runtimes)
        // Health reporting gets the chosen raw string alongside the runtime's own rendering.
        FeatureHealth.checkRuntime("RVCaching", success, runtimes, rvCachingRuntime.toString())
        return success
    }

    override fun updateEligibility() {
        Logger.d("Feature:", "RVCaching" + ": updateEligibility")
        val eligibleUserFilter = StringBuilder()
        val userValuesForFilter = StringBuilder()
        var eligible = true
        // Each failed check appends its filter name and the user's value, both terminated by "@",
        // so several checks would read as parallel "@"-separated lists.
        if (!FeatureUtil.isUserCalendarDayEligible(rvCachingRuntime.eligibleDiff)) {
            eligible = false
            eligibleUserFilter.append("calendar_day" + "@")
            userValuesForFilter.append(AdmonMediation.getInstance().applicationData.calendarDay).append("@")
        }
        // Health is reported on both outcomes, before the early return.
        FeatureHealth.checkEligibility("RVCaching", eligible, eligibleUserFilter.toString(), userValuesForFilter.toString())

        if (!eligible) {
            return
        }
        isFeatureEnabled = true
        Logger.d("Feature:", "RVCaching" + ": feature enabled")
    }

    /**
     * Only an exact value of 1 turns this on; 0, 2 or any other value reads as false.
     */
    val rvReloadSwitch: Boolean
        get() = rvCachingRuntime.rvReload == 1
    val itInclusionSwitch: List<Int>
        get() = rvCachingRuntime.itInclusionSwitch
}
