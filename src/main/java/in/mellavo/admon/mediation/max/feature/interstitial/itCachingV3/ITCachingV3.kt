/*
 * Decides which interstitial caching sub-features are switched on for this device and supplies the
 * tuning values they use. initialize loads three remote config strings into one
 * ITCachingV3Runtime. updateEligibility then gates the whole feature on a valid runtime variant
 * and the country, and runs the multiple-interstitial, rewarded-video, backfill and reload-unit
 * checks; dynamic bids are checked only after multiple interstitials pass. Each check reports to
 * FeatureHealth and exposes its result through a read-only flag that this code only ever sets to
 * true. Callers then read those flags and query getAdLoadedBucketData and the reload thresholds,
 * which combine runtime multipliers with revenue history from the historical client.
 */
package `in`.mellavo.admon.mediation.max.feature.interstitial.itCachingV3

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlin.math.roundToInt

class ITCachingV3(): FeatureInterface {

    /**
     * Holds every parsed runtime value; all getters below read through it, so they reflect
     * whatever loadRuntime last parsed.
     */
    private val itCachingV3Runtime = ITCachingV3Runtime()
    /**
     * Minimum number of history records an ad type needs before revenue-based values are computed;
     * shared by the dynamic-bids check and both reload thresholds.
     */
    private val minHistoricImpressionCount = 5
    var isFeatureEnabled = false
        private set
    var isMultipleInterstitialsEnabled = false
        private set
    var isRewardedVideoInclusionEnabled = false
        private set
    var isRewardedVideoBackfillInclusionEnabled = false
        private set
    /**
     * Payer or non-payer multiplier taken from the runtime, assigned only when rewarded-video
     * inclusion passes; stays 0.0 otherwise.
     */
    var rewardedVideoInclusionMultipliers = 0.0
        private set
    var isDynamicBidsEnabled = false
        private set

    override fun initialize() {
        Logger.d("Mediation: Max: Feature:", "ITCachingV3: initialize")
        // Without all three config parts the eligibility checks are skipped and every flag keeps
        // its initial false.
        if(!loadRuntime()) return
        updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        val runtime1 = AdmonMediation.getInstance().admonConfig.getRuntime("admon_caching_inter_set1")
        val runtime2 = AdmonMediation.getInstance().admonConfig.getRuntime("admon_caching_inter_set2")
        val runtime3 = AdmonMediation.getInstance().admonConfig.getRuntime("admon_caching_inter_set3")
        // Any missing part aborts before parsing; otherwise the parts are joined with "##" so the
        // runtime parser receives one string, e.g. "a##b##c".
        if(!MediationUtil.isValidString(runtime1) || !MediationUtil.isValidString(runtime2) || !MediationUtil.isValidString(runtime3)) return false
        val runtimeString = "$runtime1##$runtime2##$runtime3"
        val runtimeResult = itCachingV3Runtime.loadRuntime(runtimeString)
        // Reports the parse result together with the raw string and the runtime's own text form.
        FeatureHealth.checkRuntime("ITCachingV3", runtimeResult, runtimeString, itCachingV3Runtime.toString())
        return runtimeResult
    }

    override fun updateEligibility() {
        Logger.d("Mediation: Max: Feature:", "ITCachingV3: updateEligibility")
        var eligibility = true
        var reasons = StringBuilder()
        var reasonsData = StringBuilder()

        // A negative runtimeId means no variant was assigned, which stops every check below.
        if(itCachingV3Runtime.runtimeId < 0) {
            eligibility = false
            reasons.append("runtime_variant").append("@")
            reasonsData.append(itCachingV3Runtime.runtimeId).append("@")
        }
        FeatureHealth.checkEligibility("ITCachingV3", eligibility, reasons.toString(), reasonsData.toString())
        if(!eligibility) return

        isFeatureEnabled = true
        Logger.d("Mediation: Max: Feature:", "ITCachingV3: feature enabled")

        // countryEligibility true here means the country is excluded: the sub-feature checks are
        // skipped, while isFeatureEnabled stays true.
        var countryEligibility = false
        var excludeCountry = itCachingV3Runtime.excludeCountry
        val country = AdmonMediation.getInstance().admonConfig.countryCode()
        // A single "1" entry excludes every country except the US
        if(excludeCountry.contains(country) || (excludeCountry.size == 1 && excludeCountry[0] == "1" && country != "us")) {
            countryEligibility = true
        }
        // Tracked before the early return so both outcomes are recorded.
        AdmonMediation.getInstance().mediation.trackAd("multiple_interstitials", "country_eligibility", "true", country, countryEligibility.toString(), "")
        if(countryEligibility) return

        updateMultipleInterstitialEligibility()
        updateRewardedVideoAsInterstitialEligibility()
        updateRewardedVideoBackfillAsInterstitialEligibility()
        // Reload unit names are rewritten only when the runtime declares a positive count.
        if(itCachingV3Runtime.reloadAdUnitCount > 0) {
            updateReloadAdUnits()
        }
    }

    private fun updateMultipleInterstitialEligibility() {
        Logger.d("Mediation: Max: Feature:", "ITCachingV3: updateMultipleInterstitialEligibility")
        var eligibility = true
        var reasons = StringBuilder()
        var reasonsData = StringBuilder()

        // The only gate is payerEligibleDiff through FeatureUtil; passing it enables multiple
        // interstitials and then runs the dynamic-bids check, so on this path dynamic bids depend
        // on multiple interstitials.
        var calendarDayEligibility = FeatureUtil.isPayerEligibleDiffEligible(itCachingV3Runtime.payerEligibleDiff)
        if(!calendarDayEligibility) {
            eligibility = false
            reasons.append("calendar_day").append("@")
            reasonsData.append(AdmonMediation.getInstance().applicationData.calendarDay).append("@")
        }
        FeatureHealth.checkEligibility("ITCachingV3_MI", eligibility, reasons.toString(), reasonsData.toString())
        if(!eligibility) return

        isMultipleInterstitialsEnabled = true
        Logger.d("Mediation: Max: Feature:", "ITCachingV3: multiple interstitials feature enabled")

        updateDynamicBidsEligibility()
    }

    private fun updateRewardedVideoAsInterstitialEligibility() {
        Logger.d("Mediation: Max: Feature:", "ITCachingV3: updateRewardedVideoAsInterstitialEligibility")
        var eligibility = true
        var reasons = StringBuilder()
        var reasonsData = StringBuilder()

        // Runtime list index: 0 for payers, 1 for non-payers
        val payerStatus = if(AdmonMediation.getInstance().applicationData.payerStatus)  0 else 1
        // Ad type id passed to the history queries for the impressions counted here.
        val rvImpressionAdType = 3

        // The window spans from the midnight 14 days back to the midnight one day back; the older
        // bound is passed first to both queries.
        val startTimestamp = MediationUtil.getDMinusNthDayMidnightTimestamp(1)
        val endTimestamp = MediationUtil.getDMinusNthDayMidnightTimestamp(14)
        val dauDays = AdmonMediation.getInstance().featureController.historicalClient.getDauDaysLastNDays(endTimestamp, startTimestamp)
        val impressionsCount = AdmonMediation.getInstance().featureController.historicalClient.getImpsCountLastNDays(rvImpressionAdType, endTimestamp, startTimestamp)
        // Guarded so zero active days gives 0.0 instead of dividing by zero; e.g. 30 impressions
        // over 6 days gives 5.0.
        val impressionsPerDau = if(dauDays > 0) impressionsCount/(dauDays).toDouble() else 0.0

        var calendarDayEligibility = FeatureUtil.isPayerEligibleDiffEligible(itCachingV3Runtime.payerEligibleDiffForRv)
        if(!calendarDayEligibility) {
            eligibility = false
            reasons.append("calendar_day").append("@")
            reasonsData.append(AdmonMediation.getInstance().applicationData.calendarDay).append("@")
        }
        // Both thresholds are indexed by payerStatus, so each runtime list needs at least two
        // entries. Days must strictly exceed the minimum and the per-day average must stay
        // strictly below the maximum: with a minimum of 3, exactly 3 days fails.
        var dauDaysEligibility = dauDays > itCachingV3Runtime.minW2eDauDaysForRv[payerStatus]
        if(!dauDaysEligibility) {
            eligibility = false
            reasons.append("dau_days").append("@")
            reasonsData.append(dauDays).append("@")
        }
        var impressionEligibility = impressionsPerDau < itCachingV3Runtime.maxAvgW2eDauDaysForRv[payerStatus]
        if(!impressionEligibility) {
            eligibility = false
            reasons.append("imps_eligibility").append("@")
            reasonsData.append(impressionsPerDau).append("@")
        }

        // Each tracking string pairs the measured value with its threshold, e.g. "6@3", and is
        // sent whether or not the check passed.
        val dauDaysData = "$dauDays@${itCachingV3Runtime.minW2eDauDaysForRv[payerStatus]}"
        val impressionsEligibilityData = "$impressionsPerDau@${itCachingV3Runtime.maxAvgW2eDauDaysForRv[payerStatus]}"
        val payerEligibilityData = "${AdmonMediation.getInstance().applicationData.payerStatus}@${AdmonMediation.getInstance().applicationData.calendarDay}"
        AdmonMediation.getInstance().mediation.trackAd("multiple_interstitials", "rv_in_it_eligibility", eligibility.toString(), dauDaysData, impressionsEligibilityData, payerEligibilityData)

        FeatureHealth.checkEligibility("ITCachingV3_RV_AS_IT", eligibility, reasons.toString(), reasonsData.toString())
        if(!eligibility) return

        isRewardedVideoInclusionEnabled = true
        rewardedVideoInclusionMultipliers = itCachingV3Runtime.payerMultiplierForRv[payerStatus].toDouble()
        Logger.d("Mediation: Max: Feature:", "ITCachingV3: rewarded video as interstitial feature enabled")
    }

    private fun updateRewardedVideoBackfillAsInterstitialEligibility() {
        Logger.d("Mediation: Max: Feature:", "ITCachingV3: updateRewardedVideoBackfillAsInterstitialEligibility")
        var eligibility = true
        var reasons = StringBuilder()
        var reasonsData = StringBuilder()

        var calendarDayEligibility = FeatureUtil.isPayerEligibleDiffEligible(itCachingV3Runtime.payerEligibleDiffForVi)
        if(!calendarDayEligibility) {
            eligibility = false
            reasons.append("calendar_day").append("@")
            reasonsData.append(AdmonMediation.getInstance().applicationData.calendarDay).append("@")
        }
        FeatureHealth.checkEligibility("ITCachingV3_VI_AS_IT", eligibility, reasons.toString(), reasonsData.toString())
        if(!eligibility) return

        isRewardedVideoBackfillInclusionEnabled = true
        Logger.d("Mediation: Max: Feature:", "ITCachingV3: rewarded video backfill as interstitial feature enabled")
    }

    fun updateDynamicBidsEligibility() {
        Logger.d("Mediation: Max: Feature:", "ITCachingV3: updateDynamicBidsEligibility")
        var eligibility = true
        var reasons = StringBuilder()
        var reasonsData = StringBuilder()

        // Ad type id 1 history must hold at least minHistoricImpressionCount records.
        val impressionsNvar = 1
        val impressionsRecordCount = AdmonMediation.getInstance().featureController.historicalClient.getRecordCountForAdType(impressionsNvar)
        var impressionsEligibility = impressionsRecordCount >= minHistoricImpressionCount
        if(!impressionsEligibility) {
            eligibility = false
            reasons.append("imps_eligibility").append("@")
            reasonsData.append(impressionsRecordCount).append("@")
        }
        val adLoadedCount = itCachingV3Runtime.adLoadedBuckets.size
        // All four bucket lists must have the same length because getAdLoadedBucketData reads each
        // of them at the chosen bucket index; a mismatch disables dynamic bids.
        var bucketRuntimeValidity = adLoadedCount == itCachingV3Runtime.bucketCeilMultiplier.size && adLoadedCount == itCachingV3Runtime.bucketFloorMultiplier.size && adLoadedCount == itCachingV3Runtime.bucketReloadCap.size
        if(!bucketRuntimeValidity) {
            eligibility = false
            reasons.append("runtime_invalid").append("@")
            reasonsData.append(adLoadedCount).append("@")
        }
        FeatureHealth.checkEligibility("ITCachingV3_DB", eligibility, reasons.toString(), reasonsData.toString())
        if(!eligibility) return

        isDynamicBidsEnabled = true
        Logger.d("Mediation: Max: Feature:", "ITCachingV3: dynamic bids feature enabled")
    }

    private fun updateReloadAdUnits() {
        val reloadAdUnitCount = itCachingV3Runtime.reloadAdUnits.size
        // Loops over the actual list size rather than reloadAdUnitCount and edits the runtime's
        // list in place, so reloadAdUnits returns the rewritten names. "IT" is replaced before
        // "RV", e.g. "IT_RV" becomes "interstitial__VIDEO_".
        for(index in 0 until reloadAdUnitCount) {
            val reloadAdUnit = itCachingV3Runtime.reloadAdUnits[index]
            val replacedReloadAdUnit = reloadAdUnit.replace("IT", "interstitial_").replace("RV", "VIDEO_")
            itCachingV3Runtime.reloadAdUnits.set(index, replacedReloadAdUnit)
        }
    }

    /**
     * Returns null when dynamic bids are off or no bucket matches; otherwise picks a bucket from
     * the number of loaded interstitials and derives a CPM ceil and floor from recent revenue of
     * ad type 1.
     */
    fun getAdLoadedBucketData(): ITCachingV3BucketData? {
        Logger.d("Feature:", "ITCachingV3: getAdLoadedBucketData")
        if(!isDynamicBidsEnabled) return null

        // The non-null assertion throws if mediationController is unset; a missing maxController
        // counts as zero loaded ads.
        val mediationController = AdmonMediation.getInstance().mediation.mediationController!!
        val interstitialAdTypeLoadedCount = mediationController.maxController?.interstitialAdTypeLoadedCount ?: 0

        // These defaults survive when a multiplier list has fewer than two entries: ceil 1000.0,
        // floor 0.0, with empty tracking texts.
        var cpmCeil = 1000.0
        var ceilMultiplierText1 = ""
        var ceilMultiplierText2 = ""
        var cpmFloor = 0.0
        var floorMultiplierText1 = ""
        var floorMultiplierText2 = ""

        val adLoadedBuckets = itCachingV3Runtime.adLoadedBuckets
        // Picks the last bucket whose threshold does not exceed the loaded count, stopping at the
        // first that does: with thresholds 0, 2, 5 and 3 ads loaded, bucket is 1. If the first
        // threshold already exceeds the count, bucket stays -1 and null is returned.
        var bucket = -1
        val bucketCount = adLoadedBuckets.size
        for(i in 0 until bucketCount) {
            val bucketValue = adLoadedBuckets[i].toInt()
            if(bucketValue > interstitialAdTypeLoadedCount) {
                break
            }
            bucket = i
        }
        if(bucket == -1) {
            return null
        }

        // Revenues of the latest priceHistImps impressions for ad type 1 are sorted ascending so
        // percentiles can be read by index; revenue times 1000 gives CPM.
        val revenues = AdmonMediation.getInstance().featureController.historicalClient.getRevenueLatestNImps(1, itCachingV3Runtime.priceHistImps)
        val sortedRevenues = revenues.toMutableList()
        sortedRevenues.sort()
        val bucketCeilMultiplier = itCachingV3Runtime.bucketCeilMultiplier[bucket]
        val bucketFloorMultiplier = itCachingV3Runtime.bucketFloorMultiplier[bucket]

        val averageCpm = sortedRevenues.average() * 1000
        if (bucketCeilMultiplier.size >= 2) {
            // Each percentile position is rounded, then shifted to a zero-based index: with 20
            // revenues, 0.8, 0.85 and 0.9 give positions 16, 17 and 18, read at indices 15, 16 and
            // 17. A rounded position of 0 yields 0.0.
            val percentile80 = (sortedRevenues.size * 0.8).roundToInt()
            val percentileValue = if (percentile80 > 0) sortedRevenues[percentile80-1].toDouble() * 1000 else 0.0

            val percentile85 = (sortedRevenues.size * 0.85).roundToInt()
            val percentileValue85 = if (percentile85 > 0) sortedRevenues[percentile85-1].toDouble() * 1000 else 0.0
            val percentile90 = (sortedRevenues.size * 0.9).roundToInt()
            val percentileValue90 = if (percentile90 > 0) sortedRevenues[percentile90-1].toDouble() * 1000 else 0.0
            // Mean of the 80th, 85th and 90th percentile CPMs
            val averagePercentileValue = (percentileValue + percentileValue85 + percentileValue90)/3

            val bucketCeilRCapVal = averageCpm * bucketCeilMultiplier[0].toDouble()
            val percentileCeilRCapVal = averagePercentileValue * bucketCeilMultiplier[1].toDouble()
            // Ceil takes the larger candidate: average CPM 2.0 with multiplier 1.5 gives 3.0,
            // percentile mean 2.5 with multiplier 1.0 gives 2.5, so cpmCeil is 3.0 tagged cm1; a
            // tie falls to cm2.
            if(bucketCeilRCapVal > percentileCeilRCapVal) {
                cpmCeil = bucketCeilRCapVal
                ceilMultiplierText1 = "cm1"
                ceilMultiplierText2 = bucketCeilMultiplier[0].toString()
            }
            else {
                cpmCeil = percentileCeilRCapVal
                ceilMultiplierText1 = "cm2"
                ceilMultiplierText2 = bucketCeilMultiplier[1].toString()
            }
            Logger.d("Mediation: Max: Feature:", "ITCachingV3: updateDynamicBids: ceil - $cpmCeil percentileValue - $percentileValue averageCpm - $averageCpm")
        }

        if(bucketFloorMultiplier.size >= 2) {
            val floorMediationController = AdmonMediation.getInstance().mediation.mediationController!!
            // With no interstitial loaded, the floor comes from average CPM alone. A null
            // maxController makes this comparison false, so it goes to the else branch, where its
            // loaded CPM counts as 0.0.
            if(floorMediationController.maxController?.interstitialAdTypeLoadedCount == 0) {
                floorMultiplierText1 = "fm1"
                cpmFloor = averageCpm * bucketFloorMultiplier[0].toDouble()
                floorMultiplierText2 = bucketFloorMultiplier[0].toString()
                Logger.d("Mediation: Max: Feature:", "ITCachingV3: updateDynamicBids: floor - $cpmFloor averageCpm - $averageCpm")
            }
            else {
                val mediationController = AdmonMediation.getInstance().mediation.mediationController!!
                val maxInterstitialCpm = mediationController.maxController?.interstitialAdTypeMaxLoadedCpm ?: 0.0
                val bucketFloorRCapVal = averageCpm * bucketFloorMultiplier[0].toDouble()
                val maxInterstitialFloorRCapVal = maxInterstitialCpm * bucketFloorMultiplier[1].toDouble()
                // Floor takes the smaller candidate: average CPM 2.0 × 0.8 = 1.6 against highest
                // loaded CPM 3.0 × 0.5 = 1.5 gives 1.5 tagged fm2; a tie also goes to fm2.
                if(bucketFloorRCapVal < maxInterstitialFloorRCapVal) {
                    cpmFloor = bucketFloorRCapVal
                    floorMultiplierText1 = "fm1"
                    floorMultiplierText2 = bucketFloorMultiplier[0].toString()
                }
                else {
                    cpmFloor = maxInterstitialFloorRCapVal
                    floorMultiplierText1 = "fm2"
                    floorMultiplierText2 = bucketFloorMultiplier[1].toString()
                }
                Logger.d("Mediation: Max: Feature:", "ITCachingV3: updateDynamicBids: floor - $cpmFloor maxInterstitialCpm - $maxInterstitialCpm averageCpm - $averageCpm")
            }
        }
        val reloadCap = itCachingV3Runtime.bucketReloadCap[bucket].toInt()
        // Fields are joined with "@" in the order average CPM, floor tag, floor multiplier, ceil
        // tag, ceil multiplier; tags and multipliers stay empty when their branch was skipped.
        val trackingData = "$averageCpm@$floorMultiplierText1@$floorMultiplierText2@$ceilMultiplierText1@$ceilMultiplierText2"

        return ITCachingV3BucketData(bucket, cpmCeil.toString(), cpmFloor.toString(), reloadCap, trackingData)
    }
    /**
     * Result handed back to callers; ceil and floor are carried as the strings produced by
     * Double.toString.
     */
    data class ITCachingV3BucketData(
        val bucket: Int,
        val cpmCeil: String,
        val cpmFloor: String,
        val reloadCap: Int,
        val trackingData: String,
    )

    /**
     * Returns 0.0 until ad type 1 has at least minHistoricImpressionCount records; otherwise it
     * scales the average CPM of the latest priceHistImps impressions. For example, an average
     * revenue of 0.004 gives a CPM of 4.0, and a reloadCpmThreshold of 0.5 then gives 2.0.
     */
    fun getReloadCpmThresholdForIt() : Double {
        val itCachingV3MinHistoricImpressionCount = minHistoricImpressionCount
        val impressionsNvar = 1
        val impressionsRecordCount = AdmonMediation.getInstance().featureController.historicalClient.getRecordCountForAdType(impressionsNvar)
        if(impressionsRecordCount < itCachingV3MinHistoricImpressionCount) {
            return 0.0
        }
        val revenuePaid = AdmonMediation.getInstance().featureController.historicalClient.getAverageRevenueOfLastNImpressions(1, itCachingV3Runtime.priceHistImps)
        val averageCpm = revenuePaid * 1000
        return itCachingV3Runtime.reloadCpmThreshold * averageCpm
    }

    /**
     * Same computation as getReloadCpmThresholdForIt, but the record count and revenue both come
     * from ad type id 3.
     */
    fun getReloadCpmThresholdForRv() : Double {
        val itCachingV3MinHistoricImpressionCount = minHistoricImpressionCount
        val impressionsNvar = 3
        val impressionsRecordCount = AdmonMediation.getInstance().featureController.historicalClient.getRecordCountForAdType(impressionsNvar)
        if(impressionsRecordCount < itCachingV3MinHistoricImpressionCount) {
            return 0.0
        }
        val revenuePaid = AdmonMediation.getInstance().featureController.historicalClient.getAverageRevenueOfLastNImpressions(3, itCachingV3Runtime.priceHistImps)
        val averageCpm = revenuePaid * 1000
        return itCachingV3Runtime.reloadCpmThreshold * averageCpm
    }

    fun getMinMemoryAvailable() : Int {
        return itCachingV3Runtime.minMemoryAvailable
    }

    /**
     * Runtime switch values are ints; only 1 counts as on.
     */
    fun getFloorSwitch() : Boolean {
        return itCachingV3Runtime.floorSwitch == 1
    }

    val minFloorSwitchForRv: Boolean
        get() = itCachingV3Runtime.minFloorSwitchForRv == 1

    val maxInterstitialAdUnits: Int
        get() = itCachingV3Runtime.maxInterstitialAdUnits

    /**
     * A runtime value of -1 falls back to 30; any other value, including 0, is returned unchanged.
     */
    fun getTimeToInitialize() : Int {
        return if(itCachingV3Runtime.timeToInitialize == -1) 30
        else itCachingV3Runtime.timeToInitialize
    }

    /**
     * Reflects the in-place rewrite from updateReloadAdUnits once that has run.
     */
    val reloadAdUnits: List<String>
        get() = itCachingV3Runtime.reloadAdUnits

    val reloadAdUnitCount: Int
        get() = itCachingV3Runtime.reloadAdUnitCount
}
