/*
 * Wraps the Odeeo audio ad network behind the shared AudioController. Every SDK call goes through
 * the controller's audio platform, and the platform's callbacks come back into the on* methods
 * here, which send tracking events and pass impressions and view outcomes to the controller. The
 * eligibility, consent and initialized flags are shared across all calls. Initialization is only
 * attempted from the consent paths, so updateConsentStatus must run before
 * updateOdeeoAdsEligibility is called with true. isInitialized becomes true only in
 * onInitializationFinished; until then, show, pause, resume, close, destroy, variant and
 * availability calls do nothing or return false.
 */
package `in`.mellavo.admon.audioMediation.audio.odeeo

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.audioMediation.audio.AudioController
import `in`.mellavo.admon.callbacks.AudioMediationListeners
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class OdeeoController(audioController: AudioController) {

    private var _audioController: AudioController = audioController
    private var isEligible = false
    private var isInitialized = false
    private var consentChecked = false
    private var consentGranted = false
    /**
     * Last eCPM reported by onAvailabilityChanged. getExpectedCpm returns it only when
     * mediationLogicSwitch is 1.
     */
    private var cpm = 0.0
    private var uiVariant = 0
    /**
     * Set by showAd and subtracted in onShow to report load time. If onShow fires without a prior
     * showAd, the reported time is the raw current timestamp minus 0.
     */
    private var showAttemptAt: Long = 0

    /**
     * If consent has not been checked yet, this only stores the flags. Once consent is checked,
     * each eligible update re-sends the stored decision to the SDK and may start initialization.
     * Losing eligibility clears isInitialized without any SDK teardown, so every gated method goes
     * idle until another finished callback arrives.
     */
    fun updateOdeeoAdsEligibility(isEligible: Boolean, uiVariant: Int) {
        this.isEligible = isEligible
        this.uiVariant = uiVariant
        if(isEligible) {
            if (consentChecked && consentGranted) {
                grantConsent()
            } else if (consentChecked) {
                revokeConsent()
            }
        } else {
            isInitialized = false
        }
    }

    /**
     * Returns silently unless the network is eligible, not yet initialized, the app key passes
     * isValidString, and consent has been checked. The result arrives later through
     * onInitializationFinished or onInitializationFailed, so isInitialized stays false in the
     * meantime.
     */
    private fun initializePlayOnSDK() {
        Logger.d("Audio:", "Odeeo: Odeeo initialize call: $isEligible $isInitialized")
        if(!isEligible || isInitialized) {
            return
        }
        if(!MediationUtil.isValidString(GameSpecificUtil.odeeoAppKey())){
            return
        }
        if (consentChecked) {
            _audioController.getAudioPlatform().odeeoInitialize(GameSpecificUtil.odeeoAppKey(), uiVariant)
        }
    }

    fun onInitializationFinished() {
        Logger.d("Audio:", "Odeeo: Odeeo initialized successfully")
        isInitialized = true
        // A request event is tracked right after the successful init event, as onClose does after
        // each ad.
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("odeeo", "init_callback", "success")
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("odeeo", "request", "")
    }

    fun onInitializationFailed(errorCode: Int, errorMessage: String) {
        Logger.d("Audio:", "Odeeo: Odeeo initialized failed $errorCode $errorMessage")
        isInitialized = false
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("odeeo", "init_callback", "fail")
    }


    /**
     * Only records the decision. Nothing reaches the SDK until the next updateOdeeoAdsEligibility
     * call with isEligible true.
     */
    fun updateConsentStatus(consentGranted: Boolean) {
        consentChecked = true
        this.consentGranted = consentGranted
    }

    private fun grantConsent() {
        // Consent goes to the SDK before initialization, so the SDK is initialized with the
        // decision already set.
        _audioController.getAudioPlatform().odeeoGrantConsent()
        if(isEligible && !isInitialized) {
            initializePlayOnSDK()
        }
    }

    private fun revokeConsent() {
        _audioController.getAudioPlatform().odeeoRevokeConsent()
        if(isEligible && !isInitialized) {
            initializePlayOnSDK()
        }
    }

    fun handleActivityState(isResume: Boolean) {
        Logger.d("Audio:", "Odeeo: handleActivityState: $isResume $isInitialized")
        if(!isInitialized) {
            return
        }
        if(isResume) {
            _audioController.getAudioPlatform().odeeoResumeAd()
        } else {
            _audioController.getAudioPlatform().odeeoPauseAd()
        }
    }

    fun getExpectedCpm(): Double {
        // Example: if historicalClient's average for 6 and the Odeeo impression count is 0.002,
        // then ×1000 gives 2.0, and a multiplier of 1.5 gives 3.0.
        var eCPM = AdmonMediation.instance.featureController.historicalClient.getAverageRevenueOfLastNImpressions(6, _audioController.audioFeatureController.audioMediatedLayer.getImpsCountForOdeeo()) * 1000L
        eCPM *= _audioController.audioFeatureController.audioMediatedLayer
            .odeeoCPMMultiplier
        // When the switch is 1, the historical figure is discarded and the network's own eCPM from
        // the last availability callback is used.
        if(_audioController.audioFeatureController.audioMediatedLayer.mediationLogicSwitch == 1) {
            eCPM = cpm
        }
        return eCPM
    }

    fun forceCloseAd() {
        if(isInitialized) {
            Logger.d("Audio:", "Odeeo: forceCloseAd")
            _audioController.getAudioPlatform().odeeoForceCloseAd()
        }
    }

    fun isAdAvailable(): Boolean {
        if(!isInitialized) {
            return false
        }
        val availability = _audioController.getAudioPlatform().odeeoAdAvailable()
        Logger.d("Audio:", "Odeeo: isAdAvailable: $availability")
        return availability
    }

    /**
     * Before initialization, the variant comes from updateOdeeoAdsEligibility and is passed to
     * odeeoInitialize. After that, this method sends only real changes.
     */
    fun updateUiVariant(variant: Int) {
        if(!isInitialized) {
            return
        }
        if(uiVariant != variant) {
            uiVariant = variant
            _audioController.getAudioPlatform().odeeoUpdateVariant(uiVariant)
        }
    }

    fun showAd() {
        if(!isInitialized) {
            return
        }
        Logger.d("Audio:", "Odeeo: showAd")
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("odeeo", "view_request", "")
        showAttemptAt = MediationUtil.getCurrentTimestamp()
        _audioController.getAudioPlatform().odeeoShow()
        // Passes 10 to handleViewFail right after requesting the show; onShowFailed passes 0 for
        // the same network and mode.
        _audioController.handleViewFail(10, "odeeo", "normal", true)
    }

    fun destroyAd(shouldReInit: Boolean) {
        if(!isInitialized) {
            return
        }
        val destroyed = _audioController.getAudioPlatform().odeeoDestroyAd(shouldReInit)
        Logger.d("Audio:", "Odeeo: destroyAd; $destroyed")
        // Tracks ad_destroy only when the platform reports that something was actually destroyed.
        if(destroyed) {
            AdmonMediation.instance.audioMediation.trackAdWithNetwork("odeeo", "ad_destroy", "")
        }
    }

    fun onAvailabilityChanged(flag: Boolean, eCpm: Double) {
        Logger.d("Audio:", "Odeeo: onAvailabilityChanged $flag $eCpm")
        // Stored before getExpectedCpm runs, so when the switch is 1 the load event carries the
        // new value.
        this.cpm = eCpm
        val volume = DeviceUtil.deviceVolumePercentage
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("odeeo", "load", "", getExpectedCpm().toString())
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("odeeo", if(flag) "load_status" else "load_fail", if(flag) "success" else "fail", volume.toString())
        val listeners = AdmonMediation.instance.audioMediationListeners
        // Listeners are told an ad loaded whether flag is true or false; the success or failure
        // appears only in tracking.
        listeners?.onAudioAdLoaded()
    }

    fun onShow() {
        Logger.d("Audio:", "Odeeo: onShow")
        _audioController.afterAudioAdView()
        // Marks Odeeo as the playing placement; onClose resets it to an empty string.
        _audioController.placementNamePlaying = "odeeo"
        val loadTime = MediationUtil.getCurrentTimestamp() - showAttemptAt
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("odeeo", "view", "", "$loadTime")
        AdmonMediation.instance.featureController.soundTracking.sendTracking("audio", "start")
    }

    fun onShowFailed() {
        Logger.d("Audio:", "Odeeo: onShowFailed")
        _audioController.handleViewFail(0, "odeeo", "normal", true)
    }

    fun onClose() {
        Logger.d("Audio:", "Odeeo: onClose")
        _audioController.afterAudioAdClose()
        // Clears the playing placement and then tracks a fresh request event, the same pair of
        // events as after initialization.
        _audioController.placementNamePlaying = ""
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("odeeo", "close", "success")
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("odeeo", "request", "")
        AdmonMediation.instance.featureController.soundTracking.sendTracking("audio", "end")
    }

    fun onClick() {
        Logger.d("Audio:", "Odeeo: onClick")
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("odeeo", "click", "")
    }

    /**
     * Only logs; no reward is forwarded to the controller or to listeners.
     */
    fun onReward() {
        Logger.d("Audio:", "Odeeo: onReward")
    }

    fun onImpression(placementId: String, adType: String, sessionId: String, revenue: Double) {
        Logger.d("Audio:", "Odeeo: onImpression $adType $placementId $revenue $sessionId")
        // Forwards the impression with the network name fixed to "odeeo" for the controller's
        // revenue handling.
        _audioController.onAudioImpressionReceived("odeeo", placementId, adType, sessionId, revenue)
    }

    fun onMute(isEnabled: Boolean) {
        Logger.d("Audio:", "Odeeo: onMute")
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("odeeo", "mute", "$isEnabled")
    }

    fun onPause() {
        Logger.d("Audio:", "Odeeo: onPause")
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("odeeo", "pause", "")
    }

    fun onResume() {
        Logger.d("Audio:", "Odeeo: onResume")
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("odeeo", "resume", "")
    }

    fun onRewardedPopupAppear() {
        Logger.d("Audio:", "Odeeo: onRewardedPopupAppear")
    }

    fun onRewardedPopupClosed() {
        Logger.d("Audio:", "Odeeo: onRewardedPopupClosed")
    }
}
