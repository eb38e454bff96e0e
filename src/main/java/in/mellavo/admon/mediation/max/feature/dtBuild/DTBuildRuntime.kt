package `in`.mellavo.admon.mediation.max.feature.dtBuild

import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.FeatureUtil

/**
 * Runtime of the DT build feature: the variants of each ad type that it serves. The runtime text holds, separated by ":", in this order: bannerVariant, interstitialVariant, videoVariant.
 * Lists are separated by "_"; a switch is 1 (or true) when on. Text that does not parse keeps the
 * defaults and loadRuntime gives false.
 */
class DTBuildRuntime {
    var bannerVariant: List<Int> = listOf()
    var interstitialVariant: List<Int> = listOf()
    var videoVariant: List<Int> = listOf()

    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Mediation: Max: Feature:", "DTBuildRuntime: loadRuntime: runtimeData - $runtimeData")
        try {
            val values = runtimeData.split(":")
            if (values.size < 3) return false
            val bannerVariantValue = FeatureUtil.runtimeList(values[0], String::toInt)
            val interstitialVariantValue = FeatureUtil.runtimeList(values[1], String::toInt)
            val videoVariantValue = FeatureUtil.runtimeList(values[2], String::toInt)
            bannerVariant = bannerVariantValue
            interstitialVariant = interstitialVariantValue
            videoVariant = videoVariantValue
            return true
        } catch (e: Exception) {
            Logger.e("Mediation: Max: Feature:", "DTBuildRuntime: Could not parse runtime", e)
            return false
        }
    }

    override fun toString(): String {
        return bannerVariant.toString() + ":" + interstitialVariant.toString() + ":" + videoVariant.toString()
    }
}
