/*
 * Decides on a repeating 10-second timer whether an audio ad may start, and shows it through the
 * AudioMob or Odeeo controller. Each tick of canShowAudioAds clears the per-check failure state,
 * then runs a chain of gating checks. Each failing check records a bit and a value through
 * updateTriggerState, and tracking is sent when the failing set changes. When every check passes,
 * it shows a start toaster, waits out the countdown, checks again, pushes the logo position to
 * both controllers, picks a network and watches for a view failure. Callers drive it through
 * placementNamePlaying, onScreenChange, onWordClear, handleActivityState and the after-view and
 * after-close hooks, which share flags and per-puzzle counters; the timer starts only from
 * updateAdsEligibility or a resume.
 */
package `in`.mellavo.admon.audioMediation.audio

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AudioPlatform
import `in`.mellavo.admon.audioMediation.audio.audioMob.AudioMobController
import `in`.mellavo.admon.audioMediation.audio.feature.AudioFeatureController
import `in`.mellavo.admon.audioMediation.audio.odeeo.OdeeoController
import `in`.mellavo.admon.constants.TrackConstants
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import kotlin.math.min

import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonObject

/**
 * All gating state lives in plain fields without synchronization, and the repeating job, the
 * delayed tasks and the public callbacks all read and write the same flags.
 */
class AudioController {
    
    private val audioPlatform = `in`.mellavo.admon.getAudioPlatform()

    fun getAudioPlatform(): AudioPlatform = audioPlatform
    val audioFeatureController = AudioFeatureController()
    /**
     * Both network controllers are built with this instance passed in, so they hold a reference
     * back to it.
     */
    val audioMobController = AudioMobController(this)
    val odeeoController = OdeeoController(this)

    /**
     * Written in this class only by initialize when the UID token is awaited, keeping the consent
     * for a later eligibility update.
     */
    var consentStatus = false
    private var isAudioAdCancelledByUser = false
    /**
     * Set by showAd only on the high-volume path and cleared by checkAndRetryOnViewFail, so each
     * such show allows at most one retry.
     */
    private var shouldRetryOnAudioMobLoadFail = false
    var isOdeeoSdkInitPending = false

    /**
     * Handle of the repeating check; non-null means a timer is scheduled, which scheduleTimer uses
     * to avoid starting a second one.
     */
    private var job : Job? = null

    /**
     * Turned on by updateAdsEligibility when surfacing is eligible and off when it is not;
     * canShowAudioAds also clears it when the payer check fails, and the next tick then stops the
     * timer.
     */
    private var audioAdsEnabled = false

    // More granular state tracking, first (LSB) to last (MSB)
    private var triggerState = 0

    /**
     * Network currently playing. Empty means nothing is playing, and "skipped" is treated the same
     * as empty by the gating check, onScreenChange and afterAudioAdClose.
     */
    var placementNamePlaying : String = ""
        set(value) {
            field = value
            // A real placement that starts while the app is paused goes to
            // handleActivityState(false), which stops the timer and may force-close it. An empty
            // or "skipped" value ends the current show attempt.
            if (field.isNotEmpty() && field != "skipped") {
                if (AdmonMediation.instance.applicationData.appPause)
                    handleActivityState(false)
            } else {
                audioAdShownAttemptInProgress = false
            }
        }

    /**
     * True from the moment canShowAudioAds commits to a show until a close, a view failure, a
     * cancel or an empty placement name. While it is true, every gating check is skipped.
     */
    internal var audioAdShownAttemptInProgress = false
    /**
     * Reset to true at the start of each check and cleared by any updateTriggerState call; the
     * delayed view-fail watch sets it back to true.
     */
    internal var shouldShowAudioAd = false

    /**
     * -1 means unset. Set by onScreenChange and reset by resetAudioAdsParams; when set, it wins
     * over the word-cleared variant in getFinalLogoPosition.
     */
    private var gridCellOverlapOnPuzzleClearVariant = -1
    private var gridCellOverlapOnWordClearedVariant = -1

    // Set in canShowAudioAds()
    private var finalLogoPosition = -1

    // We check a fixed no. of conditions
    private val triggerFailCaseLength = 12

    // This stores the conditions that are paused
    private var pauseConditions = IntArray(triggerFailCaseLength) { 0 }

    /**
     * Holds the reported value for each failed condition, indexed by the same tracking priority as
     * pauseConditions. canShowAudioAds refills every slot with "0" before each check.
     */
    private var pauseConditionsValue = arrayOfNulls<String>(triggerFailCaseLength)

    private val triggerFailConditionSeparator = "_"

    /**
     * Loads the feature config first, because updateAdsEligibility reads its eligibility flags. If
     * the UID token is still awaited, eligibility is not evaluated here and no timer starts.
     */
    fun initialize(hasConsent: Boolean) {
        Logger.d("Audio:", "AudioController: initialize")
        audioFeatureController.initialize()
        // Eligibility is updated later, once the UID token is available
        if (AdmonMediation.instance.featureController.uidIntegration.shouldWaitForUidToken()) {
            consentStatus = hasConsent
            isOdeeoSdkInitPending = true
        } else {
            updateAdsEligibility(hasConsent)
        }
    }

    /**
     * Sets audioAdsEnabled, applies consent, resets the daily counters, initialises the enabled
     * SDKs and starts the timer. If surfacing is not eligible, it returns before any of this, so
     * an ineligible call also skips consent and SDK setup.
     */
    fun updateAdsEligibility(
        hasConsent: Boolean
    ) {
        if (!audioFeatureController.audioSurfacingEligibility) {
            audioAdsEnabled = false
            return
        }

        audioAdsEnabled = true
        // Consent is pushed to the controllers before their eligibility update or SDK
        // initialisation below.
        if (hasConsent)
            grantConsent()
        else
            revokeConsent()

        // On the first session of the day, the puzzle gap and the per-puzzle view count start
        // again from zero, so the puzzle_gap_limit check does not block.
        if (AdmonMediation.instance.applicationData.firstSessionOfTheDay) {
            AdmonMediation.instance.audioMediation.audioMediationData!!.audioAdPuzzleGap = 0
            AdmonMediation.instance.audioMediation.audioMediationData!!.numAudioSeenOnAPuzzle = 0
        }

        // By default, odeeo sdk will be inited
        if (audioFeatureController.audioMediatedLayerEligibility) {
            // With the mediated layer, each SDK is gated by its own init switch, so either one,
            // both or neither may be set up. Without it, only the Odeeo eligibility update runs.
            if (audioFeatureController.audioMediatedLayer.getAudioMediationOdeeoSDKInitSwitch()) {
                odeeoController.updateOdeeoAdsEligibility(
                    audioFeatureController.audioSurfacingEligibility,
                    audioFeatureController.audioSurfacing.audioAdsUIVariant
                )
            }
            if (audioFeatureController.audioMediatedLayer.getAudioMediationAudioMobSDKInitSwitch())
                audioMobController.initialiseAudioMobSDK()
        } else {
            odeeoController.updateOdeeoAdsEligibility(
                audioFeatureController.audioSurfacingEligibility,
                audioFeatureController.audioSurfacing.audioAdsUIVariant
            )
        }

        // Reached only on the eligible path. Repeated calls are harmless because scheduleTimer
        // ignores a timer that already exists.
        scheduleTimer()
    }

    val audioAdsEligibility: Boolean
        get() = audioAdsEnabled

    /**
     * Starts the repeating check only when no job exists. stopTimer nulls the job so that a later
     * resume can start a fresh one.
     */
    private fun scheduleTimer() {
        if (job != null)
            return

        // Runs canShowAudioAds every 10000 ms; a scheduling error is only logged.
        job = ExecutorUtil.scheduleRoutineTask({
            canShowAudioAds()
        }, 10000) { exception ->
            Logger.e("Audio:", "Could not schedule audio ads check after every 10 seconds", exception)
        }
    }

    private fun stopTimer() {
        job?.cancel()
        job = null
    }

    /**
     * Marks one gating check as failed for the current tick. The reason must be a key of
     * AD_AUDIO_AD_TRACKING_PRIORITY, whose value picks both the bit and the array slot.
     */
    private fun updateTriggerState(triggerFailReason: String, triggerFailReasonValue: String) {
        // Cleared before the map lookup, so even an unknown reason blocks the ad, although it
        // records no bit and no tracking value.
        shouldShowAudioAd = false
        if (!TrackConstants.AD_AUDIO_AD_TRACKING_PRIORITY.containsKey(triggerFailReason)) {
            Logger.e("Audio:", "AudioController: audioAds: trigger fail reason not in the tracking map: $triggerFailReason $triggerFailReasonValue")
            return
        }

        // Set this bit
        triggerState = triggerState or (1 shl (TrackConstants.AD_AUDIO_AD_TRACKING_PRIORITY[triggerFailReason]!!))

        // Set this condition
        pauseConditions[TrackConstants.AD_AUDIO_AD_TRACKING_PRIORITY[triggerFailReason]!!] = 1
        // The priority index must be below triggerFailCaseLength (12). For example, priority 3 ORs
        // 1 shl 3 = 8 into triggerState and sets pauseConditions[3] = 1 along with its value.
        pauseConditionsValue[TrackConstants.AD_AUDIO_AD_TRACKING_PRIORITY[triggerFailReason]!!] = triggerFailReasonValue
        Logger.d("Audio:", "AudioController: audioAds: not showing audio ad because: $triggerFailReason $triggerFailReasonValue")
    }

    /**
     * Picks the screen position for the ad logo; -1 means no usable position, which
     * canShowAudioAds treats as a grid_cell_overlap failure.
     */
    private fun getFinalLogoPosition(): Int {
        if (!canShowAudioAdOnScreen()) {
            Logger.d("Audio:", "AudioController: getFinalLogoPosition: can't show audio ad on this screen")
            return -1
        }

        val audioAdsUIVariant = audioFeatureController.audioSurfacing.audioAdsUIVariant
        // The game lists its supported variants joined by ":". For example, with "1:3" and variant
        // 3 the split gives ["1","3"], so 3 is returned unchanged.
        if (GameSpecificUtil.audioAdUi().split(":").contains(audioAdsUIVariant.toString())) {
            Logger.d("Audio:", "AudioController: getFinalLogoPosition: ui switch value matches with game UI list")
            return audioAdsUIVariant
        }

        // -1 means no position is set
        if (gridCellOverlapOnPuzzleClearVariant != -1) {
            Logger.d("Audio:", "AudioController: getFinalLogoPosition: default position is available")
            return gridCellOverlapOnPuzzleClearVariant
        }

        // With the overlap switch at 0, the word-cleared variant is never used, so only the two
        // earlier sources can yield a position.
        if (audioFeatureController.audioSurfacing.gridCellOverlapSwitch == 0) {
            Logger.d("Audio:", "AudioController: getFinalLogoPosition: grid call overlap check is off")
            return -1
        }

        // This can still be -1 when neither onScreenChange nor onWordClear has supplied a value
        // and fallbackSwitch is -1.
        return gridCellOverlapOnWordClearedVariant
    }

    /**
     * Index of the lowest set bit, which is the highest-priority failure. For example, 12 (0b1100)
     * gives 2, and 0 gives -1, meaning no failures.
     */
    private fun getLeastSignificantBitIndex(num : Int) : Int {
        if (num == 0) return -1
        return Integer.numberOfTrailingZeros(num)
    }

    /**
     * One tick of the gating logic. It first resets the per-tick state, and if every check passes
     * it commits to a show and schedules the rest of the show on delayed tasks.
     */
    private fun canShowAudioAds() {
        Logger.d("Audio:", "AudioController: canShowAudioAds 0")
        shouldShowAudioAd = true
        // The previous tick's state is kept so that tracking fires only when the failing set
        // changes, not on every tick.
        val oldTriggerState = triggerState
        triggerState = 0
        pauseConditions = IntArray(triggerFailCaseLength) { 0 }
        // Slots are reset to "0" rather than null, so a condition that did not fail reports "0" in
        // the joined value string.
        pauseConditionsValue = Array<String?>(triggerFailCaseLength) { "0" }

        // The timer stops itself once ads are disabled, for example after the payer check below.
        if (!audioAdsEnabled) {
            stopTimer()
            return
        }
        Logger.d("Audio:", "AudioController: canShowAudioAds 1")
        // Outer gate: no attempt in progress, a trigger screen, the app not paused, and nothing
        // playing. When it fails, the tick ends with no checks and no tracking.
        if (!audioAdShownAttemptInProgress && canShowAudioAdOnScreen() && !AdmonMediation.instance.applicationData.appPause && (placementNamePlaying.isEmpty() || placementNamePlaying == "skipped")) {
            Logger.d("Audio:", "AudioController: canShowAudioAds 2")

            // A payer-flag mismatch also disables audio ads for good, so this tick records the
            // failure and the next tick stops the timer.
            if (!FeatureUtil.isUserPayerFlagEligible(audioFeatureController.audioSurfacing.payerFlag)) {
                audioAdsEnabled = false
                updateTriggerState("pnp_status", if (AdmonMediation.instance.applicationData.payerStatus) "1" else "0")
            }

            Logger.d("Audio:", "AudioController: canShowAudioAds 3")
            // Blocks only when the sound switch is off and the app's own sound is off; with the
            // switch enabled, sound status is ignored.
            if (!audioFeatureController.audioSurfacing.isSoundSwitchEnabled() && !AdmonMediation.instance.applicationData.appSoundStatus) {
                updateTriggerState("sound_not_on", "1")
            }

            Logger.d("Audio:", "AudioController: canShowAudioAds 4")
            // Kept in a field because updateUiVariant and both toasters read it later, after this
            // tick has returned.
            finalLogoPosition = getFinalLogoPosition()
            if (finalLogoPosition == -1) {
                updateTriggerState("grid_cell_overlap", "1")
            }

            Logger.d("Audio:", "AudioController: canShowAudioAds 5")
            // Blocks while a gap is pending and no ad has been seen on this puzzle. After a view,
            // numAudioSeenOnAPuzzle is at least 1, so this check does not block again on the same
            // puzzle.
            if (
                AdmonMediation.instance.audioMediation.audioMediationData!!.audioAdPuzzleGap > 0 &&
                AdmonMediation.instance.audioMediation.audioMediationData!!.numAudioSeenOnAPuzzle <= 0
            ) {
                updateTriggerState("puzzle_gap_limit", AdmonMediation.instance.audioMediation.audioMediationData!!.audioAdPuzzleGap.toString())
            }


            Logger.d("Audio:", "AudioController: canShowAudioAds 6")
            val lastAdsSwitch = audioFeatureController.audioSurfacing.lastAdsSwitch
            val timeLastAds = audioFeatureController.audioSurfacing.timeLastAds
            // To get max time value
            var commonCondition : Long = 0
            val now = MediationUtil.getCurrentTimestamp()
            // commonCondition keeps the largest remaining wait found so far, and a later cooldown
            // is recorded only if it is longer. For example, audio limit 30 with elapsed 10
            // records diff 20; an interstitial limit 25 with elapsed 10 gives 15, which is not
            // above 20, so it is not recorded.
            if (lastAdsSwitch[0] == 1) {
                val lastAudioCloseTime = AdmonMediation.instance.applicationData.lastAudioCloseTime
                val elapsed = now - lastAudioCloseTime
                val diff = timeLastAds[0] - elapsed
                // The audio cooldown needs only a positive remainder, because commonCondition is
                // still 0 here.
                if (elapsed <= timeLastAds[0] && diff > 0) {
                    updateTriggerState("audio_ad_cooldown", diff.toString())
                    commonCondition = diff
                }
            }
            if (lastAdsSwitch[1] == 1) {
                val lastInterstitialCloseTime = AdmonMediation.instance.applicationData.lastInterstitialCloseTime
                val elapsed = now - lastInterstitialCloseTime
                val diff = timeLastAds[1] - elapsed
                // If the audio cooldown was recorded, this one must leave a longer remaining wait
                // to be recorded as well.
                if (elapsed <= timeLastAds[1] && diff > commonCondition) {
                    updateTriggerState("it_ad_cooldown", diff.toString())
                    commonCondition = diff
                }
            }
            if (lastAdsSwitch[2] == 1) {
                val lastRewardedVideoCloseTime = AdmonMediation.instance.applicationData.lastRewardedVideoCloseTime
                val elapsed = now - lastRewardedVideoCloseTime
                val diff = timeLastAds[2] - elapsed
                if (elapsed <= timeLastAds[2] && diff > commonCondition) {
                    updateTriggerState("w2e_ad_cooldown", diff.toString())
                    commonCondition = diff
                }
            }

            Logger.d("Audio:", "AudioController: canShowAudioAds 7")
            val puzzleOpenTime = AdmonMediation.instance.applicationData.puzzleOpenTime
            val sincePuzzleOpen = now - puzzleOpenTime
            val timeFromPuzzleStart = audioFeatureController.audioSurfacing.timeFromPuzzleStart - sincePuzzleOpen
            // The puzzle-open wait is compared against the longest cooldown but does not update
            // it.
            if (sincePuzzleOpen <= audioFeatureController.audioSurfacing.timeFromPuzzleStart && timeFromPuzzleStart > commonCondition) {
                updateTriggerState("puzzle_open_cooldown", timeFromPuzzleStart.toString())
            }

            Logger.d("Audio:", "AudioController: canShowAudioAds 8")
            // This flag is read as a plain boolean from applicationData; when set, it blocks the
            // ad with an empty value.
            if (AdmonMediation.instance.applicationData.puzzleClearThresholdStatus) {
                updateTriggerState("puzzle_left_words", "")
            }

            Logger.d("Audio:", "AudioController: canShowAudioAds 9")
            // Uses >=, so a limit of 2 blocks once the second ad on this puzzle has been seen.
            if (AdmonMediation.instance.audioMediation.audioMediationData!!.numAudioSeenOnAPuzzle >= audioFeatureController.audioSurfacing.maxAudioAdsLimit) {
                updateTriggerState("audio_ads_seen_limit", "" + AdmonMediation.instance.audioMediation.audioMediationData!!.numAudioSeenOnAPuzzle)
            }

            Logger.d("Audio:", "AudioController: canShowAudioAds 10")
            // Checked last, so the availability calls are made even when an earlier check has
            // already failed.
            if (!isAdAvailable())
                updateTriggerState("ad_not_available", "")

            Logger.d("Audio:", "AudioController: canShowAudioAds 11")

            // With detailed tracking on, any change to a non-zero state is sent. Otherwise
            // tracking is sent only when the top failure changes; for example, old 0b0100 to new
            // 0b0110 moves the lowest bit from 2 to 1 and is sent, while 0b0100 to 0b1100 keeps
            // index 2 and is not.
            if (!shouldShowAudioAd) {
                Logger.d("Audio:", "AudioController: can't show audio ad")
                if (
                    audioFeatureController.audioSurfacing.detailedTrackingSwitch == 1 &&
                    oldTriggerState != triggerState &&
                    triggerState != 0
                )
                    sendAudioAdTriggerFailTracking()
                else if (
                    getLeastSignificantBitIndex(oldTriggerState) != getLeastSignificantBitIndex(triggerState)
                )
                    sendAudioAdTriggerFailTracking()
                return
            }

            // Commits to a show. Clearing the cancel flag first lets a cancel raised during the
            // toaster be seen as belonging to this attempt.
            isAudioAdCancelledByUser = false
            audioAdShownAttemptInProgress = true
            // A countdown of 0 skips the start toaster, and the show below then waits only the
            // extra 500 ms.
            if (audioFeatureController.audioSurfacing.audioCountdownTime > 0)
                AdmonMediation.instance.audioMediationListeners!!.showAudioAdToasterOnStart(audioFeatureController.audioSurfacing.audioCountdownTime, finalLogoPosition)

            // Catches only a cancel made during showAudioAdToasterOnStart itself, through
            // setIsAudioAdCanceledByUser. A cancel raised later is caught by the delayed task.
            if (isAudioAdCancelledByUser) {
                isAudioAdCancelledByUser = false
                audioAdShownAttemptInProgress = false
                AdmonMediation.instance.applicationData.setLastAudioViewTime()
                AdmonMediation.instance.applicationData.setLastAudioCloseTime()
                AdmonMediation.instance.audioMediation.trackAd(
                    "ad_trigger",
                    AdmonMediation.instance.applicationData.screen + "." + AdmonMediation.instance.applicationData.puzzle,
                    "fail",
                    "user_opt_out",
                    ""
                )
                return
            }

            // Waits countdown × 1000 + 500 ms; for example, a countdown of 3 gives 3500 ms. It
            // then checks cancel and screen again before showing, since either may have changed
            // during the countdown.
            ExecutorUtil.scheduleTask({
                // Leaving the trigger screen during the countdown is tracked as user_opt_out, the
                // same as an explicit cancel.
                if (!isAudioAdCancelledByUser && canShowAudioAdOnScreen()) {
                    AdmonMediation.instance.audioMediation.trackAd(
                        "ad_trigger",
                        AdmonMediation.instance.applicationData.screen + "." +  AdmonMediation.instance.applicationData.puzzle,
                        "success",
                        "",
                        ""
                    )
                } else {
                    isAudioAdCancelledByUser = false
                    audioAdShownAttemptInProgress = false
                    AdmonMediation.instance.applicationData.setLastAudioViewTime()
                    AdmonMediation.instance.applicationData.setLastAudioCloseTime()
                    AdmonMediation.instance.audioMediation.trackAd(
                        "ad_trigger",
                        AdmonMediation.instance.applicationData.screen + "." +  AdmonMediation.instance.applicationData.puzzle,
                        "fail",
                        "user_opt_out",
                        ""
                    )
                    return@scheduleTask
                }

                // The logo position reaches both controllers before showAd, so whichever network
                // is picked uses it.
                updateUiVariant()
                showAd()

                // If no network has set placementNamePlaying within 5000 ms, the show counts as a
                // view failure and the attempt is released so that later ticks can try again.
                ExecutorUtil.scheduleTask({
                    if (placementNamePlaying.isEmpty()) {
                        shouldShowAudioAd = true
                        audioAdShownAttemptInProgress = false
                        AdmonMediation.instance.audioMediation.trackAd(
                            "view_fail",
                            AdmonMediation.instance.applicationData.screen + "." +  AdmonMediation.instance.applicationData.puzzle,
                            "true",
                            "",
                            ""
                        )
                    }
                }, 5000) { exception ->
                    Logger.e("Audio:", "Could not schedule audio ads view fail", exception)
                }
            }, (audioFeatureController.audioSurfacing.audioCountdownTime * 1000).toLong() + 500
            ) { exception ->
                Logger.e("Audio:", "Could not schedule audio ads show", exception)
            }

        }
    }

    /**
     * The two arrays are joined with "_". For example, with slots 1 and 3 failed the conditions
     * string starts "0_1_0_1_0", and the values string holds "0" in each slot that did not fail.
     */
    private fun sendAudioAdTriggerFailTracking() {
        AdmonMediation.instance.audioMediation.trackAd(
            "audio",
            if (audioFeatureController.audioSurfacing.detailedTrackingSwitch == 1) "ad_trigger_detailed" else "ad_trigger",
            AdmonMediation.instance.applicationData.screen + "." +  AdmonMediation.instance.applicationData.puzzle,
            "fail",
            pauseConditions.joinToString(triggerFailConditionSeparator),
            pauseConditionsValue.joinToString(triggerFailConditionSeparator) { it ?: "" }
        )
    }

    /**
     * Matches when any configured trigger entry contains the current screen name as a substring.
     * An empty screen never matches.
     */
    private fun canShowAudioAdOnScreen(): Boolean {
        if (AdmonMediation.instance.applicationData.screen.isEmpty()) return false
        for (item in AdmonMediation.instance.admonConfig.getAudioTriggerScreens()) {
            if (item.contains(AdmonMediation.instance.applicationData.screen))
                return true
        }
        return false
    }

    /**
     * Closes through the controller named by placementNamePlaying, then tracks the time since the
     * last audio view. The tracking runs even when no case matches.
     */
    private fun forceCloseAd() {
        when (placementNamePlaying) {
            "audiomob" -> {
                audioMobController.forceCloseAd()
            }
            "odeeo" -> {
                odeeoController.forceCloseAd()
            }
            "inmobi" -> { }
            else -> {
                Logger.d("Audio:", "AudioController: forceCloseAd: no case match found: $placementNamePlaying")
            }
        }
        AdmonMediation.instance.audioMediation.trackAd(
            "ad_force_close",
            AdmonMediation.instance.applicationData.screen + "." +  AdmonMediation.instance.applicationData.puzzle,
            "" + (MediationUtil.getCurrentTimestamp() - AdmonMediation.instance.applicationData.lastAudioViewTime),
            "",
            ""
        )
    }

    /**
     * With the mediated layer and volume above the limit, either network having an ad is enough;
     * at or below the limit, only Odeeo counts. Without the layer, or on an exception, the result
     * is Odeeo's availability alone.
     */
    private fun isAdAvailable(): Boolean {
        try {
            if (audioFeatureController.audioMediatedLayerEligibility) {
                val deviceVolume = DeviceUtil.deviceVolumePercentage
                Logger.d("Audio:", "AudioController: isAdAvailable device volume comparison: $deviceVolume ${audioFeatureController.audioMediatedLayer.audioMediationSoundCheckLimit}")
                if (deviceVolume > audioFeatureController.audioMediatedLayer.audioMediationSoundCheckLimit) {
                    if (!audioMobController.isAdAvailable() && !odeeoController.isAdAvailable())
                        return false
                } else {
                    if (!odeeoController.isAdAvailable())
                        return false
                }
                return true
            }
        } catch (e: Exception) {
            Logger.e("Audio:", "AudioController: exception while checking ad availability", e)
        }
        return odeeoController.isAdAvailable()
    }

    /**
     * Both controllers receive the position no matter which one will show the ad.
     */
    private fun updateUiVariant() {
        audioMobController.updateUiVariant(finalLogoPosition)
        odeeoController.updateUiVariant(finalLogoPosition)
    }

    /**
     * Picks a network and shows the ad. The mediated path applies only above the volume limit;
     * otherwise the Odeeo show is called without an availability check.
     */
    private fun showAd() {
        // A pause during the countdown drops the show silently. The 5000 ms watch then reports
        // view_fail, because no placement starts.
        if (AdmonMediation.instance.applicationData.appPause) {
            return
        }
        // On any exception, falls back to showing the odeeo ad
        try {
            if (audioFeatureController.audioMediatedLayerEligibility) {
                val deviceVolume = DeviceUtil.deviceVolumePercentage
                try {
                    // Tracking values are joined by "@": availability as audioMob@odeeo, but the
                    // CPMs as odeeo@audiomob, matching the label passed alongside them.
                    val showAdAvailability = audioMobController.isAdAvailable().toString() + "@" + odeeoController.isAdAvailable()
                    AdmonMediation.instance.audioMediation.trackAd(
                        "show_audio_cpm",
                        showAdAvailability,
                        "" + deviceVolume,
                        "odeeo@audiomob",
                        odeeoController.getExpectedCpm().toString() + "@" + audioMobController.getAvailableCPM().toString()
                    )
                } catch (e: Exception) {
                    Logger.e("Audio:", "AudioController: exception while firing show audio cpn tracking", e)
                }

                // We reached here means it is enabled
                if (deviceVolume > audioFeatureController.audioMediatedLayer.audioMediationSoundCheckLimit) {
                    shouldRetryOnAudioMobLoadFail = true
                    // Now in this situation, we care about cpm comparison
                    val audioMobCpm = audioMobController.getAvailableCPM()
                    Logger.d("Audio:", "AudioController: showAd cpm comparison: $audioMobCpm ${odeeoController.getExpectedCpm()} ${audioFeatureController.audioMediatedLayer.minCpmAudioMob}")
                    // AudioMob goes first when its CPM beats the lower of Odeeo's expected CPM and
                    // the configured minimum. For example, 2.0 against min(1.5, 3.0) = 1.5 picks
                    // AudioMob; 1.2 picks Odeeo first. Each branch falls back to the other network
                    // when its first choice has no ad.
                    if (
                        audioMobCpm > min(odeeoController.getExpectedCpm(), audioFeatureController.audioMediatedLayer.minCpmAudioMob)
                    ) {
                        if (audioMobController.isAdAvailable())
                            audioMobController.showAd()
                        else if (odeeoController.isAdAvailable())
                            odeeoController.showAd()
                    } else {
                        if (odeeoController.isAdAvailable())
                            odeeoController.showAd()
                        else if (audioMobController.isAdAvailable())
                            audioMobController.showAd()
                    }
                    return
                }
            }
        } catch (e: Exception) {
            Logger.e("Audio:", "AudioController: exception while calculating tracking priority", e)
        }

        // Reached when the layer is off, volume is at or below the limit, or an exception occurred
        // before the mediated branch returned.
        odeeoController.showAd()
    }

    /**
     * AudioMob gets consent only when the mediated layer is eligible, while Odeeo always gets it;
     * revokeConsent follows the same rule.
     */
    private fun grantConsent() {
        Logger.d("Audio:", "AudioController: grantConsent")
        if (audioFeatureController.audioMediatedLayerEligibility)
            audioMobController.updateConsentStatus(true)
        odeeoController.updateConsentStatus(true)
    }

    private fun revokeConsent() {
        Logger.d("Audio:", "AudioController: revokeConsent")
        if (audioFeatureController.audioMediatedLayerEligibility)
            audioMobController.updateConsentStatus(false)
        odeeoController.updateConsentStatus(false)
    }

    /**
     * A resume restarts the timer, and a pause stops it. On a pause with a placement playing, the
     * ad is force-closed; otherwise the state change is passed to the playing network's
     * controller.
     */
    fun handleActivityState(isResume: Boolean) {
        if (isResume)
            scheduleTimer()
        else
            stopTimer()

        if (!isResume && AdmonMediation.instance.mediation.isPlacementPlaying()) {
            forceCloseAd()
        } else if (audioFeatureController.audioMediatedLayerEligibility && placementNamePlaying == "audiomob") {
            audioMobController.handleActivityState(isResume)
        } else if (placementNamePlaying == "odeeo") {
            odeeoController.handleActivityState(isResume)
        }
    }

    val destroyCount: Int
        get() = audioFeatureController.audioMediatedLayer.audioMediationDestroyCount

    /**
     * Only the "audiomob" name leads to an action, a call to odeeoController.destroyAd(true);
     * other names do nothing except that unknown ones are logged.
     */
    fun forceDestroyAds(mediationName: String) {
        when (mediationName) {
            "odeeo" -> { }
            "audiomob" -> { odeeoController.destroyAd(true) }
            "inmobi" -> { }
            else -> {
                Logger.d("Audio:", "AudioController: forceDestroyAds: no case match found: $mediationName")
            }
        }
    }

    /**
     * Impression revenue is tracked for every network, but only "odeeo" impressions are also
     * passed to featureController.
     */
    fun onAudioImpressionReceived(networkName: String, placementId: String, adType: String, sessionId: String, revenue: Double) {
        AdmonMediation.instance.audioMediation.trackILRDWithNetwork(networkName, placementId, adType, sessionId, revenue)
        when (networkName) {
            "odeeo" -> {
                AdmonMediation.instance.featureController.onAudioImpressionReceived("odeeo", revenue, 2)
            }
        }
    }

    /**
     * Each call lowers the pending puzzle gap by one, never below 0, and resets the per-puzzle
     * view count along with both logo variants.
     */
    fun resetAudioAdsParams() {
        gridCellOverlapOnPuzzleClearVariant = -1
        gridCellOverlapOnWordClearedVariant = -1
        if (AdmonMediation.instance.audioMediation.audioMediationData!!.audioAdPuzzleGap > 0)
            AdmonMediation.instance.audioMediation.audioMediationData!!.audioAdPuzzleGap--
        else
            AdmonMediation.instance.audioMediation.audioMediationData!!.audioAdPuzzleGap = 0
        AdmonMediation.instance.audioMediation.audioMediationData!!.numAudioSeenOnAPuzzle = 0
    }

    /**
     * Sets the gap to audioPuzzleGap + 1. With audioPuzzleGap 2, the gap becomes 3; the resets
     * then take it to 2 and 1, both of which block, and at 0 the ad is allowed again.
     */
    fun afterAudioAdView() {
        AdmonMediation.instance.audioMediation.audioMediationData!!.numAudioSeenOnAPuzzle++
        AdmonMediation.instance.audioMediation.audioMediationData!!.audioAdPuzzleGap = audioFeatureController.audioSurfacing.audioPuzzleGap + 1
        AdmonMediation.instance.applicationData.setLastAudioViewTime()
        AdmonMediation.instance.audioMediationListeners!!.onAudioAdDisplayed()
    }

    fun afterAudioAdClose() {
        // The game's close callbacks fire 1000 ms later, while the state below is cleared at once.
        ExecutorUtil.scheduleTask({
            AdmonMediation.instance.audioMediationListeners!!.onAudioAdClosed()
            if (audioFeatureController.audioSurfacing.audioCountdownTime > 0)
                AdmonMediation.instance.audioMediationListeners!!.showAudioAdToasterOnEnd(finalLogoPosition)
        }, 1000) {
                exception ->
            Logger.e("Audio:", "Could not schedule audio ads close callback to game", exception)
        }
        audioAdShownAttemptInProgress = false
        AdmonMediation.instance.applicationData.setLastAudioCloseTime()
        // Clearing the name runs its setter, which also releases the attempt; a "skipped" value is
        // left in place.
        if (placementNamePlaying != "skipped")
            placementNamePlaying = ""
    }

    /**
     * Checked by canShowAudioAds right after the start toaster and again by the delayed show task.
     */
    fun setIsAudioAdCanceledByUser() {
        isAudioAdCancelledByUser = true
    }

    // Gets full priority
    fun onScreenChange(gridCellOverlapClearedVariant: Int, gridCellOverlapClearedUiVariantOnWords: Int
    ) {
        // The puzzle-clear variant is always overwritten, even with -1. The word variant is kept
        // when both the argument and fallbackSwitch are -1.
        gridCellOverlapOnPuzzleClearVariant = gridCellOverlapClearedVariant
        if (gridCellOverlapClearedUiVariantOnWords != -1)
            gridCellOverlapOnWordClearedVariant = gridCellOverlapClearedUiVariantOnWords
        else if (audioFeatureController.audioSurfacing.fallbackSwitch != -1)
            gridCellOverlapOnWordClearedVariant = audioFeatureController.audioSurfacing.fallbackSwitch
        // While an ad is playing, screenSwitch decides whether the new screen ends it: entry 0
        // applies to normal screens and entry 1 to popups. Any value other than 0 or 1 keeps the
        // ad.
        if (placementNamePlaying.isNotEmpty() && placementNamePlaying != "skipped") {
            val screen = AdmonMediation.instance.applicationData.screen
            val isPopup = AdmonMediation.instance.applicationData.popup
            var onTriggerScreen = false
            for (item in AdmonMediation.instance.admonConfig.getAudioTriggerScreens()) {
                if (item.contains(screen)) {
                    onTriggerScreen = true
                    break
                }
            }
            val screenSwitch = audioFeatureController.audioSurfacing.screenSwitch
            if (screenSwitch.isNotEmpty() && !isPopup) {
                when (screenSwitch[0]) {
                    0 -> {
                        if (!onTriggerScreen) {
                            forceCloseAd()
                        }
                    }
                    // Mode 1 for screens keeps the ad on trigger screens and on continue screens;
                    // the continue list is consulted only off trigger screens.
                    1 -> {
                        var onContinueScreen = false
                        if (!onTriggerScreen) {
                            for (item in AdmonMediation.instance.admonConfig.getAudioContinueScreens()) {
                                if (item.contains(screen)) {
                                    onContinueScreen = true
                                    break
                                }
                            }
                        }
                        if (!onContinueScreen && !onTriggerScreen)
                            forceCloseAd()
                    }
                }
            }
            if (screenSwitch.size > 1 && isPopup) {
                when (screenSwitch[1]) {
                    0 -> {
                        if (!onTriggerScreen) {
                            forceCloseAd()
                        }
                    }
                    // Mode 1 for popups closes the ad off trigger screens, and also on a trigger
                    // screen whose name matches a discontinue-popup entry.
                    1 -> {
                        var onDiscontinuePopup = false
                        if (onTriggerScreen) {
                            for (item in AdmonMediation.instance.admonConfig.getAudioDiscontinuePopups()) {
                                if (item.contains(screen)) {
                                    onDiscontinuePopup = true
                                    break
                                }
                            }
                        }
                        if (!onTriggerScreen || onDiscontinuePopup)
                            forceCloseAd()
                    }
                }
            }
        } else {
            // With nothing playing, any pending attempt is released on a screen change.
            audioAdShownAttemptInProgress = false
        }
    }

    // Gets partial priority, if grid cell overlap variant not defined by child game
    fun onWordClear(gridCellOverlapClearedUiVariantOnWords: Int) {
        // Same word-variant rule as in onScreenChange, but the puzzle-clear variant is left
        // unchanged.
        if (gridCellOverlapClearedUiVariantOnWords != -1)
            gridCellOverlapOnWordClearedVariant = gridCellOverlapClearedUiVariantOnWords
        else if (audioFeatureController.audioSurfacing.fallbackSwitch != -1)
            gridCellOverlapOnWordClearedVariant = audioFeatureController.audioSurfacing.fallbackSwitch
    }

    /**
     * Retries once after a view failure when the retry switch is on and showAd armed the retry.
     * audioMobRetrySwitch picks the network to retry; if it has no ad, a view failure is reported.
     * Otherwise a plain retry failure is reported.
     */
    fun checkAndRetryOnViewFail() {
        if (audioFeatureController.audioMediatedLayer.retryOnLoadFailSwitch == 1 && shouldRetryOnAudioMobLoadFail) {
            shouldRetryOnAudioMobLoadFail = false
            if (audioFeatureController.audioMediatedLayer.audioMobRetrySwitch == 1) {
                Logger.d("Audio:", "AudioController: checkAndRetryOnViewFail: retrying for AudioMob")
                if (audioMobController.isAdAvailable()) {
                    audioMobController.showAd()
                } else {
                    handleViewFail(0, "audiomob", "retry", false)
                }
            } else {
                Logger.d("Audio:", "AudioController: checkAndRetryOnViewFail: retrying for Odeeo")
                if (odeeoController.isAdAvailable()) {
                    odeeoController.showAd()
                } else {
                    handleViewFail(0, "odeeo", "retry", true)
                }
            }
        } else
            handleViewFail(0, "odeeo", "retry", false)
    }

    /**
     * Reports a view failure after delay seconds if nothing is playing by then, and always
     * releases the attempt at that point.
     */
    fun handleViewFail(
        delay: Long,
        networkName: String,
        viewFailType: String,
        actualViewFail: Boolean,
    ) {
        // A real view failure releases the attempt at once rather than after the delay.
        if (actualViewFail)
            audioAdShownAttemptInProgress = false
        ExecutorUtil.scheduleTask({
            if (placementNamePlaying.isEmpty()) {
                Logger.d("Audio:", "AudioController: handleViewFail: placementNamePlaying")
                AdmonMediation.instance.audioMediation.trackAd(
                    "view_fail",
                    AdmonMediation.instance.applicationData.screen + "." + AdmonMediation.instance.applicationData.puzzle,
                    "true",
                    networkName,
                    viewFailType
                )
            }
            // This runs whether or not a placement started, so a late-starting ad also ends the
            // attempt flag.
            audioAdShownAttemptInProgress = false
        }, delay * 1000) { exception ->
            Logger.e("Audio:", "Could not schedule audio ads handle view fail", exception)
        }
    }

    fun getSessionData(data: JsonObject) : JsonObject = audioFeatureController.getSessionData(data)
}
