package `in`.mellavo.admon.mediation.max.feature.banner.multipleBanners

import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

/**
 * Runtime of the multiple banner feature.
 *
 *  * Allows to process the multiple banner runtime.
 *  * Provides the parsed values for use by the feature.
 */
class MultipleBannerRuntime {
    // eligible calendar day after app install - user segmentation
    var eligibleDiff = 0

    // minimum device memory required
    var minMemoryAvailable = -1 // flag to load banner with respect to device memory

    // maximum number of ad-units
    var maxBannerAdUnits = 3

    // refresh interval for every ad-units
    var refreshInterval = 10

    // reload interval once an ad fails to load
    var reloadInterval = 10

    // Banner load and show threshold
    var bannerThreshold = 2

    // tracking fraction for split tracking (firing of events)
    var trackingFraction = 1.0

    // payers flag
    var payerFlag : List<Int> = mutableListOf(
        0,
        1
    )

    /**
     * Index of the matched runtime: 0 for control, 1 for variant, -1 if none matched.
     */
    var runtimeId = -1

    /**
     * Parse runtime and store it into DS
     *
     * @param runtimeData control and variant runtimes separated by "##", each with 9 ":"-separated values
     * @return true if successfully parsed and stored in DS else false
     */
    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Mediation: Max: Feature:", "MultipleBanner: loadRuntime: runtimeData - $runtimeData")
        runtimeId = -1
        try {
            // Trailing empty parts are dropped, so "a##" yields one part and fails the size check.
            // Parts beyond two are still scanned.
            val runtimes = runtimeData.split("##".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()
            if (runtimes.size < 2)
                return false
            for (i in runtimes.indices) {
                // Invalid segments are skipped instead of failing the whole load.
                if (!MediationUtil.isValidString(runtimes[i]))
                    continue
                val runtimeAttributes = runtimes[i].split(":")
                // A segment with fewer than 9 fields fails the load even if another segment would
                // match. Fields past the ninth are ignored.
                if (runtimeAttributes.size < 9)
                    return false
                // Field 0 lists variants as "_"-separated ints, e.g. "1_3". A non-numeric entry
                // throws, is caught below, and the load returns false.
                val discreteVariants = runtimeAttributes[0].split("_").map({ it.toInt() })
                // The first matching segment wins because of the break, so control takes
                // precedence over variant.
                if (FeatureUtil.isUserVariantEligible(2,
                        discreteVariants)) {
                    // calendar day
                    eligibleDiff = runtimeAttributes[1].toInt()
                    // min memory available
                    minMemoryAvailable = runtimeAttributes[2].toInt()
                    // max ad units
                    maxBannerAdUnits = runtimeAttributes[3].toInt()
                    // refresh interval
                    refreshInterval = runtimeAttributes[4].toInt()
                    // reload interval
                    reloadInterval = runtimeAttributes[5].toInt()
                    // banner threshold
                    bannerThreshold = runtimeAttributes[6].toInt()
                    // tracking fraction
                    trackingFraction = runtimeAttributes[7].toDouble()
                    // payer flag
                    payerFlag = runtimeAttributes[8].split("_").map({ it.toInt() })
                    runtimeId = i
                    Logger.d("Mediation: Max: Feature:", "MultipleBanner: Runtime: eligibleDiff " + eligibleDiff)
                    Logger.d("Mediation: Max: Feature:", "MultipleBanner: Runtime: minMemoryAvailable " + minMemoryAvailable)
                    Logger.d("Mediation: Max: Feature:", "MultipleBanner: Runtime: maxBannerAdUnits $maxBannerAdUnits")
                    Logger.d("Mediation: Max: Feature:", "MultipleBanner: Runtime: refreshInterval $refreshInterval")
                    Logger.d("Mediation: Max: Feature:", "MultipleBanner: Runtime: reloadInterval $reloadInterval")
                    Logger.d("Mediation: Max: Feature:", "MultipleBanner: Runtime: bannerThreshold $bannerThreshold")
                    Logger.d("Mediation: Max: Feature:", "MultipleBanner: Runtime: trackingFraction $trackingFraction")
                    Logger.d("Mediation: Max: Feature:", "MultipleBanner: Runtime: payerFlag $payerFlag")
                    break
                }
            }

        } catch (e: Exception) {
            Logger.e("Mediation: Max: Feature:", "MultipleBanner: Could not parse runtime of CachingMultipleBanner", e)
            return false
        }

        return runtimeId != -1
    }

    override fun toString(): String {
        // Fields 1 to 8 in runtime order, without the variant list. The defaults give
        // "0:-1:3:10:10:2:1.0:[0, 1]".
        return ("" + eligibleDiff +
            ":" + minMemoryAvailable +
            ":" + maxBannerAdUnits +
            ":" + refreshInterval +
            ":" + reloadInterval +
            ":" + bannerThreshold +
            ":" + trackingFraction +
            ":" + payerFlag)
    }
}
