package `in`.mellavo.admon.mediation.max.feature.earlyCohort

import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.FeatureUtil

/**
 * Runtime of the early cohort feature: the last calendar day of the cohort and the variants it serves. The runtime text holds, separated by ":", in this order: diff, bannerVariant, interstitialVariant, videoVariant.
 * Lists are separated by "_"; a switch is 1 (or true) when on. Text that does not parse keeps the
 * defaults and loadRuntime gives false.
 */
class EarlyCohortRuntime {
    var diff: Int = 0
    var bannerVariant: List<Int> = listOf()
    var interstitialVariant: List<Int> = listOf()
    var videoVariant: List<Int> = listOf()

    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Mediation: Max: Feature:", "EarlyCohortRuntime: loadRuntime: runtimeData - $runtimeData")
        try {
            val values = runtimeData.split(":")
            if (values.size < 4) return false
            val diffValue = values[0].trim().toInt()
            val bannerVariantValue = FeatureUtil.runtimeList(values[1], String::toInt)
            val interstitialVariantValue = FeatureUtil.runtimeList(values[2], String::toInt)
            val videoVariantValue = FeatureUtil.runtimeList(values[3], String::toInt)
            diff = diffValue
            bannerVariant = bannerVariantValue
            interstitialVariant = interstitialVariantValue
            videoVariant = videoVariantValue
            return true
        } catch (e: Exception) {
            Logger.e("Mediation: Max: Feature:", "EarlyCohortRuntime: Could not parse runtime", e)
            return false
        }
    }

    override fun toString(): String {
        return diff.toString() + ":" + bannerVariant.toString() + ":" + interstitialVariant.toString() + ":" + videoVariant.toString()
    }
}
