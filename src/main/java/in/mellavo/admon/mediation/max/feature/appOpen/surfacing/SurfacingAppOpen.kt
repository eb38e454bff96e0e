/*
 * Decides whether an app-open ad may be shown when the user returns to the app, and tracks the
 * outcome. initialize loads the runtime config picked by the experiment variant, then checks
 * user-level eligibility once to set isFeatureEnabled. It also samples whether this user sends
 * app-open tracking events. canShowAppOpen then applies per-trigger checks against cooldowns,
 * session counts and gap counters. appResume, onPuzzleClear and handleAppOpenAdShown maintain
 * those counters, partly in this object and partly in the shared mediationData and
 * applicationData. doNotShowReason, its value and shouldShowAppOpenAd are scratch state that each
 * canShowAppOpen call resets.
 */
package `in`.mellavo.admon.mediation.max.feature.appOpen.surfacing

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.TrackConstants
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import kotlin.ranges.random

class SurfacingAppOpen : FeatureInterface {
    private val surfacingAppOpenRuntime: SurfacingAppOpenRuntime = SurfacingAppOpenRuntime()

    /**
     * Only updateEligibility sets this to true, and only the payer check in canShowAppOpen sets it
     * back to false, so it holds for the whole session.
     */
    private var isFeatureEnabled: Boolean = false
    private var shouldShowAppOpenAd: Boolean = false

    private var doNotShowReason: String = ""
    private var doNotShowReasonValue: String = ""
    /**
     * handleAppOpenAdShown sets this and each appResume counts it down. While it is positive,
     * canShowAppOpen fails with frequency_gap.
     */
    private var frequencyGapCount = 0

    override fun initialize() {

        // Without a valid runtime the feature stays disabled and no tracking flag is sampled.
        if (!loadRuntime()) {
            return
        }

        updateEligibility()

        if (isFeatureEnabled) {
            // Resets the daily soft-launch count that appResume increments, so the min_session
            // check counts only today's resumes.
            if (AdmonMediation.instance!!.applicationData.firstSessionOfTheDay) {
                AdmonMediation.instance!!.applicationData.totalSoftLaunchInADay = 0
            }

            updateTrackingFlags()
        }
    }

    private fun updateTrackingFlags() {
        val eachUserTrackingWeight: Double = surfacingAppOpenRuntime.trackingSamplingRate

        // A flag that is already decided (not -1) is kept while the sampling rate is unchanged. A
        // user is re-sampled only when the rate changes.
        if (AdmonMediation.instance!!.mediation.mediationData.appOpenTrackingFlag != -1 && eachUserTrackingWeight == AdmonMediation.instance!!.mediation.mediationData.appOpenTrackingFraction) {
            return
        }
        AdmonMediation.instance!!.mediation.mediationData
            .appOpenTrackingFraction = eachUserTrackingWeight

        // The draw is one of 101 values: 0.00, 0.01 and so on up to 1.00. With a rate of 0.25 the
        // user is tracked for draws 0.00 to 0.25, which is 26 of the 101 values. A rate of 0 never
        // tracks.
        val randomNumber: Double = (0..100).random()/100.0
        val isUserEligibleForTracking = (eachUserTrackingWeight > 0 && randomNumber <= eachUserTrackingWeight)

        Logger.d(
            "Mediation: Max: Feature:",
            "AppOpen: updateEligibilityForTracking: updated flag - $isUserEligibleForTracking"
        )

        AdmonMediation.instance!!.mediation.mediationData
            .appOpenTrackingFlag = if (isUserEligibleForTracking) 1 else 0
    }

    override fun loadRuntime(): Boolean {
        try {
            var variantRuntime = AdmonMediation.instance!!.admonConfig.getRuntime("admon_appopen_var1")
            val itRuntime = AdmonMediation.instance!!.admonConfig.getRuntime("admon_appopen_var2")

            var isValidRuntime = true

            // Variant 1 parses admon_appopen_var1 and variant 2 parses admon_appopen_var2. Any
            // other variant, or an invalid string for the chosen one, marks the runtime invalid
            // and reports an empty string to FeatureHealth.
            val experiment = AdmonMediation.instance!!.admonConfig.getExperimentVariant("admon_appopen")
            if (experiment == 1 && MediationUtil.isValidString(variantRuntime)) {
                isValidRuntime = surfacingAppOpenRuntime.loadRuntime(variantRuntime)
            } else if (experiment == 2 && MediationUtil.isValidString(itRuntime)) {
                isValidRuntime = surfacingAppOpenRuntime.loadRuntime(itRuntime)
                // The string reported to FeatureHealth is the one that was actually parsed.
                variantRuntime = itRuntime
            } else {
                isValidRuntime = false
                variantRuntime = ""
            }
            FeatureHealth.checkRuntime(
                "AppOpen",
                isValidRuntime,
                variantRuntime,
                surfacingAppOpenRuntime.toString()
            )

            return isValidRuntime
        } catch (e: Exception) {
            // A thrown exception skips the health report and returns false.
            Logger.e(
                "Mediation: Max: Feature:",
                "AppOpen: Could not get runtime or experiment for app open ads", e
            )
        }
        return false
    }

    override fun updateEligibility() {
        Logger.d("Mediation: Max: Feature:", "AppOpen: updateEligibility")

        // Every check runs instead of stopping at the first failure, so all failing rules are
        // reported together.
        var isFeatureEligible = true

        val shortReason: StringBuilder = StringBuilder()
        val detailedReason: StringBuilder = StringBuilder()

        if (surfacingAppOpenRuntime.launchSwitch != 1) {
            isFeatureEligible = false
            // Reasons build up with @ separators. A launch switch of 0 plus a failed payer check
            // gives launch_switch@payer_flag@ as the short reason and 0@ followed by the payer
            // status and @ as the detailed one.
            shortReason.append("launch_switch@")
            detailedReason.append("${surfacingAppOpenRuntime.launchSwitch}@")
        }
        if (!FeatureUtil.isUserCalendarDayEligible(surfacingAppOpenRuntime.minCohort)) {
            isFeatureEligible = false
            shortReason.append("calendar_day@")
            detailedReason.append("${AdmonMediation.instance!!.applicationData.calendarDay}@")
        }

        if (!FeatureUtil.isUserPayerFlagEligible(surfacingAppOpenRuntime.payerFlag)) {
            isFeatureEligible = false
            shortReason.append("payer_flag@")
            detailedReason.append("${AdmonMediation.instance!!.applicationData.payerStatus}@")
        }

        if (!FeatureUtil.isUserPuzzleNumEligible(surfacingAppOpenRuntime.minPuzzle)) {
            isFeatureEligible = false
            shortReason.append("puzzle_num@")
            detailedReason.append("${AdmonMediation.instance!!.applicationData.puzzle}@")
        }

        // Eligibility is reported to FeatureHealth on success too, with empty reason strings.
        FeatureHealth.checkEligibility(
            "AppOpen",
            isFeatureEligible,
            shortReason.toString(),
            detailedReason.toString()
        )

        if (!isFeatureEligible) {
            return
        }

        Logger.d("Mediation: Max: Feature:", "AppOpen: feature enabled")

        isFeatureEnabled = true
    }

    fun isAppOpenAdsEligibleInTheSession(): Boolean {
        return isFeatureEnabled
    }

    fun appResume() {
        if (!isFeatureEnabled) {
            return
        }

        // Decrements on every resume with no floor; any value at or below zero does not block.
        frequencyGapCount--

        AdmonMediation.instance!!.applicationData.incrementTotalSoftLaunchInADay()

        if(AdmonMediation.instance!!.mediation.mediationData.appOpenTrackingFlag == 1){
            // If screen after app pause is empty using actual minimize
            val screenAfterAppPause = AdmonMediation.instance!!.mediation.mediationData.screenAfterAppPause.ifEmpty {
                "actual_minimize"
            }
            // The event value is the time since the last pause, in the units returned by
            // getCurrentTimestamp.
            AdmonMediation.instance!!.mediation
                .trackAd(
                    "app_open",
                    "app_resume",
                    screenAfterAppPause,
                    "" + (MediationUtil.getCurrentTimestamp() - AdmonMediation.instance!!.applicationData.getAppPauseTime()),
                    "",
                    ""
                )
        }
    }

    fun appPause() {
        // Unlike appResume, pause tracking depends only on the sampled tracking flag, not on
        // isFeatureEnabled.
        if(AdmonMediation.instance!!.mediation.mediationData.appOpenTrackingFlag == 1){
            // If screen after app pause is empty using actual minimize
            val screenAfterAppPause = AdmonMediation.instance!!.mediation.mediationData.screenAfterAppPause.ifEmpty {
                "actual_minimize"
            }
            AdmonMediation.instance!!.mediation.trackAd("app_open", "app_minimize",
                "$screenAfterAppPause", "", "", "")
        }
    }

    private fun updateNoShowEligibilityReason(
        currDoNotShowReason: String,
        currReasonValue: String
    ) {
        try {
            // Any recorded reason blocks the ad. Among several, the one with the lowest priority
            // number is kept, and ties go to the later call. A stored reason with no priority is
            // always replaced, while a new reason with no priority never replaces one that has a
            // priority.
            shouldShowAppOpenAd = false
            val currReasonPriority: Int? =
                TrackConstants.AD_APP_OPEN_TRACKING_PRIORITY.get(currDoNotShowReason)
            val reasonPriority: Int? =
                TrackConstants.AD_APP_OPEN_TRACKING_PRIORITY.get(doNotShowReason)

            if (reasonPriority == null || (currReasonPriority != null && currReasonPriority <= reasonPriority)) {
                doNotShowReason = currDoNotShowReason
                doNotShowReasonValue = currReasonValue
            }
        } catch (e: Exception) {
            Logger.e(
                "Mediation: Max: Feature:",
                "AppOpen: exception while calculating tracking priority", e
            )
        }
    }

    fun canShowAppOpen(): Boolean {
        // Resets the blocking state so each call judges afresh.
        shouldShowAppOpenAd = true
        doNotShowReason = ""
        doNotShowReasonValue = ""
        val isAnotherFullScreenAdShowing = AdmonMediation.instance!!.applicationData.interstitialView || AdmonMediation.instance!!.applicationData.rewardedVideoView || AdmonMediation.instance!!.applicationData.appOpenView

        // A disabled feature, a screen not listed in enabledScreens, or another full-screen ad
        // already showing each return false without a trigger event.
        if (!isFeatureEnabled || !canShowAppOpenOnPauseScreen() || isAnotherFullScreenAdShowing) {
            return false
        }

        if (!FeatureUtil.isUserPayerFlagEligible(surfacingAppOpenRuntime.payerFlag)) {
            // A change in payer status disables the feature for the rest of the session, and
            // nothing is tracked.
            isFeatureEnabled = false
            return false
        }

        // ------------------------------- APP OPEN Specific Params -------------------------------

        if (AdmonMediation.instance!!.mediation.mediationData.appOpenPuzzleGap > 0) {
            updateNoShowEligibilityReason(
                "puzzle_gap", "" + AdmonMediation.instance!!.mediation.mediationData
                    .appOpenPuzzleGap
            )
        }

        // timeLastAds holds the interstitial cooldown at index 0 and the rewarded cooldown at
        // index 1, in the same units as the timestamps.
        val itVideoMinimumSessionGap =
            (surfacingAppOpenRuntime.timeLastAds.get(0) as Number).toInt()
        val w2eVideoMinimumSessionGap =
            (surfacingAppOpenRuntime.timeLastAds.get(1) as Number).toInt()

        val currentTimestamp = MediationUtil.getCurrentTimestamp()
        var maxGapForAds: Long = 0
        val lastRewardedVideoCloseTime: Long =
            AdmonMediation.instance!!.applicationData.lastRewardedVideoCloseTime
        val lastInterstitialCloseTime: Long =
            AdmonMediation.instance!!.applicationData.lastInterstitialCloseTime
        val timeDifferenceFromLastInterstitial =
            (currentTimestamp - lastInterstitialCloseTime)
        // An ad closed exactly one cooldown ago leaves 0 remaining, which is not greater than
        // maxGapForAds, so it does not block.
        if (timeDifferenceFromLastInterstitial <= itVideoMinimumSessionGap.toLong()) {
            val differenceFromMinimumSessionGap: Long =
                itVideoMinimumSessionGap - timeDifferenceFromLastInterstitial
            if (differenceFromMinimumSessionGap > maxGapForAds) {
                maxGapForAds = differenceFromMinimumSessionGap
                updateNoShowEligibilityReason(
                    "it_ad_cooldown",
                    "" + differenceFromMinimumSessionGap
                )
            }
        }

        val timeDifferenceFromLastRewardedVideo = currentTimestamp - lastRewardedVideoCloseTime

        if (timeDifferenceFromLastRewardedVideo <= w2eVideoMinimumSessionGap.toLong()) {
            val differenceFromMinimumSessionGap: Long =
                w2eVideoMinimumSessionGap - timeDifferenceFromLastRewardedVideo
            // The rewarded reason is recorded only if its remaining time is greater than the
            // interstitial's. With cooldowns of 60 and 120, an interstitial closed 20 ago leaves
            // 40 and a rewarded ad closed 100 ago leaves 20, so only it_ad_cooldown is recorded.
            if (differenceFromMinimumSessionGap > maxGapForAds) {
                maxGapForAds = differenceFromMinimumSessionGap
                updateNoShowEligibilityReason(
                    "w2e_ad_cooldown",
                    "" + differenceFromMinimumSessionGap
                )
            }
        }

        val appPauseTime: Long = AdmonMediation.instance!!.applicationData.getAppPauseTime()
        val launchCoolDownTime: Int = surfacingAppOpenRuntime.launchCoolDownTime
        val timeFromLastPause = currentTimestamp - appPauseTime
        if (timeFromLastPause <= launchCoolDownTime.toLong()) {
            val differenceFromMinimumSessionGap: Long = launchCoolDownTime - timeFromLastPause
            // maxGapForAds is not raised here, so this is compared only with the two ad cooldowns.
            if (differenceFromMinimumSessionGap > maxGapForAds) {
                updateNoShowEligibilityReason(
                    "launch_cooldown_time",
                    "" + differenceFromMinimumSessionGap
                )
            }
        }

        val totalSessionInADay: Int =
            AdmonMediation.instance!!.applicationData.sessionNumOfTheDay + AdmonMediation.instance!!.applicationData.totalSoftLaunchInADay
        // Counts today's cold sessions plus resumes. With minSessionDay 2, one session and one
        // resume total 2 and block, while a third start passes.
        if (totalSessionInADay <= surfacingAppOpenRuntime.minSessionDay) {
            updateNoShowEligibilityReason("min_session", "" + totalSessionInADay)
        }

        if (frequencyGapCount > 0) {
            updateNoShowEligibilityReason("frequency_gap", "" + frequencyGapCount)
        }

        // Trigger events carry the current screen followed by @app_open. On failure they also
        // carry the highest-priority reason and its value.
        if (!shouldShowAppOpenAd) {
            AdmonMediation.instance!!.mediation
                .trackAd(
                    "app_open", "app_open_trigger",
                    "" + "${AdmonMediation.instance!!.applicationData.screen}@app_open",
                    "fail", doNotShowReason, doNotShowReasonValue
                )
            return false
        }

        AdmonMediation.instance!!.mediation
            .trackAd(
                "app_open", "app_open_trigger",
                "" + "${AdmonMediation.instance!!.applicationData.screen}@app_open",
                "success", "", ""
            )

        return true
    }

    private fun canShowAppOpenOnPauseScreen(): Boolean {
        // An empty pause screen is matched as actual_minimize, so that name must be in
        // enabledScreens for ads to be allowed after a plain minimize.
        val screenAfterAppPause = AdmonMediation.instance!!.mediation.mediationData.screenAfterAppPause.ifEmpty {
            "actual_minimize"
        }

        for (screen in surfacingAppOpenRuntime.enabledScreens) {
            if (screen == screenAfterAppPause) {
                return true
            }
        }
        return false
    }

    fun onPuzzleClear() {
        AdmonMediation.instance!!.mediation.mediationData.decAppOpenPuzzleGap()
    }

    fun handleAppOpenAdShown() {
        // With frequencyGap 2 the count starts at 3, and three appResume calls bring it to 0,
        // after which frequency_gap no longer blocks. The puzzle gap set below counts down through
        // onPuzzleClear.
        frequencyGapCount = surfacingAppOpenRuntime.frequencyGap + 1
        AdmonMediation.instance!!.mediation.mediationData.appOpenPuzzleGap =
            surfacingAppOpenRuntime.puzzleGap
    }

    val appOpenITCompareSwitch: Boolean
        get() = surfacingAppOpenRuntime.itCompareSwitch == 1

    fun canShowITOrVIAsAppOpen(): Boolean {
        return surfacingAppOpenRuntime.appOpenBackfillSwitch == 1
    }

    fun getAppOpenITMultiplier(): Double {
        return surfacingAppOpenRuntime.itCompareMultiplier ;
    }
}
