package `in`.mellavo.admon

/**
 * The audio ad networks (AudioMob, Odeeo) as the shared audio code drives them.
 */
interface AudioPlatform {
    fun audioMobInitialize(key: String, shouldGrantGdpr: Boolean)
    fun audioMobShow(uiVariant: Int): Boolean
    fun audioMobUpdateAvailability()
    fun audioMobForceCloseAd()
    fun audioMobResumeAd()
    fun audioMobPauseAd()

    fun odeeoInitialize(key: String, uiVariant: Int)
    fun odeeoGrantConsent()
    fun odeeoRevokeConsent()
    fun odeeoResumeAd()
    fun odeeoPauseAd()
    fun odeeoForceCloseAd()
    fun odeeoAdAvailable(): Boolean
    fun odeeoUpdateVariant(uiVariant: Int)
    fun odeeoShow()
    fun odeeoDestroyAd(isForLogoAd: Boolean): Boolean
}
