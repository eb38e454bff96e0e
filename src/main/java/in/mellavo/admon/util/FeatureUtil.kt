/*
 * Answers feature-eligibility questions by comparing thresholds from config against the shared
 * AdmonMediation state: calendar day, payer status, puzzle count and the mediation config's
 * per-format variants. Two-item payer lists hold the payer value at index 0 and the non-payer
 * value at index 1. The cohort lookup maps the calendar day to a bucket index.
 */
package `in`.mellavo.admon.util

import `in`.mellavo.admon.AdmonMediation

object FeatureUtil {
    /** A feature runtime's "_"-separated list, each item trimmed and read by convert; blank items are skipped. */
    fun <T> runtimeList(text: String, convert: (String) -> T): List<T> =
        text.split("_").filter { it.isNotBlank() }.map { convert(it.trim()) }

    fun isUserCalendarDayEligible(diff: Int): Boolean {
        return AdmonMediation.instance.applicationData.calendarDay >= diff
    }

    /**
     * Lists shorter than two items fail; e.g. [0,1] passes only non-payers and [1,1] passes
     * everyone.
     */
    fun isUserPayerFlagEligible(payerFlag: List<Int>): Boolean {
        return MediationUtil.isValidList(payerFlag) &&
                payerFlag.size >= 2 &&
                (if (AdmonMediation.instance.applicationData.payerStatus) payerFlag[0] == 1 else payerFlag[1] == 1)
    }

    fun isPayerEligibleDiffEligible(payerEligibleDiff: List<Int>): Boolean {
        if (MediationUtil.isValidList(payerEligibleDiff) && payerEligibleDiff.size >= 2) {
            // Same index rule as isUserPayerFlagEligible; a negative value turns the feature off
            // for that group, so [-1,7] is false for payers and needs calendarDay of at least 7
            // for non-payers.
            val i = if (!AdmonMediation.instance.applicationData.payerStatus) 1 else 0
            if (payerEligibleDiff[i] >= 0)
                return isUserCalendarDayEligible(payerEligibleDiff[i])
        }
        return false
    }

    fun isUserVariantEligible(mediationAdType: Int, eligibleVariants: List<Int>): Boolean {
        // Types 1, 2 and 3 check the interstitial, banner and video variants; any other type
        // passes only if the list contains 0.
        return when (mediationAdType) {
            1 -> eligibleVariants.contains(AdmonMediation.instance.mediation.mediationConfig.interstitialVariant)
            2 -> eligibleVariants.contains(AdmonMediation.instance.mediation.mediationConfig.bannerVariant)
            3 -> eligibleVariants.contains(AdmonMediation.instance.mediation.mediationConfig.videoVariant)
            else -> eligibleVariants.contains(0)
        }
    }

    fun isUserPuzzleNumEligible(minEligiblePuzzle: Int): Boolean {
        return AdmonMediation.instance.applicationData.puzzle >= minEligiblePuzzle
    }

    // ========  Dynamic Cohort: picks correct cohort index based on calendar day
    // Sample Cohort Buckets:  [0,30,60]  [0,14,31,45,60]
    fun getCohortBucketIndex(cohortBuckets: List<Int>): Int {
        // Scanning from the end returns the last threshold not above calendarDay, which is the
        // highest one when buckets are ascending; with [0,14,31,45,60] and day 40 the result is 2.
        // An empty list, or a day below every threshold, gives 0.
        for (i in (cohortBuckets.size - 1) downTo 0) {
            if (AdmonMediation.instance.applicationData.calendarDay >= cohortBuckets[i]) return i
        }
        return 0
    }
}
