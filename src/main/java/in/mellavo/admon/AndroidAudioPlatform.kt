/*
 * Implements AudioPlatform by forwarding each call one to one to the AudioMob or Odeeo mediation
 * object. It keeps no state, and return values pass back unchanged.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.audio.audioMob.AndroidAudioMobMediation
import `in`.mellavo.admon.audio.odeeo.AndroidOdeeoMediation

/**
 * Hands each audio call on to AndroidAudioMobMediation or AndroidOdeeoMediation.
 */
class AndroidAudioPlatform : AudioPlatform {
    /**
     * shouldGrantGdpr goes to AudioMob at initialisation; Odeeo consent is set separately through
     * odeeoGrantConsent and odeeoRevokeConsent.
     */
    override fun audioMobInitialize(key: String, shouldGrantGdpr: Boolean) = AndroidAudioMobMediation.initialize(key, shouldGrantGdpr)
    override fun audioMobShow(uiVariant: Int): Boolean = AndroidAudioMobMediation.show(uiVariant)
    override fun audioMobUpdateAvailability() = AndroidAudioMobMediation.updateAvailability()
    override fun audioMobForceCloseAd() = AndroidAudioMobMediation.forceCloseAd()
    override fun audioMobResumeAd() = AndroidAudioMobMediation.resumeAd()
    override fun audioMobPauseAd() = AndroidAudioMobMediation.pauseAd()

    override fun odeeoInitialize(key: String, uiVariant: Int) = AndroidOdeeoMediation.initialize(key, uiVariant)
    override fun odeeoGrantConsent() = AndroidOdeeoMediation.grantConsent()
    override fun odeeoRevokeConsent() = AndroidOdeeoMediation.revokeConsent()
    override fun odeeoResumeAd() = AndroidOdeeoMediation.resumeAd()
    override fun odeeoPauseAd() = AndroidOdeeoMediation.pauseAd()
    override fun odeeoForceCloseAd() = AndroidOdeeoMediation.forceCloseAd()
    override fun odeeoAdAvailable(): Boolean = AndroidOdeeoMediation.isAdAvailable()
    /**
     * A variant change is applied through updateLogoAds, so it reaches the logo ads.
     */
    override fun odeeoUpdateVariant(uiVariant: Int) = AndroidOdeeoMediation.updateLogoAds(uiVariant)
    override fun odeeoShow() = AndroidOdeeoMediation.show()
    /**
     * The Boolean result is whatever AndroidOdeeoMediation.destroy returns for the logo or
     * non-logo ad.
     */
    override fun odeeoDestroyAd(isForLogoAd: Boolean): Boolean = AndroidOdeeoMediation.destroy(isForLogoAd)
}
