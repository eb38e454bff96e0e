/*
 * Adapts a UnityAdmonConfigProxy to the AdmonConfig base class, so the mediation code reads game
 * settings from the Unity side. Every override except two returns the proxy's answer unchanged.
 * trackCounter sends the proxy call through ExecutorUtil.executeTask with an error handler that
 * logs any Exception. getAudioMobUIConfig never asks the proxy; it decides from
 * GameSpecificUtil.audioAdUi() and the resource ids that ship with this layer.
 */
package `in`.mellavo.admon.unity

import com.unity3d.player.R
import `in`.mellavo.admon.AdmonConfig
import `in`.mellavo.admon.audioMediation.audio.model.AudioMobUiConfig
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger

/**
 * The proxy is held for the object's whole life. Every forwarded call except trackCounter reaches
 * it directly on the caller's thread.
 */
class UnityAdmonConfig(private val proxy: UnityAdmonConfigProxy) : AdmonConfig() {
    /**
     * The mediation switches and the banner placement return the proxy's answer as is.
     */
    override fun mediationAppOpenEnabled(): Boolean {
        return proxy.mediationAppOpenEnabled()
    }

    override fun mediationBannerEnabled(): Boolean {
        return proxy.mediationBannerEnabled()
    }

    override fun mediationInterstitialEnabled(): Boolean {
        return proxy.mediationInterstitialEnabled()
    }

    override fun mediationRewardedVideoEnabled(): Boolean {
        return proxy.mediationRewardedVideoEnabled()
    }

    override fun mediationBannerPlacementAtTop(): Boolean {
        return proxy.mediationBannerPlacementAtTop()
    }

    /**
     * Whatever Int the proxy gives for the key is passed on, with no default and no range check
     * here.
     */
    override fun getExperimentVariant(key: String): Int {
        return proxy.getExperimentVariant(key)
    }

    override fun getRuntime(key: String): String {
        return proxy.getRuntime(key)
    }

    override fun trackCounter(
        k: String, p: String, c: String,
        o: String, f: String, g: String, s: String
    ) {
        // The seven strings are passed untouched. The error handler only logs under the "Util:"
        // tag, so this method never retries a failed call.
        ExecutorUtil.executeTask(
            { proxy.trackCounter(k, p, c, o, f, g, s) },
            { error: Exception -> Logger.e("Util:", "UnityAdmonConfig: Could not send tracking", error) }
        )
    }

    /**
     * This call has no wrapper like trackCounter's, so an exception thrown by the proxy reaches
     * the caller.
     */
    override fun logException(e: Exception) {
        proxy.logException(e)
    }

    override fun hasConsent(): Boolean {
        return proxy.hasConsent()
    }

    override fun gameId(): Int {
        return proxy.gameId()
    }

    override fun syncId(): String {
        return proxy.syncId()
    }

    override fun trackingId(): String {
        return proxy.trackingId()
    }

    override fun userHashParams(): String {
        return proxy.userHashParams()
    }

    /**
     * Timestamps are returned in whatever unit the proxy uses; nothing converts them here.
     */
    override fun installTimestamp(): Long {
        return proxy.installTimestamp()
    }

    override fun purchaseTimestamp(): Long {
        return proxy.purchaseTimestamp()
    }

    override fun isSubscriber(): Boolean {
        return proxy.isSubscriber()
    }

    override fun totalIAPAmount(): Double {
        return proxy.totalIAPAmount()
    }

    override fun walletBalance(): Int {
        return proxy.walletBalance()
    }

    override fun applicationId(): String {
        return proxy.applicationId()
    }

    override fun countryCode(): String {
        return proxy.countryCode()
    }

    override fun testMode(): Boolean {
        return proxy.testMode()
    }

    override fun amazonBuild(): Boolean {
        return proxy.amazonBuild()
    }

    override fun dtBuild(): Boolean {
        return proxy.dtBuild()
    }

    override fun dtBuildNumber(): Int {
        return proxy.dtBuildNumber()
    }

    override fun userEmail(): String {
        return proxy.userEmail()
    }

    override fun getGameStatusToShowAppOpen(): Boolean {
        return proxy.getGameStatusToShowAppOpen()
    }

    /**
     * Unity hands no layout over, so every AudioMob UI variant the game lists uses the layout that
     * ships with this layer.
     */
    override fun getAudioMobUIConfig(uiNumber: Int): AudioMobUiConfig? {
        // audioAdUi() is split on ':' and compared as text. With "1:3", the numbers 1 and 3 pass
        // and 2 gets null; "01" would not match 1.
        if (!GameSpecificUtil.audioAdUi().split(":").contains(uiNumber.toString())) return null
        // Every listed uiNumber gets the same four resource ids, in a new AudioMobUiConfig built
        // on each call.
        return AudioMobUiConfig(R.layout.audiomob_banner, R.id.audiomob_ad_skip, R.id.audiomob_ad_timer, R.id.audiomob_ad_rectangle)
    }

    /**
     * The arrays from this method and the next two come straight from the proxy and are not copied
     * here.
     */
    override fun getAudioTriggerScreens(): Array<String> {
        return proxy.getAudioTriggerScreens()
    }

    override fun getAudioContinueScreens(): Array<String> {
        return proxy.getAudioContinueScreens()
    }

    override fun getAudioDiscontinuePopups(): Array<String> {
        return proxy.getAudioDiscontinuePopups()
    }

    /**
     * Nothing clamps the value here, so zero or negative limits pass through as given.
     */
    override fun getVideoLimit(): Int {
        return proxy.getVideoLimit()
    }

    /**
     * Every feature override from here to the end mirrors the proxy flag one to one. Changing a
     * feature for Unity therefore only means changing the proxy implementation.
     */
    override fun featureAdSurfacingBannerEnabled(): Boolean {
        return proxy.featureAdSurfacingBannerEnabled()
    }

    override fun featureAdSurfacingInterstitialEnabled(): Boolean {
        return proxy.featureAdSurfacingInterstitialEnabled()
    }

    override fun featureAdSurfacingVideoEnabled(): Boolean {
        return proxy.featureAdSurfacingVideoEnabled()
    }

    override fun featureAppOpenEnabled(): Boolean {
        return proxy.featureAppOpenEnabled()
    }

    override fun featureAudioAdsEnabled(): Boolean {
        return proxy.featureAudioAdsEnabled()
    }

    override fun featureDTBuildEnabled(): Boolean {
        return proxy.featureDTBuildEnabled()
    }

    override fun featureEarlyCohortEnabled(): Boolean {
        return proxy.featureEarlyCohortEnabled()
    }

    override fun featureForceClose(): Boolean {
        return proxy.featureForceClose()
    }

    override fun featureITCachingV3Enabled(): Boolean {
        return proxy.featureITCachingV3Enabled()
    }

    override fun featureLimitedAdTypesInit(): Boolean {
        return proxy.featureLimitedAdTypesInit()
    }

    override fun featureMultipleBannerCachingEnabled(): Boolean {
        return proxy.featureMultipleBannerCachingEnabled()
    }

    override fun featurePriceCeilingBannerEnabled(): Boolean {
        return proxy.featurePriceCeilingBannerEnabled()
    }

    override fun featureReducedRewardedVideoEnabled(): Boolean {
        return proxy.featureReducedRewardedVideoEnabled()
    }

    override fun featureRVAfterReward(): Boolean {
        return proxy.featureRVAfterReward()
    }

    override fun featureRVCachingEnabled(): Boolean {
        return proxy.featureRVCachingEnabled()
    }

    override fun featureRVCoolDownPayersEnabled(): Boolean {
        return proxy.featureRVCoolDownPayersEnabled()
    }

    override fun featureSelectiveInitEnabled(): Boolean {
        return proxy.featureSelectiveInitEnabled()
    }

    override fun featureSoundTracking(): Boolean {
        return proxy.featureSoundTracking()
    }

    override fun featureUIDIntegration(): Boolean {
        return proxy.featureUIDIntegration()
    }
}
