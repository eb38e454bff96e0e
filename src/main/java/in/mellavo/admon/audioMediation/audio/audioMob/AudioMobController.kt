package `in`.mellavo.admon.audioMediation.audio.audioMob

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.audioMediation.audio.AudioController
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class AudioMobController(private val audioController: AudioController)  {

    private var isInitialised = false
    private var consentGranted = false
    private var isAdAvailable = false
    private var availableCPM = 0.0
    private var uiVariant = 0
    private var showAttemptAt = 0L
    private var numAdShownBackToBack = 0
    private var adAvailabilityChecked = false

    // When initialiseAudioMobSDK() method is called
    fun initialiseAudioMobSDK() {
        Logger.d(logKey, "AudioMob: initialiseAudioMobSDK")
        // Repeat calls are no-ops once initialised, so the SDK is set up at most once per
        // controller.
        if (isInitialised) return

        // Check if the key is valid
        val audioMobApiKey = GameSpecificUtil.audioMobApiKey()
        if (!MediationUtil.isValidString(audioMobApiKey)) return

        // Initialize the SDK
        audioController.getAudioPlatform()
            .audioMobInitialize(audioMobApiKey, consentGranted)
        // Update flag
        isInitialised = true

        // Send event
        AdmonMediation.getInstance().audioMediation
            .trackAdWithNetwork("audiomob", "init_callback", "success")
    }

    // When updateUiVariant() method is called
    fun updateUiVariant(variant: Int) {
        // Variants set before initialisation are dropped and the last accepted one stays in use.
        if (!isInitialised) return
        this.uiVariant = variant
    }

    // When showAd() method is called
    fun showAd() {
        Logger.d(logKey, "AudioMob: showAd")
        // If controller is not initialized
        if (!isInitialised) return
        // Show the ad using SDK
        val shown = audioController.getAudioPlatform().audioMobShow(uiVariant)
        // If ad is shown then update the time
        if (shown) showAttemptAt = MediationUtil.getCurrentTimestamp()
    }

    // isAdAvailable() method is called
    fun isAdAvailable(): Boolean {
        // The first call per ad cycle only starts the async request and returns the previous value
        // (false before any result). Completed, skipped and stopped playback, and an unavailable
        // result, clear adAvailabilityChecked, so a new request can be made.
        if (!isInitialised) return false
        // Check if the ad is available or not
        if (!adAvailabilityChecked) {
            // Update flag
            adAvailabilityChecked = true
            // Availability will set in onAdAvailabilityRequestCompleted(Boolean, Float) callback
            audioController.getAudioPlatform().audioMobUpdateAvailability()
        }
        Logger.d(logKey, "AudioMob: isAdAvailable: $isAdAvailable")
        // Return the current value
        return isAdAvailable
    }

    // getAvailableCPM() method is called
    fun getAvailableCPM(): Double {
        if (!isInitialised) return 0.0
        Logger.d(logKey, "AudioMob: getAvailableCPM: $availableCPM")
        return availableCPM
    }

    // forceCloseAd() method is called
    fun forceCloseAd() {
        if (!isInitialised) return
        // Platform exceptions are logged and swallowed so that closing never throws to the caller.
        try {
            Logger.d(logKey, "AudioMob: forceCloseAd: $isInitialised")
            audioController.getAudioPlatform().audioMobForceCloseAd()
        } catch (e: Exception) {
            Logger.e(logKey, "AudioMob: forceCloseAd:", e)
        }
    }

    // updateConsentStatus() method is called
    fun updateConsentStatus(consentGranted: Boolean) {
        // Consent is stored even before initialisation.
        this.consentGranted = consentGranted
    }

    // When handleActivityState() method is called
    fun handleActivityState(isResume: Boolean) {
        Logger.d(logKey, "AudioMob: handleActivityState: $isResume $isInitialised")
        // If controller is not initialized
        if (!isInitialised) return
        // isResume: true -> Activity.onResume
        // isResume: false -> Activity.onPause
        if (isResume) audioController.getAudioPlatform().audioMobResumeAd()
        else audioController.getAudioPlatform().audioMobPauseAd()
    }

    fun onAdRequestStarted() {
        Logger.d(logKey, "AudioMob: onAdRequestStarted")
        // Send event
        AdmonMediation.getInstance().audioMediation
            .trackAdWithNetwork(
                "audiomob",
                "request",
                "")
    }

    fun onAdRequestCompleted(estimatedCpm: Float?) {
        Logger.d(logKey, "AudioMob: onAdRequestCompleted $estimatedCpm")

        // Get the current device volume
        val deviceVolume = DeviceUtil.deviceVolumePercentage

        // Send events
        AdmonMediation.getInstance().audioMediation
            .trackAdWithNetwork(
                "audiomob",
                "load",
                "",
                estimatedCpm?.toString() ?: "") // Note: Price attached

        AdmonMediation.getInstance().audioMediation
            .trackAdWithNetwork(
                "audiomob",
                "load_status",
                "success",
                "" + deviceVolume)

        AdmonMediation.getInstance().audioMediation
            .trackAdWithNetwork(
                "audiomob",
                "view_request",
                "")

        // Send callback to publisher
        AdmonMediation.getInstance().audioMediationListeners!!.onAudioAdLoaded()

        // Report the successful load to the controller
        audioController.handleViewFail(10, "audiomob", "normal", true)
    }

    fun onAdRequestFailed(error: String) {
        Logger.d(logKey, "AudioMob: onAdRequestFailed: $error")
        // Reset flag
        audioController.placementNamePlaying = ""

        // Get the current device volume
        val deviceVolume = DeviceUtil.deviceVolumePercentage

        // Send events
        AdmonMediation.getInstance().audioMediation
            .trackAdWithNetwork(
                "audiomob",
                "load_fail",
                "fail",
                "" + deviceVolume)

        // Setup the retry mechanism on load fail
        audioController.checkAndRetryOnViewFail()
    }

    // When onAdAvailabilityRequestCompleted(Boolean, Float) callback is received
    fun onAdAvailabilityRequestCompleted(adsAvailable: Boolean?, estimatedCpm: Float?) {
        Logger.d(logKey, "AudioMob: onAdAvailabilityRequestCompleted: $adsAvailable $estimatedCpm")
        // A null result counts as unavailable with a CPM of 0.0.
        this.isAdAvailable = adsAvailable?: false
        availableCPM = estimatedCpm?.toDouble()?: 0.0
        // An unavailable result allows the next isAdAvailable() call to request again.
        if (!isAdAvailable) adAvailabilityChecked = false
    }

    fun onAdPlaybackStarted(duration: Float?, estimatedCpm: Float?, estimatedRevenue: Float?) {
        // This is captured before the increment, so the log shows the count before this ad.
        val impMediated = numAdShownBackToBack
        val destroyCount = audioController.destroyCount
        Logger.d(logKey, "AudioMob: onAdPlaybackStarted: $estimatedCpm $duration $impMediated $destroyCount")

        // Mark audiomob as the playing placement
        audioController.placementNamePlaying = "audiomob"

        // If the app is paused, pause the ad
        if (AdmonMediation.getInstance().applicationData.appPause) {
            handleActivityState(false)
        }

        // Update the back to back mediated ad
        numAdShownBackToBack++
        availableCPM = 0.0

        // Reset view counters after 'destroyCount'
        if (numAdShownBackToBack >= audioController.destroyCount) {
            numAdShownBackToBack = 0
            audioController.forceDestroyAds("audiomob")
        }

        // Notify the controller of the ad view
        audioController.afterAudioAdView()
        // Send events
        val renderTime = MediationUtil.getCurrentTimestamp() - showAttemptAt
        AdmonMediation.getInstance().audioMediation
            .trackAdWithNetwork(
                "audiomob",
                "view",
                "",
                "" + renderTime)

        // Send tracking events
        if (estimatedRevenue != null) {
            audioController.onAudioImpressionReceived(
                "audiomob",
                "",
                "",
                "",
                estimatedRevenue.toDouble())
        }


        AdmonMediation.getInstance().audioMediation
            .trackAdWithNetwork(
                "audiomob",
                "logo_position",
                uiVariant.toString())

        AdmonMediation.getInstance().featureController.soundTracking
            .sendTracking("audio", "start")
    }

    fun onAdPlaybackCompleted() {
        Logger.d(logKey, "AudioMob: onAdPlaybackCompleted")
        audioController.afterAudioAdClose()
        // This allows the next isAdAvailable() call to request a fresh availability.
        adAvailabilityChecked = false

        AdmonMediation.getInstance().audioMediation
            .trackAdWithNetwork(
                "audiomob",
                "close",
                "success")

        AdmonMediation.getInstance().featureController.soundTracking
            .sendTracking("audio", "end")
    }

    fun onAdPlaybackPaused(pauseReason: String) {
        Logger.d(logKey, "AudioMob: onAdPlaybackPaused: $pauseReason")
        AdmonMediation.getInstance().audioMediation
            .trackAdWithNetwork(
                "audiomob",
                "pause", pauseReason)
    }

    fun onAdPlaybackResumed() {
        Logger.d(logKey, "AudioMob: onAdPlaybackResumed")
        AdmonMediation.getInstance().audioMediation
            .trackAdWithNetwork(
                "audiomob",
                "resume", "")
    }

    fun onAdPlaybackSkipped() {
        Logger.d(logKey, "AudioMob: onAdPlaybackSkipped")
        // Mark the playing placement as skipped
        audioController.placementNamePlaying = "skipped"

        audioController.afterAudioAdClose()
        adAvailabilityChecked = false

        AdmonMediation.getInstance().audioMediation
            .trackAdWithNetwork(
                "audiomob",
                "skipped",
                "")
    }

    fun onAdPlaybackStopped() {
        Logger.d(logKey, "AudioMob: onAdPlaybackStopped")
        audioController.afterAudioAdClose()
        adAvailabilityChecked = false

        AdmonMediation.getInstance().audioMediation
            .trackAdWithNetwork(
                "audiomob",
                "stopped",
                "")
    }

    fun onError(error: String) {
        Logger.d(logKey, "AudioMob: error: $error")
        // Reset flag
        audioController.placementNamePlaying = ""
        // Send events
        AdmonMediation.getInstance().audioMediation
            .trackAdWithNetwork(
                "audiomob",
                "error",
                error)
        // Report the view failure to the controller
        audioController.handleViewFail(0, "audiomob", "normal", false)
    }

    companion object {
        private const val logKey = "Audio:"
    }
}
