package `in`.mellavo.admon.feature.video.rvCaching

import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.FeatureUtil

/**
 * Runtime of the rewarded video caching feature. The runtime text holds, separated by ":", in this order: eligibleDiff, rvReload, itInclusionSwitch.
 * Lists are separated by "_"; a switch is 1 (or true) when on. Text that does not parse keeps the
 * defaults and loadRuntime gives false.
 */
class RVCachingRuntime {
    var eligibleDiff: Int = 0
    var rvReload: Int = 0
    var itInclusionSwitch: List<Int> = listOf()

    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Feature:", "RVCachingRuntime: loadRuntime: runtimeData - $runtimeData")
        try {
            val values = runtimeData.split(":")
            if (values.size < 3) return false
            val eligibleDiffValue = values[0].trim().toInt()
            val rvReloadValue = values[1].trim().toInt()
            val itInclusionSwitchValue = FeatureUtil.runtimeList(values[2], String::toInt)
            eligibleDiff = eligibleDiffValue
            rvReload = rvReloadValue
            itInclusionSwitch = itInclusionSwitchValue
            return true
        } catch (e: Exception) {
            Logger.e("Feature:", "RVCachingRuntime: Could not parse runtime", e)
            return false
        }
    }

    override fun toString(): String {
        return eligibleDiff.toString() + ":" + rvReload.toString() + ":" + itInclusionSwitch.toString()
    }
}
