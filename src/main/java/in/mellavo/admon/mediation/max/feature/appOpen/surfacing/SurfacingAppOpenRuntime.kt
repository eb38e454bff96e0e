/*
 * Parses the fourteen-entry app-open surfacing runtime into typed fields and prints them back.
 * loadRuntime converts every entry into a local first and assigns the fields only after all
 * fourteen succeed. One bad entry therefore leaves all fields at their previous values and returns
 * false. Entries past the fourteenth are ignored, and list entries go through
 * FeatureUtil.runtimeList except enabledScreens, which is split here.
 */
package `in`.mellavo.admon.mediation.max.feature.appOpen.surfacing

import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.FeatureUtil

/**
 * Runtime of app-open ad surfacing. The runtime text holds, separated by ":", in this order: launchSwitch, launchCoolDownTime, minCohort, payerFlag, minPuzzle, minSessionDay, enabledScreens, frequencyGap, puzzleGap, timeLastAds, itCompareSwitch, itCompareMultiplier, appOpenBackfillSwitch, trackingSamplingRate.
 * Lists are separated by "_", except enabledScreens, whose names hold "_" (actual_minimize,
 * banner_click) and are separated by ","; a switch is 1 (or true) when on. Text that does not parse keeps the
 * defaults and loadRuntime gives false.
 */
class SurfacingAppOpenRuntime {
    var launchSwitch: Int = 0
    var launchCoolDownTime: Int = 0
    var minCohort: Int = 0
    var payerFlag: List<Int> = listOf()
    var minPuzzle: Int = 0
    var minSessionDay: Int = 0
    var enabledScreens: List<String> = listOf()
    var frequencyGap: Int = 0
    var puzzleGap: Int = 0
    /**
     * Starts with two zeros. A successful load replaces it with whatever list runtimeList returns
     * for entry 9, and no length check is made here.
     */
    var timeLastAds: List<Int> = listOf(0, 0)
    var itCompareSwitch: Int = 0
    var itCompareMultiplier: Double = 1.0
    var appOpenBackfillSwitch: Int = 0
    var trackingSamplingRate: Double = 1.0

    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Mediation: Max: Feature:", "SurfacingAppOpenRuntime: loadRuntime: runtimeData - $runtimeData")
        try {
            val values = runtimeData.split(":")
            // An empty string splits into a single entry and fails here. Any text with thirteen or
            // more colons passes.
            if (values.size < 14) return false
            val launchSwitchValue = values[0].trim().toInt()
            val launchCoolDownTimeValue = values[1].trim().toInt()
            val minCohortValue = values[2].trim().toInt()
            val payerFlagValue = FeatureUtil.runtimeList(values[3], String::toInt)
            val minPuzzleValue = values[4].trim().toInt()
            val minSessionDayValue = values[5].trim().toInt()
            // Blank pieces are dropped before trimming. " actual_minimize, banner_click," gives
            // [actual_minimize, banner_click], and an empty entry gives an empty list.
            val enabledScreensValue = values[6].split(",").filter { it.isNotBlank() }.map { it.trim() }
            val frequencyGapValue = values[7].trim().toInt()
            val puzzleGapValue = values[8].trim().toInt()
            val timeLastAdsValue = FeatureUtil.runtimeList(values[9], String::toInt)
            val itCompareSwitchValue = values[10].trim().toInt()
            val itCompareMultiplierValue = values[11].trim().toDouble()
            val appOpenBackfillSwitchValue = values[12].trim().toInt()
            val trackingSamplingRateValue = values[13].trim().toDouble()
            launchSwitch = launchSwitchValue
            launchCoolDownTime = launchCoolDownTimeValue
            minCohort = minCohortValue
            payerFlag = payerFlagValue
            minPuzzle = minPuzzleValue
            minSessionDay = minSessionDayValue
            enabledScreens = enabledScreensValue
            frequencyGap = frequencyGapValue
            puzzleGap = puzzleGapValue
            timeLastAds = timeLastAdsValue
            itCompareSwitch = itCompareSwitchValue
            itCompareMultiplier = itCompareMultiplierValue
            appOpenBackfillSwitch = appOpenBackfillSwitchValue
            trackingSamplingRate = trackingSamplingRateValue
            return true
        } catch (e: Exception) {
            Logger.e("Mediation: Max: Feature:", "SurfacingAppOpenRuntime: Could not parse runtime", e)
            return false
        }
    }

    /**
     * Lists, enabledScreens included, print in Kotlin's bracketed form, not with "_" or ",".
     */
    override fun toString(): String {
        return launchSwitch.toString() + ":" + launchCoolDownTime.toString() + ":" + minCohort.toString() + ":" + payerFlag.toString() + ":" + minPuzzle.toString() + ":" + minSessionDay.toString() + ":" + enabledScreens.toString() + ":" + frequencyGap.toString() + ":" + puzzleGap.toString() + ":" + timeLastAds.toString() + ":" + itCompareSwitch.toString() + ":" + itCompareMultiplier.toString() + ":" + appOpenBackfillSwitch.toString() + ":" + trackingSamplingRate.toString()
    }
}
