/*
 * Connects the Odeeo SDK to the mediation layer. initialize registers an initialization listener
 * and builds one shared ad listener. It then starts the SDK on the UI thread, but only if consent
 * was recorded and the key is valid. Once the SDK reports it is ready, user identifiers are
 * attached and the shared OdeeoLogo object sets up logo ads with that listener, the game id and
 * the stored UI variant. The availability, show, close and destroy calls go through that logo
 * object and do nothing, or return false, while it reports it is not initialized.
 */
package `in`.mellavo.admon.audio.odeeo

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import io.odeeo.sdk.AdListener
import io.odeeo.sdk.AdUnit
import io.odeeo.sdk.OdeeoSDK
import io.odeeo.sdk.callbackData.AdData
import io.odeeo.sdk.callbackData.ImpressionData
import io.odeeo.sdk.common.SdkInitializationListener

object AndroidOdeeoMediation {
    /**
     * Set to true by either grantConsent or revokeConsent. While it is false, the UI block in
     * initialize skips SDK initialization, so one of those calls must happen before that block
     * runs.
     */
    private var consentChecked = false
    private var odeeoListener: AdListener? = null
    /**
     * Stored by initialize and reused by destroy when logo ads are rebuilt; updateLogoAds does not
     * change it.
     */
    private var uiVariant = 0
    private val odeeoLogoObj: OdeeoLogo = OdeeoLogo()

    fun initialize(key: String, uiVariant: Int) {
        this.uiVariant = uiVariant
        // Set before the SDK is started below, so the finish or failure event has a receiver.
        OdeeoSDK.setOnInitializationListener(object : SdkInitializationListener {
            override fun onInitializationFinished() {
                // Identifiers are attached only when they pass isValidString; otherwise they are
                // skipped and setup continues.
                val uidToken = AdmonMediation.instance.featureController.uidIntegration.getUidToken("od")
                if (MediationUtil.isValidString(uidToken)) {
                    Logger.d("Audio:", "UIDIntegration: Odeeo: UID token set for Odeeo")
                    OdeeoSDK.addCustomAttribute("uidapi.com", uidToken)
                }
                val userAliasId = AdmonMediation.instance.admonConfig.syncId()
                if (MediationUtil.isValidString(userAliasId)) {
                    Logger.d("Audio:", "Odeeo: sync id set for Odeeo")
                    OdeeoSDK.setPublisherUserID(userAliasId)
                }
                val gameName = AdmonMediation.instance.admonConfig.gameId()
                // odeeoListener is already set here, because initAdListener runs before the SDK is
                // started; logo ads are set up before the controller is told initialization
                // finished.
                odeeoLogoObj.initLogoAds(odeeoListener, gameName, uiVariant)
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onInitializationFinished()
            }

            override fun onInitializationFailed(errorID: Int, errorMessage: String) {
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onInitializationFailed(errorID, errorMessage)
            }
        })
        // Must come before the UI block below, so the listener exists by the time initialization
        // finishes.
        initAdListener()
        // consentChecked is read when the block runs, not when initialize is called, so if the
        // block is posted, a consent call made in between still counts.
        AdmonMediationSettings.instance.activity!!.runOnUiThread {
            if (consentChecked) {
                if (MediationUtil.isValidString(key)) {
                    try {
                        OdeeoSDK.initialize(AdmonMediationSettings.instance.activity!!, key)
                    } catch (e: Exception) {
                        Logger.e("Audio:", "\u030cException in initializing Odeeo SDK", e)
                    }
                }
            }
        }
    }

    fun updateLogoAds(uiVariant: Int) {
        val gameName = AdmonMediation.instance.admonConfig.gameId()
        odeeoLogoObj.updateLogoAds(gameName, uiVariant)
    }

    /**
     * Both consent calls mark consent as checked; they differ only in the do-not-sell flag they
     * send to the SDK.
     */
    fun grantConsent() {
        consentChecked = true
        OdeeoSDK.setDoNotSell(false)
    }

    fun revokeConsent() {
        consentChecked = true
        OdeeoSDK.setDoNotSell(true)
    }

    fun isAdAvailable(): Boolean {
        // Returns false while the logo object reports it is not initialized.
        return if (odeeoLogoObj.isInitialized) {
            odeeoLogoObj.isAdAvailable()
        } else false
    }

    fun show() {
        if (odeeoLogoObj.isInitialized) {
            odeeoLogoObj.showAd()
        }
    }

    fun forceCloseAd() {
        if (odeeoLogoObj.isInitialized) {
            odeeoLogoObj.forceCloseAd()
        }
    }

    fun resumeAd() {
        OdeeoSDK.onResume()
    }

    fun pauseAd() {
        OdeeoSDK.onPause()
    }

    /**
     * Returns false without acting when the logo object is not initialized; otherwise returns what
     * destroyAd reports.
     */
    fun destroy(isForLogoAd: Boolean): Boolean {
        if (odeeoLogoObj.isInitialized) {
            val destroyed = odeeoLogoObj.destroyAd()
            // Example: after initialize(key, 2) and updateLogoAds(5), destroy(true) rebuilds the
            // logo ads with variant 2, because only initialize stores uiVariant.
            if (destroyed && isForLogoAd) {
                // set up the logo ads again after the current one is destroyed
                odeeoLogoObj.initLogoAds(
                    odeeoListener,
                    AdmonMediation.instance.admonConfig.gameId(),
                    uiVariant
                )
            }
            return destroyed
        }
        return false
    }

    //region private methods
    private fun initAdListener() {
        // One listener instance is shared by the first logo setup and by rebuilds. Each callback
        // forwards to odeeoController and drops the arguments the controller does not take, such
        // as the show-failure details, the close reason and the reward value.
        odeeoListener = object: AdListener {
            override fun onAvailabilityChanged(value: Boolean, adData: AdData) {
                // Availability is forwarded together with the ad's eCPM.
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onAvailabilityChanged(value, adData.eCPM)
            }

            override fun onShow() {
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onShow()
            }

            override fun onShowFailed(placementID: String, reason: AdUnit.ErrorShowReason, message: String?) {
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onShowFailed()
            }

            override fun onClick() {
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onClick()
            }

            override fun onClose(closeReason: AdUnit.CloseReason) {
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onClose()
            }

            override fun onImpression(data: ImpressionData) {
                // The placement type is converted with toString before it is forwarded.
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onImpression(data.placementID, data.placementType.toString(), data.sessionID, data.payableAmount)
            }

            override fun onReward(value: Float) {
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onReward()
            }

            override fun onRewardedPopupAppear() {
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onRewardedPopupAppear()
            }

            override fun onRewardedPopupClosed(reason: AdUnit.CloseReason) {
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onRewardedPopupClosed()
            }

            override fun onMute(value: Boolean) {
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onMute(value)
            }

            override fun onPause(reason: AdUnit.StateChangeReason) {
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onPause()
            }

            override fun onResume(reason: AdUnit.StateChangeReason) {
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onResume()
            }
        }
    }
    //endregion
}
