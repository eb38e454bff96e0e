/*
 * Parses a colon-separated runtime string into eighteen typed settings for the rewarded video
 * after reward feature, and prints them back. loadRuntime splits the text and converts every
 * position into a local value first. It assigns the fields only after all eighteen conversions
 * succeed, so a bad entry anywhere leaves every field as it was before the call. Three positions
 * hold integer lists and one holds a double list, all converted through FeatureUtil.runtimeList;
 * the rest are single numbers. Callers read the public fields after a load that returned true.
 */
package `in`.mellavo.admon.feature.video.rvAfterReward

import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.FeatureUtil

/**
 * Runtime of the rewarded video after reward feature. The runtime text holds, separated by ":", in this order: w2eEligibility, mpEligibleDiff, mpPayerFlag, engagementDays, popupGapPuzzle, dailyPopupGrantLimit, minDiffCrossDelay, delayEnablePayerFlag, crossDelay, onlyButtonClose, wabEligibleDiff, wabPayerFlag, uiMeterSwitch, uiWatchButtonSwitch, bonusRewardMultipliers, bonusNeedleSpeed, coinGrantAnimation, w2eButtonPulsation.
 * Lists are separated by "_"; a switch is 1 (or true) when on. Text that does not parse keeps the
 * defaults and loadRuntime gives false.
 */
class RVAfterRewardRuntime {
    /**
     * The defaults below hold until a load succeeds. A failed load does not reset the fields to
     * these values; it leaves whatever the last good load set.
     */
    var w2eEligibility: Double = 0.0
    var mpEligibleDiff: Int = 0
    var mpPayerFlag: List<Int> = listOf()
    var engagementDays: Long = 0L
    var popupGapPuzzle: Int = 0
    var dailyPopupGrantLimit: Int = 0
    var minDiffCrossDelay: Int = 0
    var delayEnablePayerFlag: List<Int> = listOf()
    var crossDelay: Int = 0
    var onlyButtonClose: Int = 0
    var wabEligibleDiff: Int = 0
    var wabPayerFlag: List<Int> = listOf()
    var uiMeterSwitch: Int = 0
    var uiWatchButtonSwitch: Int = 0
    var bonusRewardMultipliers: List<Double> = listOf()
    var bonusNeedleSpeed: Double = 0.0
    var coinGrantAnimation: Int = 0
    var w2eButtonPulsation: Int = 0

    /**
     * Example: a text of eighteen entries starting "0.5:3:1_2:7:..." gives w2eEligibility 0.5,
     * mpEligibleDiff 3, mpPayerFlag built by runtimeList from "1_2", and engagementDays 7. Entries
     * past the eighteenth are ignored. An empty string splits into a single entry and returns
     * false at the size check.
     */
    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Feature:", "RVAfterRewardRuntime: loadRuntime: runtimeData - $runtimeData")
        try {
            val values = runtimeData.split(":")
            if (values.size < 18) return false
            val w2eEligibilityValue = values[0].trim().toDouble()
            val mpEligibleDiffValue = values[1].trim().toInt()
            val mpPayerFlagValue = FeatureUtil.runtimeList(values[2], String::toInt)
            val engagementDaysValue = values[3].trim().toLong()
            val popupGapPuzzleValue = values[4].trim().toInt()
            val dailyPopupGrantLimitValue = values[5].trim().toInt()
            val minDiffCrossDelayValue = values[6].trim().toInt()
            val delayEnablePayerFlagValue = FeatureUtil.runtimeList(values[7], String::toInt)
            val crossDelayValue = values[8].trim().toInt()
            val onlyButtonCloseValue = values[9].trim().toInt()
            val wabEligibleDiffValue = values[10].trim().toInt()
            val wabPayerFlagValue = FeatureUtil.runtimeList(values[11], String::toInt)
            val uiMeterSwitchValue = values[12].trim().toInt()
            val uiWatchButtonSwitchValue = values[13].trim().toInt()
            val bonusRewardMultipliersValue = FeatureUtil.runtimeList(values[14], String::toDouble)
            val bonusNeedleSpeedValue = values[15].trim().toDouble()
            val coinGrantAnimationValue = values[16].trim().toInt()
            val w2eButtonPulsationValue = values[17].trim().toInt()
            w2eEligibility = w2eEligibilityValue
            mpEligibleDiff = mpEligibleDiffValue
            mpPayerFlag = mpPayerFlagValue
            engagementDays = engagementDaysValue
            popupGapPuzzle = popupGapPuzzleValue
            dailyPopupGrantLimit = dailyPopupGrantLimitValue
            minDiffCrossDelay = minDiffCrossDelayValue
            delayEnablePayerFlag = delayEnablePayerFlagValue
            crossDelay = crossDelayValue
            onlyButtonClose = onlyButtonCloseValue
            wabEligibleDiff = wabEligibleDiffValue
            wabPayerFlag = wabPayerFlagValue
            uiMeterSwitch = uiMeterSwitchValue
            uiWatchButtonSwitch = uiWatchButtonSwitchValue
            bonusRewardMultipliers = bonusRewardMultipliersValue
            bonusNeedleSpeed = bonusNeedleSpeedValue
            coinGrantAnimation = coinGrantAnimationValue
            w2eButtonPulsation = w2eButtonPulsationValue
            return true
        } catch (e: Exception) {
            Logger.e("Feature:", "RVAfterRewardRuntime: Could not parse runtime", e)
            return false
        }
    }

    /**
     * Joins the fields with ":" in load order. List fields print in Kotlin's bracketed form, such
     * as [1, 2], not with "_".
     */
    override fun toString(): String {
        return w2eEligibility.toString() + ":" + mpEligibleDiff.toString() + ":" + mpPayerFlag.toString() + ":" + engagementDays.toString() + ":" + popupGapPuzzle.toString() + ":" + dailyPopupGrantLimit.toString() + ":" + minDiffCrossDelay.toString() + ":" + delayEnablePayerFlag.toString() + ":" + crossDelay.toString() + ":" + onlyButtonClose.toString() + ":" + wabEligibleDiff.toString() + ":" + wabPayerFlag.toString() + ":" + uiMeterSwitch.toString() + ":" + uiWatchButtonSwitch.toString() + ":" + bonusRewardMultipliers.toString() + ":" + bonusNeedleSpeed.toString() + ":" + coinGrantAnimation.toString() + ":" + w2eButtonPulsation.toString()
    }
}
