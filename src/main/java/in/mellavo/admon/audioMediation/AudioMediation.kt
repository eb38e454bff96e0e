/*
 * Routes the game's lifecycle and gameplay events to AudioController for audio ads, and forwards
 * tracking counters to admonConfig. initialize runs only when the audio feature flag is on. Each
 * event handler checks isInitialized and then the controller's audioAdsEligibility, so nothing
 * reaches the controller before initialize or while audio ads are ineligible. The tracking helpers
 * join network, screen and puzzle with "@" and pass fixed counter names to trackCounter.
 */
package `in`.mellavo.admon.audioMediation

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.audioMediation.audio.AudioController
import `in`.mellavo.admon.data.AudioMediationData
import `in`.mellavo.admon.util.Logger

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class AudioMediation {
    val audioController = AudioController()
    var audioMediationData: AudioMediationData? = null
    var isInitialized = false

    fun initialize(hasConsent: Boolean) {
        if (!AdmonMediation.getInstance().admonConfig.featureAudioAdsEnabled()) {
            return
        }
        // isInitialized becomes true only after this assignment, which is what lets onAppPause
        // assert the data is non-null.
        audioMediationData = AudioMediationData()
        audioController.initialize(hasConsent)
        isInitialized = true
    }

    fun setIsAudioAdCanceledByUser() {
        if (!isInitialized) {
            return
        }
        if (audioController.audioAdsEligibility) {
            audioController.setIsAudioAdCanceledByUser()
        }
    }

    fun onAppPause() {
        if (!isInitialized) {
            return
        }
        if (audioController.audioAdsEligibility) {
            // Data is saved before the controller is told the activity is going to the background.
            audioMediationData!!.saveData()
            audioController.handleActivityState(false)
        }
    }

    fun onAppResume() {
        if (!isInitialized) {
            return
        }
        if (audioController.audioAdsEligibility) {
            audioController.handleActivityState(true)
        }
    }

    fun trackILRDWithNetwork(networkName: String, placementId: String, adType: String, currencyCode: String, ilrd: Double) {
        // For example, network "netA" on screen "home" with puzzle 5 becomes "netA@home@5", with
        // the revenue value passed on as a string.
        val networkScreenPuzzle = networkName + "@" + AdmonMediation.getInstance().applicationData.screen + "@" + AdmonMediation.getInstance().applicationData.puzzle
        AdmonMediation.getInstance().admonConfig.trackCounter("audio_ilrd", placementId, "audio", adType, networkScreenPuzzle, currencyCode, ilrd.toString())
    }

    fun trackAdWithNetwork(network: String, event: String, status: String) {
        val screenPuzzle = AdmonMediation.getInstance().applicationData.screen + "@" + AdmonMediation.getInstance().applicationData.puzzle
        // This sends the same counter as the overload below, with the extras field left blank.
        AdmonMediation.getInstance().admonConfig.trackCounter("ad_tracking_audio", "audio", event, screenPuzzle, status, network, "")
    }

    fun trackAdWithNetwork(network: String, event: String, status: String, extras: String) {
        val screenPuzzle = AdmonMediation.getInstance().applicationData.screen + "@" + AdmonMediation.getInstance().applicationData.puzzle
        AdmonMediation.getInstance().admonConfig.trackCounter("ad_tracking_audio", "audio", event, screenPuzzle, status, network, extras)
    }

    /**
     * Unlike the overloads above, this one takes the ad type from the caller and attaches no
     * screen or puzzle context.
     */
    fun trackAd(event: String, adType: String, network: String, status: String, extras: String) {
        AdmonMediation.getInstance().admonConfig.trackCounter("ad_tracking_audio", "audio", event, adType, network, status, extras)
    }

    fun trackAd(event: String, adType: String, network: String, status: String, time: String, extras: String) {
        AdmonMediation.getInstance().admonConfig.trackCounter("ad_tracking_audio", event, adType, network, status, time, extras)
    }

    fun onScreenChange(data: JsonObject) {
        if (!isInitialized) {
            return
        }
        if (!audioController.audioAdsEligibility) {
            return
        }
        try {
            val gridCellOverlapClearedUiVariant = data.containsKey("gridCellOverlapClearedUiVariant")
            // An absent key gives 0, while a present key whose value is null or not an int gives
            // -1; for example {"gridCellOverlapClearedUiVariant": 3} gives 3. A non-primitive
            // value throws, so the catch below logs it and the controller is not called.
            val gridCellOverlapClearedUiVariantValue = if (gridCellOverlapClearedUiVariant) data["gridCellOverlapClearedUiVariant"]?.jsonPrimitive?.intOrNull ?: -1 else 0
            val gridCellOverlapClearedUiVariantOnWords = data.containsKey("gridCellOverlapClearedUiVariantOnWords")
            // For this key an absent value gives -1, not 0 as with the variant key above.
            val gridCellOverlapClearedUiVariantOnWordsValue = if (gridCellOverlapClearedUiVariantOnWords) data["gridCellOverlapClearedUiVariantOnWords"]?.jsonPrimitive?.intOrNull ?: -1 else -1
            audioController.onScreenChange(gridCellOverlapClearedUiVariantValue, gridCellOverlapClearedUiVariantOnWordsValue)
        } catch (exception: Exception) {
            Logger.e("Audio:", "Could not parse data on screen change", exception)
        }
    }

    fun onWordClear(data: JsonObject) {
        if (!isInitialized) {
            return
        }
        if (!audioController.audioAdsEligibility) {
            return
        }
        try {
            val gridCellOverlapClearedUiVariantOnWords = data.containsKey("gridCellOverlapClearedUiVariantOnWords")
            // Parsed the same way as in onScreenChange: a missing or non-int value gives -1.
            val gridCellOverlapClearedUiVariantOnWordsValue = if (gridCellOverlapClearedUiVariantOnWords) data["gridCellOverlapClearedUiVariantOnWords"]?.jsonPrimitive?.intOrNull ?: -1 else -1
            audioController.onWordClear(gridCellOverlapClearedUiVariantOnWordsValue)
        } catch (e: Exception) {
            Logger.e("Audio:", "Could not parse data on word clear", e)
        }
    }

    fun onPuzzleClear() {
        if (!isInitialized) {
            return
        }
        if (!audioController.audioAdsEligibility) {
            return
        }
        // A screen counts when any configured entry contains the current screen name as a
        // substring, so the entry "levelEnd" matches the current screen "level". Only then are the
        // controller's audio ad parameters reset.
        val screensList = AdmonMediation.getInstance().admonConfig.getAudioTriggerScreens()
        val currentScreen = AdmonMediation.getInstance().applicationData.screen
        var isScreenTriggersAudioAds = false
        for (screen in screensList) {
            if (screen.contains(currentScreen)) {
                isScreenTriggersAudioAds = true
                break
            }
        }
        if (isScreenTriggersAudioAds)
            audioController.resetAudioAdsParams()
    }

    /**
     * Unlike the event handlers, this method checks neither isInitialized nor eligibility; it
     * always delegates straight to the controller.
     */
    fun getSessionData(data: JsonObject): JsonObject {
        return audioController.getSessionData(data)
    }
}
