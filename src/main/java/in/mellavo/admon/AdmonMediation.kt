/*
 * Provides the process-wide entry point of the ad SDK. It is a lazily created singleton that owns
 * the mediation, audio mediation, feature controller and application data objects, and it passes
 * host lifecycle and action events on to them. The host sets listeners with setCallbacks and then
 * calls initialize with its AdmonConfig. Until initialize completes, onAppPause, onAppResume and
 * onAction return at once. initialize stores the config, runs integration checks and loads
 * application data before it tracks launch events. It then initializes features, mediation and
 * audio, and last reports the session data to the mediation listener.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.audioMediation.AudioMediation
import `in`.mellavo.admon.callbacks.AudioMediationListeners
import `in`.mellavo.admon.callbacks.FeatureListeners
import `in`.mellavo.admon.callbacks.MediationListeners
import `in`.mellavo.admon.data.ApplicationData
import `in`.mellavo.admon.feature.FeatureController
import `in`.mellavo.admon.health.IntegrationValidator
import `in`.mellavo.admon.mediation.Mediation
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class AdmonMediation private constructor() {

    companion object {
        @get:JvmName("instance")
        val instance by lazy { AdmonMediation() }

        /** The form most callers use. */
        fun getInstance() = instance
    }

    /**
     * Assigned only inside initialize. Reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var admonConfig: AdmonConfig

    var mediationListeners: MediationListeners? = null
    var featureListeners: FeatureListeners? = null
    var audioMediationListeners: AudioMediationListeners? = null

    /**
     * Set to true only as the last step of initialize. If any earlier step throws, the flag stays
     * false, and a later initialize call runs the whole sequence again.
     */
    var isInitialized = false

    /**
     * Turned on only when the health tracking experiment variant is 1. Nothing in this class ever
     * turns it back off.
     */
    var isHealthTrackingEnabled = false

    /** Helps us navigate between platforms */
    val utilPlatform = getUtilPlatform()

    var mediation = Mediation()
    var audioMediation = AudioMediation()

    var featureController = FeatureController()

    var applicationData = ApplicationData()

    /**
     * Call this before initialize, because initialize sends onInitialized to whichever
     * mediationListeners is set at that moment.
     */
    fun setCallbacks(mediationListeners: MediationListeners?,
                     featureListeners: FeatureListeners?,
                     audioMediationListeners: AudioMediationListeners?) {
        this.mediationListeners = mediationListeners
        this.featureListeners = featureListeners
        this.audioMediationListeners = audioMediationListeners
    }

    fun initialize(config: AdmonConfig) {

        // A repeat call returns here, so the new config is ignored and the listeners are not
        // notified again.
        if (isInitialized) return // Already init

        Logger.d("AdmonMediation:", "initialize: hasConsent - " + config.hasConsent())

        admonConfig = config

        IntegrationValidator.checkConfigIntegrationStatus()
        IntegrationValidator.checkListenerIntegrationStatus()
        updateHeathTrackingStatus()

        // Runs before the launch tracking below, which reads the session counters and last-ad-view
        // values from applicationData.
        applicationData.initialize()

        // hard launch event
        mediation.trackAd("", "hard_launch", applicationData.firstSessionOfTheDay.toString(), "", "", applicationData.sessionNumOfTheDay.toString())
        // time since the last ad view, "-1" if none
        mediation.trackAd(applicationData.getLastAdViewName(),
            "game_return",
            "",
            if (applicationData.getLastAdViewTime() == 0L) "-1" else (MediationUtil.getCurrentTimestamp() - applicationData.getLastAdViewTime()).toString(),
            "hard_launch",
            "")

        featureController.initialize()

        // Runs before mediation and audio initialize, so applicationData.clientId is already
        // updated when they start.
        updateIntegrationConfig()

        mediation.initialize(admonConfig.hasConsent())
        audioMediation.initialize(admonConfig.hasConsent())

        Logger.d("AdmonMediation:", "initialize: SDK Initialized")

        // Uses a safe call, so when no listener is set the session data is neither built nor sent.
        mediationListeners?.onInitialized(getSessionData())

        isInitialized = true

    }

    /**
     * Starts from an empty JSON object, which audio mediation and then the feature controller each
     * extend. The combined result is returned as a JSON string.
     */
    private fun getSessionData(): String {
        val sessionData = audioMediation.getSessionData(buildJsonObject { })
        return featureController.getSessionData(sessionData).toString()
    }

    private fun updateHeathTrackingStatus() {
        val healthTrackingExp = admonConfig.getExperimentVariant("admon_health_tracking")
        if (healthTrackingExp == 1) {
            isHealthTrackingEnabled = true
        }
    }

    private fun updateIntegrationConfig() {
        // client id for Amazon builds
        if (admonConfig.amazonBuild()) {
            applicationData.clientId = 2
        }
    }

    /**
     * Forwards the pause to application data, features, mediation and audio, in that order.
     */
    fun onAppPause() {
        Logger.d("AdmonMediation:", "onAppPause")
        if (!isInitialized) return
        applicationData.onAppPause()
        featureController.onAppPause()
        mediation.onAppPause()
        audioMediation.onAppPause()

    }

    /**
     * onActualResume gates only the feature controller and application data resume. After
     * initialize, every call resumes audio and mediation and tracks a soft_launch game_return
     * event with the same timing rule used at launch.
     */
    fun onAppResume(onActualResume: Boolean) {

        Logger.d("AdmonMediation:", "onAppResume")
        if (!isInitialized) return

        if (onActualResume) {
            featureController.onAppResume()
            applicationData.onAppResume()
        }
        audioMediation.onAppResume()

        mediation.onAppResume()
        mediation.trackAd(applicationData.getLastAdViewName(),
            "game_return",
            "",
            if (applicationData.getLastAdViewTime() == 0L) "-1" else (MediationUtil.getCurrentTimestamp() - applicationData.getLastAdViewTime()).toString(),
            "soft_launch",
            "")

    }

    /**
     * Expects a JSON object string whose action field names the event. A missing or null action
     * becomes default. Malformed JSON, or JSON that is not an object, is caught and logged, so no
     * parse error reaches the caller.
     */
    fun onAction(actionData: String) {
        if (!isInitialized) return

        try {
            val data = Json.parseToJsonElement(actionData).jsonObject
            val action = data["action"]?.jsonPrimitive?.contentOrNull ?: "default"
            // The action default, whether the caller sends it or it is substituted above, logs a
            // parse failure. Any name that is not listed logs an invalid action instead.
            when(action) {
                "onScreenChange" -> {
                    applicationData.onScreenChange(data)
                    audioMediation.onScreenChange(data)
                }
                "onPuzzleClear" -> {
                    applicationData.onPuzzleClear(data)
                    featureController.onPuzzleClear(data)
                    mediation.onPuzzleClear()
                    audioMediation.onPuzzleClear()
                }
                "rewardedVideoCoinGranted" -> {
                    applicationData.onRewardedVideoCoinGranted(data)
                }
                "rewardedVideoCapHit" -> {
                    applicationData.onRewardedVideoCapHit()
                }
                "rewardedVideoCapReset" -> {
                    applicationData.onRewardedVideoCapReset()
                }
                "onPurchase" -> {
                    featureController.onPurchase(data)
                }
                "adOpportunity" -> {
                    featureController.onAdOpportunity(data)
                }
                "onPopupDismissed" -> {
                    featureController.onPopupDismissed(data)
                }
                "onWordClear" -> {
                    audioMediation.onWordClear(data)
                }
                "onRuntimeUpdated" -> {
                    featureController.onRuntimeUpdated()
                }
                "default" -> {
                    Logger.e("AdmonMediation:", "Could not parse action")
                }
                else -> {
                    Logger.e("AdmonMediation:", "Invalid action passed in onAction")
                }
            }

        } catch (e: Exception) {
            Logger.e("AdmonMediation:", "onAction: Could not parse JSON for action - $actionData", e)
        }
    }

    /**
     * These setters do not check isInitialized. They write straight into the shared state objects
     * even before initialize.
     */
    fun setPuzzleNum(puzzleNum: Int) {
        applicationData.puzzle = puzzleNum
    }

    fun setPuzzleClearThresholdStatus(value: Boolean) {
        applicationData.puzzleClearThresholdStatus = value
    }

    fun setScreenAfterAppPause(screen: String) {
        mediation.mediationData.screenAfterAppPause = screen
    }

}
