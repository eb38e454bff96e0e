package `in`.mellavo.admon.feature.interstitial.adSurfacingInterstitial

import `in`.mellavo.admon.util.Logger

/**
 * Runtime of the interstitial ad surfacing feature. The runtime text holds, separated by ":", in this order: interstitialStartPuzzle, interstitialPuzzleBucket, interstitialFrequency, interstitialCooldown.
 * Lists are separated by "_"; a switch is 1 (or true) when on. Text that does not parse keeps the
 * defaults and loadRuntime gives false.
 */
class AdSurfacingInterstitialRuntime {
    var interstitialStartPuzzle: Int = 0
    var interstitialPuzzleBucket: String = ""
    var interstitialFrequency: Int = 0
    var interstitialCooldown: Int = 0

    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Feature:", "AdSurfacingInterstitialRuntime: loadRuntime: runtimeData - $runtimeData")
        try {
            val values = runtimeData.split(":")
            if (values.size < 4) return false
            val interstitialStartPuzzleValue = values[0].trim().toInt()
            val interstitialPuzzleBucketValue = values[1].trim()
            val interstitialFrequencyValue = values[2].trim().toInt()
            val interstitialCooldownValue = values[3].trim().toInt()
            interstitialStartPuzzle = interstitialStartPuzzleValue
            interstitialPuzzleBucket = interstitialPuzzleBucketValue
            interstitialFrequency = interstitialFrequencyValue
            interstitialCooldown = interstitialCooldownValue
            return true
        } catch (e: Exception) {
            Logger.e("Feature:", "AdSurfacingInterstitialRuntime: Could not parse runtime", e)
            return false
        }
    }

    override fun toString(): String {
        return interstitialStartPuzzle.toString() + ":" + interstitialPuzzleBucket.toString() + ":" + interstitialFrequency.toString() + ":" + interstitialCooldown.toString()
    }
}
