package `in`.mellavo.admon.mediation.max.feature.dtBuild

import `in`.mellavo.admon.util.Logger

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
            val bannerVariantValue = values[0].split("_").filter { it.isNotBlank() }.map { it.trim().toInt() }
            val interstitialVariantValue = values[1].split("_").filter { it.isNotBlank() }.map { it.trim().toInt() }
            val videoVariantValue = values[2].split("_").filter { it.isNotBlank() }.map { it.trim().toInt() }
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
