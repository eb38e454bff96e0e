/*
 * Computes a CPM ceiling and a CPM floor for banner ads from the CPMs of the user's recent banner
 * impressions, which are grouped by how many banners the user has seen that day. initialize reads
 * two runtime strings, loads the per-game JSON state, resets the daily count on the first session
 * of a day, merges the runtime into the stored copy, and then decides eligibility. Each impression
 * passed to updateBannerImpressionReceived adds its CPM to the bucket lists. It then tries to
 * enable the feature or, if the feature is already enabled, runs calculateValues, which publishes
 * cpmCeilToSet and cpmFloorToSet. Enabled-state checks and calculations read the runtime copy
 * stored in the data object, and saveData is not called within this class.
 */
package `in`.mellavo.admon.mediation.max.feature.banner.priceCeilingBanner

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.FileManager
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlin.math.roundToInt

/**
 * Holds two state objects: the data, which is read from and written to a file, and the runtime,
 * which is parsed again on each loadRuntime.
 */
class PriceCeilingBanner: FeatureInterface {
    /**
     * Persistent state: daily and per-bucket impression counts, per-bucket CPM lists, the eligible
     * and enabled flags, the current ceiling, floor and their CPM range buckets, and its own
     * runtime copy.
     */
    private val priceCeilingBannerData = PriceCeilingBannerData()
    /**
     * Live runtime parsed from configuration; it drives eligibility and the secondary bucket key,
     * and it is copied into the stored runtime by updateSessionRuntime.
     */
    private val priceCeilingBannerRuntime = PriceCeilingBannerRuntime()

    /**
     * Ceiling the caller should apply, as a string; an empty string means no ceiling. Only
     * updateEligibility and calculateValues write it.
     */
    var cpmCeilToSet: String = ""
        private set
        get() = field

    /**
     * Floor counterpart of cpmCeilToSet, written at the same points and emptied under the same
     * conditions.
     */
    var cpmFloorToSet: String = ""
        private set
        get() = field

    /*
        Initialise the feature
     */
    override fun initialize() {
        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: initialize")
        // When either runtime string is missing or fails to load, initialize stops here, so no
        // data is read from the file and eligibility is not decided in this session.
        if(loadRuntime() == false) {
            return
        }

        // The order matters: the session step changes loaded data, by resetting the daily count
        // and merging the runtime, and updateEligibility dereferences the stored runtime copy that
        // updateSessionRuntime guarantees is non-null.
        loadData()
        updateSessionValues()
        updateEligibility()
    }

    /*
        Load the runtimes related to this feature
     */
    override fun loadRuntime(): Boolean {
        // The config key is chosen by platform, with one key for Android and a separate "_ios" key
        // otherwise; the variant key below follows the same rule.
        val pcbControlRuntime = AdmonMediation.getInstance().admonConfig.getRuntime(
            if(MediationUtil.isAndroid()) "ampcb_control" else "ampcb_control_ios"
        )
        val pcbVarRuntime = AdmonMediation.getInstance().admonConfig.getRuntime(
            if(MediationUtil.isAndroid()) "ampcb_var" else "ampcb_var_ios"
        )

        // Both the control and the variant strings must be valid; a single missing one disables
        // the whole feature for this session.
        if(!MediationUtil.isValidString(pcbControlRuntime) || !MediationUtil.isValidString(pcbVarRuntime)) {
            return false;
        }

        // Both strings go to the runtime parser as one string joined by "##", and the same joined
        // string is reported to FeatureHealth together with the parsed runtime's text.
        val runtime = "${pcbControlRuntime}##${pcbVarRuntime}"
        val result = priceCeilingBannerRuntime.loadRuntime(runtime)
        FeatureHealth.checkRuntime("PriceCeilingBanner", result, runtime, priceCeilingBannerRuntime.toString())

        return result
    }

    /*
        Load data pertaining to this feature
     */
    private fun loadData() {
        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: loadData")
        try {
            // A read failure is caught by the outer handler, and empty content skips parsing, so
            // the data object keeps its defaults in both cases.
            val data = FileManager.readFile(getPcbFileName())
            Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: loadData: loaded - ${data}")
            if(MediationUtil.isValidString(data)) {
                try {
                    // The inner handler logs the raw file content when it is not a JSON object or
                    // parseJson rejects it, which keeps parse failures apart from read failures.
                    val dataObject = Json.parseToJsonElement(data).jsonObject
                    priceCeilingBannerData.parseJson(dataObject)
                } catch (e: Exception) {
                    Logger.e("Data:", "PriceCeilingBanner: Could not parse data of loadData ${data}", e)
                }
            }
        } catch (e: Exception) {
            Logger.e("Mediation: Max: Feature:", "PriceCeilingBanner: Could not parse data of loadData", e)
        }
    }

    /*
        Save data pertaining to this feature
     */
    fun saveData() {
        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: saveData")
        try {
            val dataObject = priceCeilingBannerData.toJson()
            // Nothing is written when toJson does not yield a valid object, so the previous file
            // stays in place.
            if(MediationUtil.isValidJSONObject(dataObject)) {
                FileManager.writeFile(getPcbFileName(), dataObject.toString())
            }
        } catch (e: Exception) {
            Logger.e("Mediation: Max: Feature:", "PriceCeilingBanner: Could not parse data of saveData", e)
        }
    }

    /*
        Get name of file which will contain data relating to this feature
     */
    private fun getPcbFileName(): String {
        // The file is scoped per game id; a game id of 42 gives "42-max_pcb.json".
        return "${AdmonMediation.getInstance().admonConfig.gameId()}-max_pcb.json"
    }

    /*
        Init values that shall be fetched based on the current session of the application
     */
    private fun updateSessionValues() {
        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: updateSessionValues")
        // Only the daily count is reset; the per-bucket CPM lists and the per-bucket counts since
        // the eligible day carry over across days.
        if(AdmonMediation.getInstance().applicationData.firstSessionOfTheDay) {
            priceCeilingBannerData.userNumBannerImpsForTheDay = 0
        }

        updateSessionRuntime();
    }

    /*
        Init runtime values that shall be fetched based on the current session of the application
     */
    private fun updateSessionRuntime() {
        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: updateSessionRuntime")

        // On a first run, or when the file held no runtime, the stored copy becomes the live
        // runtime object itself, so the assignments below then write into that same instance.
        if(priceCeilingBannerData.priceCeilingBannerRuntime == null) {
            priceCeilingBannerData.priceCeilingBannerRuntime = priceCeilingBannerRuntime
        }

        // Buckets are boundary strings, and each key is "lower_upper" or "last_#". Buckets
        // ["0","5","20"] give "0_5", "5_20" and "20_#". Every key of the live layout must already
        // have a count, and each count must reach the minimum set for the key's lower bound; a
        // missing minimum counts as 0.
        var pcbFeatureEnableCriteriaFulfilled = true
        for (i in priceCeilingBannerRuntime.impressionBuckets.indices) {
            var impBucketKey = "${priceCeilingBannerRuntime.impressionBuckets[i]}_#"
            if(i < priceCeilingBannerRuntime.impressionBuckets.size - 1) {
                impBucketKey = "${priceCeilingBannerRuntime.impressionBuckets[i]}_${priceCeilingBannerRuntime.impressionBuckets[i + 1]}"
            }
            if(priceCeilingBannerData.userBannerImpsFromEligibleDayForPCB.containsKey(impBucketKey)) {
                val splitResult = impBucketKey.split("_")
                val impsFromEligibleDay = priceCeilingBannerData.userBannerImpsFromEligibleDayForPCB[impBucketKey] ?: 0
                // The minimum is read from the stored runtime copy, while the keys come from the
                // live runtime buckets.
                if(impsFromEligibleDay < priceCeilingBannerData.priceCeilingBannerRuntime!!.minBannerImpsFromEligibleDay[splitResult[0]] ?: 0) {
                    pcbFeatureEnableCriteriaFulfilled = false
                    break;
                }
            } else {
                pcbFeatureEnableCriteriaFulfilled = false
                break;
            }
        }

        // The bucket layout, minimums, window sizes and multipliers are replaced only when the
        // feature is not enabled yet or the user's data already covers the new layout. An enabled
        // user therefore keeps the layout their collected data was built on.
        if(!priceCeilingBannerData.isFeatureEnabled || pcbFeatureEnableCriteriaFulfilled) {
            priceCeilingBannerData.priceCeilingBannerRuntime!!.impressionBuckets = priceCeilingBannerRuntime.impressionBuckets
            priceCeilingBannerData.priceCeilingBannerRuntime!!.minBannerImpsFromEligibleDay = priceCeilingBannerRuntime.minBannerImpsFromEligibleDay
            priceCeilingBannerData.priceCeilingBannerRuntime!!.lastNumBannerImpsForCPMCalculation = priceCeilingBannerRuntime.lastNumBannerImpsForCPMCalculation
            priceCeilingBannerData.priceCeilingBannerRuntime!!.bannerCPMMultipliers = priceCeilingBannerRuntime.bannerCPMMultipliers
            priceCeilingBannerData.priceCeilingBannerRuntime!!.priceFloorCPMMultipliers = priceCeilingBannerRuntime.priceFloorCPMMultipliers
        }

        // These four values are copied on every session, whatever the enabled state.
        priceCeilingBannerData.priceCeilingBannerRuntime!!.eligibleDayNum = priceCeilingBannerRuntime.eligibleDayNum
        priceCeilingBannerData.priceCeilingBannerRuntime!!.cpmCeilRefreshPercentage = priceCeilingBannerRuntime.cpmCeilRefreshPercentage
        priceCeilingBannerData.priceCeilingBannerRuntime!!.minCPMCeil = priceCeilingBannerRuntime.minCPMCeil
        priceCeilingBannerData.priceCeilingBannerRuntime!!.maxCPMFloor = priceCeilingBannerRuntime.maxCPMFloor
    }

    /*
        Decide whether this feature should be eligible or not
     */
    override fun updateEligibility() {
        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: updateEligibility")
        // When the stored state is already eligible and enabled, the stored ceiling and floor are
        // published again and the checks below are skipped.
        if(priceCeilingBannerData.isFeatureEligible && priceCeilingBannerData.isFeatureEnabled) {
            Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: feature eligible and enable")
            cpmCeilToSet = "${priceCeilingBannerData.currentCPMCeil}"
            cpmFloorToSet = "${priceCeilingBannerData.currentCPMFloor}"

            FeatureHealth.checkEligibility("PriceCeilingBanner", true, "", "");

            return
        }

        // Each failed check adds a reason and its data value to two parallel strings, each item
        // followed by "@".
        var eligible = true;

        val eligibilityResonBuilder: StringBuilder = StringBuilder();
        val eligibilityDataBuilder: StringBuilder = StringBuilder();

        // A negative runtimeId makes the user ineligible.
        if(priceCeilingBannerRuntime.runtimeId < 0) {
            eligibilityResonBuilder.append("runtime_variant").append("@");
            eligibilityDataBuilder.append(priceCeilingBannerRuntime.runtimeId).append("@");

            eligible = false;
        }

        // The stored runtime copy must exist here, which updateSessionRuntime ensures during
        // initialize.
        if(!FeatureUtil.isUserCalendarDayEligible(priceCeilingBannerData.priceCeilingBannerRuntime!!.eligibleDayNum)) {
            eligibilityResonBuilder.append("calendar_day").append("@");
            eligibilityDataBuilder.append(AdmonMediation.getInstance().applicationData.calendarDay).append("@");

            eligible = false;
        }

        val eligibilityReson: String = eligibilityResonBuilder.toString()
        val eligibilityData: String = eligibilityDataBuilder.toString()

        FeatureHealth.checkEligibility("PriceCeilingBanner", eligible, eligibilityReson, eligibilityData);

        // Failing any check clears both flags and empties both published values, so a later
        // impression cannot enable the feature until eligibility is won again.
        if(!eligible) {
            cpmCeilToSet = ""
            cpmFloorToSet = ""
            priceCeilingBannerData.isFeatureEligible = false
            priceCeilingBannerData.isFeatureEnabled = false
            return
        }

        // This sets eligibility only; the enabled state is decided later, in updateEnabled, as
        // impressions arrive.
        priceCeilingBannerData.isFeatureEligible = true
        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: feature eligible")
    }

    /*
        Decide whether this feature should be enable or not
     */
    private fun updateEnabled() {
        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: updateEnabled")
        // Uses the stored bucket layout, unlike the check in updateSessionRuntime, which iterates
        // the live layout.
        val impressionBuckets = priceCeilingBannerData.priceCeilingBannerRuntime!!.impressionBuckets
        try {
            var pcbFeatureEnableCriteriaFulfilled = true
            for (i in impressionBuckets.indices) {
                var impBucketKey = "${impressionBuckets[i]}_#"
                if(i < impressionBuckets.size - 1) {
                    impBucketKey = "${impressionBuckets[i]}_${impressionBuckets[i + 1]}"
                }
                if(priceCeilingBannerData.userBannerImpsFromEligibleDayForPCB.containsKey(impBucketKey)) {
                    val splitResult = impBucketKey.split("_")
                    val impsFromEligibleDay = priceCeilingBannerData.userBannerImpsFromEligibleDayForPCB[impBucketKey] ?: 0
                    if(impsFromEligibleDay < priceCeilingBannerData.priceCeilingBannerRuntime!!.minBannerImpsFromEligibleDay[splitResult[0]] ?: 0) {
                        pcbFeatureEnableCriteriaFulfilled = false
                        break;
                    }
                } else {
                    pcbFeatureEnableCriteriaFulfilled = false
                    break;
                }
            }
            // Enabling requires eligibility as well as the bucket criteria.
            priceCeilingBannerData.isFeatureEnabled = priceCeilingBannerData.isFeatureEligible && pcbFeatureEnableCriteriaFulfilled
            if(priceCeilingBannerData.isFeatureEnabled) {
                Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: feature enabled");
                // Once enabled, the first ceiling and floor are computed at once instead of
                // waiting for the next impression.
                calculateValues()
            }
        } catch (e: Exception) {
            Logger.e("Mediation: Max: Feature:", "PriceCeilingBanner: Error in check enable for price ceiling banner feature", e);
        }
    }

    /**
     * Maps a daily impression count to a stored-layout key. With ["0","5","20"], a count of 3
     * gives "0_5", 5 gives "5_20", and 25 gives the default "20_#". A count below the first
     * boundary also falls to the last key, and boundaries must parse as Int.
     */
    private fun getImpressionBucketKey(impCount: Int): String {
        val buckets = priceCeilingBannerData.priceCeilingBannerRuntime!!.impressionBuckets
        var impBucketKey = "${buckets[buckets.size - 1]}_#"
        for(i in buckets.indices) {
            if(i < buckets.size - 1) {
                if(impCount >= buckets[i].toInt() && impCount < buckets[i+1].toInt()) {
                    impBucketKey = "${buckets[i]}_${buckets[i + 1]}"
                    break
                }
            }
        }
        return impBucketKey
    }

    /**
     * Same mapping over the live runtime buckets; the result differs from getImpressionBucketKey
     * when the live layout was not copied into the stored one.
     */
    private fun getImpressionBucketKeyFromRuntime(impCount: Int): String {
        val buckets = priceCeilingBannerRuntime.impressionBuckets
        var impBucketKey = "${buckets[buckets.size - 1]}_#"
        for(i in buckets.indices) {
            if(i < buckets.size - 1) {
                if(impCount >= buckets[i].toInt() && impCount < buckets[i+1].toInt()) {
                    impBucketKey = "${buckets[i]}_${buckets[i + 1]}"
                    break
                }
            }
        }
        return impBucketKey
    }

    /*
        Calculate the price ceiling and floor values based on impressions for current day
     */
    private fun calculateValues() {
        // Returns with no change unless the stored state is both eligible and enabled.
        if(!priceCeilingBannerData.isFeatureEligible || !priceCeilingBannerData.isFeatureEnabled) {
            return
        }
        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: CalculateValues: calculateValues");
        try {
            // get bucket key
            val impBucketKey = getImpressionBucketKey(priceCeilingBannerData.userNumBannerImpsForTheDay)
            // The lower bound of the key, such as "5" from "5_20", selects the multiplier rule
            // sets.
            val splitRulesArray = impBucketKey.split("_")
            var rulesBasedOnImpressionBucketKey = splitRulesArray[0]
            Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: CalculateValues: userNumBannerImpsForTheDay - ${priceCeilingBannerData.userNumBannerImpsForTheDay} impressionBucketKey - ${impBucketKey}");

            // Without CPMs for the current daily bucket, the method returns and the previously
            // published values stay in place.
            val impressions: MutableList<Double>? = priceCeilingBannerData.bannerCPMPerImpressionForPCB.get(impBucketKey)?.toMutableList()
            if(!MediationUtil.isValidList(impressions)) {
                Logger.e("Mediation: Max: Feature:", "PriceCeilingBanner: Invalid cpm list received");
                return;
            }

            // This sorts a copy of the list held in bannerCPMPerImpressionForPCB, not the stored list itself.
            impressions!!.sort()
            Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: CalculateValues: impressions - ${impressions} sortedImpressions - ${impressions}");

            // Plain mean of all CPMs in the window; the list is known to be non-empty at this
            // point.
            var cpmAverage = 0.0
            for(i in impressions.indices) {
                cpmAverage += impressions[i]
            }
            cpmAverage /= impressions.size
            Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: CalculateValues: cpmAverage - ${cpmAverage}");

            var bannerCPMMultiplierRuntime = priceCeilingBannerData.priceCeilingBannerRuntime!!.bannerCPMMultipliers

            // Rule sets missing the bucket's lower bound fall back to the set stored under "0".
            if(!bannerCPMMultiplierRuntime.containsKey(rulesBasedOnImpressionBucketKey)) {
                rulesBasedOnImpressionBucketKey = "0"
            }
            val bannerCPMMultiplierForCPMRanges = bannerCPMMultiplierRuntime.get(rulesBasedOnImpressionBucketKey)
            if(!MediationUtil.isValidMap(bannerCPMMultiplierForCPMRanges)) {
                return
            }

            // The inner map's keys are the starts of CPM ranges, and the search below assumes the
            // map iterates them in ascending order.
            val cpmList: MutableList<Double> = mutableListOf()
            for(key in bannerCPMMultiplierForCPMRanges!!.keys) {
                cpmList.add(key.toDouble())
            }
            // The default is the last range start, and the loop finds the range holding the
            // average: with starts 0.0, 0.5 and 1.0, an average of 0.7 picks "0.5" and 2.0 picks
            // "1.0". The key is a Double's string form, so the multiplier keys must read "1.0" and
            // not "1" for the lookup below to match.
            var cpmCeilBucket = "${cpmList[cpmList.size - 1]}"
            for(i in cpmList.indices) {
                if(i == cpmList.size - 1) {
                    continue;
                }
                if(cpmAverage >= cpmList[i] && cpmAverage < cpmList[i + 1]) {
                    cpmCeilBucket = "${cpmList[i]}"
                    break
                }
            }
            // A change of range forces the new ceiling to be applied further down, bypassing the
            // refresh band.
            var cpmCeilBucketChanged = priceCeilingBannerData.currentCPMCeilBucket != cpmCeilBucket.toDouble()
            priceCeilingBannerData.currentCPMCeilBucket = cpmCeilBucket.toDouble()
            Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: CalculateValues: cpmCeilBucketChanged - ${cpmCeilBucketChanged} old - ${priceCeilingBannerData.currentCPMCeilBucket} new - ${cpmCeilBucket.toDouble()}");

            // These are 1-based ranks in the sorted list. With 50 CPMs they are 44, 45 and 45, and
            // the values there are averaged. A rank of 0 would add 0.0, but the ceiling ranks are
            // at least 1 for any non-empty list.
            val cpmCeilp88P = (impressions.size * 0.88).roundToInt();
            val cpmCeilp89P = (impressions.size * 0.89).roundToInt();
            val cpmCeilp90P = (impressions.size * 0.9).roundToInt();
            var ceilPercentileValue = (
                (if(cpmCeilp88P > 0) impressions[cpmCeilp88P - 1] else 0.0) +
                (if(cpmCeilp89P > 0) impressions[cpmCeilp89P - 1] else 0.0) +
                (if(cpmCeilp90P > 0) impressions[cpmCeilp90P - 1] else 0.0)
            ) / 3
            Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: CalculateValues: ceilPercentileValue - ${ceilPercentileValue}");

            val cpmCeilMultiplier = bannerCPMMultiplierRuntime[rulesBasedOnImpressionBucketKey]
            if(!MediationUtil.isValidMap(cpmCeilMultiplier)) {
                return
            }
            // The multiplier list for the chosen range holds two factors: index 0 scales the
            // average and index 1 scales the percentile value.
            val ceilMultiplier = cpmCeilMultiplier!![cpmCeilBucket]
            if(!MediationUtil.isValidList(ceilMultiplier)) {
                return
            }
            // The larger product wins, and minCPMCeil then acts as a lower bound. With an average
            // of 0.8, a percentile of 1.2 and multipliers [1.5, 1.1], the products are 1.2 and
            // 1.32, so 1.32; a minCPMCeil of 2.0 would raise it to 2.0.
            var cpmCeilValue = maxOf(cpmAverage * ceilMultiplier!![0], ceilPercentileValue * ceilMultiplier!![1])
            cpmCeilValue = maxOf(cpmCeilValue, priceCeilingBannerData.priceCeilingBannerRuntime!!.minCPMCeil)
            Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: CalculateValues: cpmCeilValue - ${cpmCeilValue}");

            var priceFloorMultiplierRuntime = priceCeilingBannerData.priceCeilingBannerRuntime!!.priceFloorCPMMultipliers
            // The key may already be "0" after the ceiling fallback, so floor rules use "0"
            // whenever the ceiling rules lacked the bucket.
            if(!priceFloorMultiplierRuntime.containsKey(rulesBasedOnImpressionBucketKey)) {
                rulesBasedOnImpressionBucketKey = "0"
            }
            val priceFloorMultiplierForCPMRanges = priceFloorMultiplierRuntime.get(rulesBasedOnImpressionBucketKey)
            if(!MediationUtil.isValidMap(priceFloorMultiplierForCPMRanges)) {
                return
            }

            val cpmFloorLst: MutableList<Double> = mutableListOf()
            for(key in priceFloorMultiplierForCPMRanges!!.keys) {
                cpmFloorLst.add(key.toDouble())
            }
            var cpmFloorBucket = "${cpmFloorLst[cpmFloorLst.size - 1]}"
            for(i in cpmFloorLst.indices) {
                if(i == cpmFloorLst.size - 1) {
                    continue;
                }
                if(cpmAverage >= cpmFloorLst[i] && cpmAverage < cpmFloorLst[i + 1]) {
                    cpmFloorBucket = "${cpmFloorLst[i]}"
                    break
                }
            }
            var cpmFloorBucketChanged = priceCeilingBannerData.currentCPMFloorBucket != cpmFloorBucket.toDouble();
            priceCeilingBannerData.currentCPMFloorBucket = cpmFloorBucket.toDouble()
            Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: CalculateValues: cpmFloorBucketChanged - ${cpmFloorBucketChanged} old - ${priceCeilingBannerData.currentCPMFloorBucket} new - ${cpmFloorBucket.toDouble()}");

            // Floor ranks around the 10th percentile: 50 CPMs give ranks 5, 5 and 6. For very
            // short lists a rank rounds to 0 and adds 0.0; with 4 CPMs all three ranks are 0, so
            // the percentile value is 0.
            val cpmFloorp9P = (impressions.size * 0.09).roundToInt();
            val cpmFloorp10P = (impressions.size * 0.1).roundToInt();
            val cpmFloorp11P = (impressions.size * 0.11).roundToInt();
            var floorPercentileValue = (
                    (if(cpmFloorp9P > 0) impressions[cpmFloorp9P - 1] else 0.0) +
                    (if(cpmFloorp10P > 0) impressions[cpmFloorp10P - 1] else 0.0) +
                    (if(cpmFloorp11P > 0) impressions[cpmFloorp11P - 1] else 0.0)
            ) / 3
            Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: CalculateValues: floorPercentileValue - ${floorPercentileValue}");

            val floorMultiplier = priceFloorMultiplierForCPMRanges[cpmFloorBucket]
            if(!MediationUtil.isValidList(floorMultiplier)) {
                return
            }
            // Mirrors the ceiling, taking the smaller product and capping it at maxCPMFloor.
            var cpmFloorValue = minOf(cpmAverage * floorMultiplier!![0], floorPercentileValue * floorMultiplier!![1])
            cpmFloorValue = minOf(cpmFloorValue, priceCeilingBannerData.priceCeilingBannerRuntime!!.maxCPMFloor)
            Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: CalculateValues: cpmFloorValue - ${cpmFloorValue}");

            // A new ceiling is applied and tracked when none is stored yet or the CPM range
            // changed.
            if(priceCeilingBannerData.currentCPMCeil == 0.0 || cpmCeilBucketChanged) {
                cpmCeilToSet = "${cpmCeilValue}"
                priceCeilingBannerData.currentCPMCeil = cpmCeilValue

                // track
                AdmonMediation.getInstance().mediation.trackAd(
                    "banner",
                    "price_ceiling_set",
                    cpmCeilToSet,
                    cpmAverage.toString(),
                    ceilPercentileValue.toString(),
                    AdmonMediation.getInstance().mediation.mediationData.userConfig.bannerUserType
                )
            } else {
                // Otherwise the new ceiling replaces the stored one only when its ratio to it
                // leaves the band from 1 minus to 1 plus the refresh percentage over 100; small
                // moves keep the stored value.
                if(cpmCeilValue/priceCeilingBannerData.currentCPMCeil < (1 - priceCeilingBannerData.priceCeilingBannerRuntime!!.cpmCeilRefreshPercentage/100)) {
                    cpmCeilToSet = "${cpmCeilValue}"
                    priceCeilingBannerData.currentCPMCeil = cpmCeilValue

                    AdmonMediation.getInstance().mediation.trackAd(
                        "banner",
                        "price_ceiling_set",
                        cpmCeilToSet,
                        cpmAverage.toString(),
                        ceilPercentileValue.toString(),
                        AdmonMediation.getInstance().mediation.mediationData.userConfig.bannerUserType
                    )
                } else if(cpmCeilValue/priceCeilingBannerData.currentCPMCeil > (1 + priceCeilingBannerData.priceCeilingBannerRuntime!!.cpmCeilRefreshPercentage/100)) {
                    cpmCeilToSet = "${cpmCeilValue}"
                    priceCeilingBannerData.currentCPMCeil = cpmCeilValue

                    AdmonMediation.getInstance().mediation.trackAd(
                        "banner",
                        "price_ceiling_set",
                        cpmCeilToSet,
                        cpmAverage.toString(),
                        ceilPercentileValue.toString(),
                        AdmonMediation.getInstance().mediation.mediationData.userConfig.bannerUserType
                    )
                } else {
                    // Inside the band, the stored ceiling is published again unchanged.
                    cpmCeilToSet = "${priceCeilingBannerData.currentCPMCeil}"
                }
            }

            // The floor follows the same replace-or-keep rules as the ceiling, with the same
            // refresh percentage, but no tracking event is sent.
            if(priceCeilingBannerData.currentCPMFloor == 0.0 || cpmFloorBucketChanged) {
                cpmFloorToSet = "${cpmFloorValue}"
                priceCeilingBannerData.currentCPMFloor = cpmFloorValue
            } else {
                if(cpmFloorValue/priceCeilingBannerData.currentCPMFloor < (1 - priceCeilingBannerData.priceCeilingBannerRuntime!!.cpmCeilRefreshPercentage/100)) {
                    cpmFloorToSet = "${cpmFloorValue}"
                    priceCeilingBannerData.currentCPMFloor = cpmFloorValue
                } else if(cpmFloorValue/priceCeilingBannerData.currentCPMFloor > (1 + priceCeilingBannerData.priceCeilingBannerRuntime!!.cpmCeilRefreshPercentage/100)) {
                    cpmFloorToSet = "${cpmFloorValue}"
                    priceCeilingBannerData.currentCPMFloor = cpmFloorValue
                } else {
                    cpmFloorToSet = "${priceCeilingBannerData.currentCPMFloor}"
                }
            }

            Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: CalculateValues: cpmCeilToSet: ${cpmCeilToSet} cpmFloorToSet: ${cpmFloorToSet}");
        } catch (e: Exception) {
            Logger.e("Mediation: Max: Feature:", "PriceCeilingBanner: Error in calculation for price ceiling banner feature", e);
        }
    }

    /*
        Called whenever a new banner impression is received
     */
    fun updateBannerImpressionReceived(cpm: Double) {
        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: updateBannerImpressionReceived");
        // The daily count grows even for ineligible users, so the bucket position stays correct if
        // eligibility arrives later.
        priceCeilingBannerData.userNumBannerImpsForTheDay += 1
        if(!priceCeilingBannerData.isFeatureEligible) {
            return
        }
        // get bucket key and update data value
        val impBucketKey = getImpressionBucketKey(priceCeilingBannerData.userNumBannerImpsForTheDay)
        // The list is fetched or created, then written back below, so a new bucket key starts its
        // own list.
        val impressions: MutableList<Double> = priceCeilingBannerData.bannerCPMPerImpressionForPCB.get(impBucketKey) ?: mutableListOf()
        impressions.add(cpm)

        // clear the array according to runtime to maintain it only up to x last imp cnt
        val splitResult = impBucketKey.split("_")
        // The window size is keyed by the bucket's lower bound. When it is missing, the method
        // returns before anything is stored, so this CPM and the bucket counters are lost.
        val lastImpCount = priceCeilingBannerData.priceCeilingBannerRuntime!!.lastNumBannerImpsForCPMCalculation[splitResult[0]]
        if(lastImpCount == null) {
            Logger.e("Mediation: Max: Feature:", "PriceCeilingBanner: Could not load lastNumBannerImpsForCPMCalculation runtime for impBucketKey");
            return
        } else if(impressions.size > lastImpCount!!) {
            // The oldest entries are trimmed to keep the last lastImpCount CPMs: with a window of
            // 3, [a, b, c, d] becomes [b, c, d].
            impressions.subList(0, impressions.size - lastImpCount!!).clear()
        }

        // update data
        priceCeilingBannerData.bannerCPMPerImpressionForPCB[impBucketKey] = impressions
        // The per-bucket count feeds the enable criteria checked in updateEnabled and
        // updateSessionRuntime.
        val impsFromEligibleDay = priceCeilingBannerData.userBannerImpsFromEligibleDayForPCB[impBucketKey] ?: 0
        priceCeilingBannerData.userBannerImpsFromEligibleDayForPCB[impBucketKey] = impsFromEligibleDay + 1

        // get bucket key and update data value for runtime
        val impBucketKeyRuntime = getImpressionBucketKeyFromRuntime(priceCeilingBannerData.userNumBannerImpsForTheDay)
        // When the live layout puts this count in another bucket, the impression is also recorded
        // there, using the window size found above. Data for the new layout thus builds up until
        // updateSessionRuntime can adopt it.
        if(impBucketKeyRuntime != impBucketKey) {
            val cpms: MutableList<Double> = priceCeilingBannerData.bannerCPMPerImpressionForPCB.get(impBucketKeyRuntime) ?: mutableListOf()
            cpms.add(cpm)

            // clear the array according to runtime to maintain it only up to x last imp cnt
            if(cpms.size > lastImpCount!!) {
                cpms.subList(0, cpms.size - lastImpCount!!).clear()
            }

            priceCeilingBannerData.bannerCPMPerImpressionForPCB[impBucketKeyRuntime] = cpms
            var impsFromEligibleDayRuntime = priceCeilingBannerData.userBannerImpsFromEligibleDayForPCB[impBucketKeyRuntime] ?: 0
            priceCeilingBannerData.userBannerImpsFromEligibleDayForPCB[impBucketKeyRuntime] = impsFromEligibleDayRuntime + 1
        }

        // Until the feature is enabled, each impression retries enabling; once it is enabled, each
        // impression recomputes the ceiling and floor.
        if(!priceCeilingBannerData.isFeatureEnabled) {
            updateEnabled()
        } else {
            /*
                Refresh price ceiling and floor values
             */
            calculateValues()
        }
    }

    /**
     * True only when both stored flags hold, which is the state in which the published ceiling and
     * floor come from calculated values.
     */
    fun isFeatureEnabled(): Boolean {
        return priceCeilingBannerData.isFeatureEligible && priceCeilingBannerData.isFeatureEnabled
    }
}
