/*
 * Parses a "##"-separated list of settings sets for interstitial caching. It picks the first set
 * whose leading variant list FeatureUtil.isUserVariantEligible accepts with first argument 1, and
 * copies that set's twenty values into public fields. Every value is first parsed into a local,
 * and the fields are written only after all parses succeed, so a failure leaves the earlier
 * settings whole. The index of the chosen set is kept in runtimeId, and toString joins the twenty
 * values with ":" in field order.
 */
package `in`.mellavo.admon.mediation.max.feature.interstitial.itCachingV3

import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.FeatureUtil

/**
 * Runtime of interstitial caching v3: three sets joined by "##"; as in MultipleBannerRuntime, the
 * first set that serves the user's interstitial variant is used. A set holds, separated by ":", in
 * this order: the variants it serves, excludeCountry, payerEligibleDiff, payerEligibleDiffForRv, minW2eDauDaysForRv, maxAvgW2eDauDaysForRv, payerMultiplierForRv, payerEligibleDiffForVi, adLoadedBuckets, bucketCeilMultiplier, bucketFloorMultiplier, bucketReloadCap, reloadAdUnits, reloadAdUnitCount, priceHistImps, reloadCpmThreshold, minMemoryAvailable, floorSwitch, minFloorSwitchForRv, maxInterstitialAdUnits, timeToInitialize.
 * Lists are separated by "_" (the bucket multipliers: one "_" list per bucket, buckets separated by "|"); a switch is 1 (or true) when on. Text that does not parse keeps the
 * defaults and loadRuntime gives false.
 */
class ITCachingV3Runtime {
    /** Index of the set in use, -1 if none serves the user. */
    var runtimeId = -1
    var excludeCountry: List<String> = listOf()
    var payerEligibleDiff: List<Int> = listOf()
    var payerEligibleDiffForRv: List<Int> = listOf()
    /**
     * The default of two zeros stays until a chosen set gives its own list. A parsed list takes
     * its length from the text, so "3" gives a single element.
     */
    var minW2eDauDaysForRv: List<Int> = listOf(0, 0)
    var maxAvgW2eDauDaysForRv: List<Double> = listOf(0.0, 0.0)
    var payerMultiplierForRv: List<Double> = listOf(1.0, 1.0)
    var payerEligibleDiffForVi: List<Int> = listOf()
    var adLoadedBuckets: List<Int> = listOf()
    /**
     * Holds one inner list per "|"-separated bucket, so "1.2_1.5|1.0" becomes [[1.2, 1.5], [1.0]].
     */
    var bucketCeilMultiplier: List<List<Double>> = listOf()
    var bucketFloorMultiplier: List<List<Double>> = listOf()
    var bucketReloadCap: List<Double> = listOf()
    var reloadAdUnits: MutableList<String> = mutableListOf()
    var reloadAdUnitCount: Int = 0
    var priceHistImps: Int = 0
    var reloadCpmThreshold: Double = 0.0
    var minMemoryAvailable: Int = -1
    var floorSwitch: Int = 0
    var minFloorSwitchForRv: Int = 0
    var maxInterstitialAdUnits: Int = 1
    var timeToInitialize: Int = -1

    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Mediation: Max: Feature:", "ITCachingV3Runtime: loadRuntime: runtimeData - $runtimeData")
        try {
            val sets = runtimeData.split("##").map { it.split(":") }
            // Every set, chosen or not, must have at least 21 fields: the variant list plus twenty
            // values. One short set makes the whole text fail with no field changed. Empty text
            // becomes one set of one field and fails here, and fields past the 21st are ignored.
            if (sets.any { it.size < 21 }) return false
            // Sets are tried in text order, and the first one accepted wins even when a later set
            // would also accept the user. A variant list that does not parse throws and fails the
            // whole load.
            val index = sets.indexOfFirst { FeatureUtil.isUserVariantEligible(1, FeatureUtil.runtimeList(it[0], String::toInt)) }
            // No matching set still counts as a successful load, and the fields and runtimeId keep
            // whatever they held before.
            if (index < 0) return true
            // Dropping the variant list shifts the indexes, so values[0] is excludeCountry and
            // values[19] is timeToInitialize.
            val values = sets[index].drop(1)
            val excludeCountryValue = FeatureUtil.runtimeList(values[0]) { it }
            val payerEligibleDiffValue = FeatureUtil.runtimeList(values[1], String::toInt)
            val payerEligibleDiffForRvValue = FeatureUtil.runtimeList(values[2], String::toInt)
            val minW2eDauDaysForRvValue = FeatureUtil.runtimeList(values[3], String::toInt)
            val maxAvgW2eDauDaysForRvValue = FeatureUtil.runtimeList(values[4], String::toDouble)
            val payerMultiplierForRvValue = FeatureUtil.runtimeList(values[5], String::toDouble)
            val payerEligibleDiffForViValue = FeatureUtil.runtimeList(values[6], String::toInt)
            val adLoadedBucketsValue = FeatureUtil.runtimeList(values[7], String::toInt)
            val bucketCeilMultiplierValue = values[8].split("|").map { bucket -> FeatureUtil.runtimeList(bucket, String::toDouble) }
            val bucketFloorMultiplierValue = values[9].split("|").map { bucket -> FeatureUtil.runtimeList(bucket, String::toDouble) }
            val bucketReloadCapValue = FeatureUtil.runtimeList(values[10], String::toDouble)
            val reloadAdUnitsValue = FeatureUtil.runtimeList(values[11]) { it }.toMutableList()
            // Single numbers are trimmed first, so " 3" parses as 3, while an empty field throws.
            val reloadAdUnitCountValue = values[12].trim().toInt()
            val priceHistImpsValue = values[13].trim().toInt()
            val reloadCpmThresholdValue = values[14].trim().toDouble()
            val minMemoryAvailableValue = values[15].trim().toInt()
            val floorSwitchValue = values[16].trim().toInt()
            val minFloorSwitchForRvValue = values[17].trim().toInt()
            val maxInterstitialAdUnitsValue = values[18].trim().toInt()
            val timeToInitializeValue = values[19].trim().toInt()
            // Assignment starts only after all twenty parses have passed, so the fields never mix
            // values from two sets or two loads.
            excludeCountry = excludeCountryValue
            payerEligibleDiff = payerEligibleDiffValue
            payerEligibleDiffForRv = payerEligibleDiffForRvValue
            minW2eDauDaysForRv = minW2eDauDaysForRvValue
            maxAvgW2eDauDaysForRv = maxAvgW2eDauDaysForRvValue
            payerMultiplierForRv = payerMultiplierForRvValue
            payerEligibleDiffForVi = payerEligibleDiffForViValue
            adLoadedBuckets = adLoadedBucketsValue
            bucketCeilMultiplier = bucketCeilMultiplierValue
            bucketFloorMultiplier = bucketFloorMultiplierValue
            bucketReloadCap = bucketReloadCapValue
            reloadAdUnits = reloadAdUnitsValue
            reloadAdUnitCount = reloadAdUnitCountValue
            priceHistImps = priceHistImpsValue
            reloadCpmThreshold = reloadCpmThresholdValue
            minMemoryAvailable = minMemoryAvailableValue
            floorSwitch = floorSwitchValue
            minFloorSwitchForRv = minFloorSwitchForRvValue
            maxInterstitialAdUnits = maxInterstitialAdUnitsValue
            timeToInitialize = timeToInitializeValue
            // This is set last, so runtimeId names the set that the fields above came from.
            runtimeId = index
            return true
        } catch (e: Exception) {
            // Any parse error ends up here, including a non-number in a numeric field.
            Logger.e("Mediation: Max: Feature:", "ITCachingV3Runtime: Could not parse runtime", e)
            return false
        }
    }

    /**
     * Omits runtimeId and the variant list, and prints lists in Kotlin form such as [1, 2] rather
     * than in the "_" form that loadRuntime reads.
     */
    override fun toString(): String {
        return excludeCountry.toString() + ":" + payerEligibleDiff.toString() + ":" + payerEligibleDiffForRv.toString() + ":" + minW2eDauDaysForRv.toString() + ":" + maxAvgW2eDauDaysForRv.toString() + ":" + payerMultiplierForRv.toString() + ":" + payerEligibleDiffForVi.toString() + ":" + adLoadedBuckets.toString() + ":" + bucketCeilMultiplier.toString() + ":" + bucketFloorMultiplier.toString() + ":" + bucketReloadCap.toString() + ":" + reloadAdUnits.toString() + ":" + reloadAdUnitCount.toString() + ":" + priceHistImps.toString() + ":" + reloadCpmThreshold.toString() + ":" + minMemoryAvailable.toString() + ":" + floorSwitch.toString() + ":" + minFloorSwitchForRv.toString() + ":" + maxInterstitialAdUnits.toString() + ":" + timeToInitialize.toString()
    }
}
