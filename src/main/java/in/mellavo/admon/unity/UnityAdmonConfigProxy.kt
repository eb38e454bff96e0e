/*
 * Lists what the Unity side must implement so UnityAdmonConfig can answer AdmonConfig queries;
 * each method backs an override of the same name there. Two overrides treat it differently:
 * trackCounter runs through ExecutorUtil, and getAudioMobUIConfig has no counterpart here.
 */
package `in`.mellavo.admon.unity

interface UnityAdmonConfigProxy {
    fun getGameStatusToShowAppOpen(): Boolean
    /**
     * UnityAdmonConfig hands these arrays on to the mediation code unchanged.
     */
    fun getAudioTriggerScreens(): Array<String>
    fun getAudioContinueScreens(): Array<String>
    fun getAudioDiscontinuePopups(): Array<String>
    fun getVideoLimit(): Int

    fun mediationAppOpenEnabled(): Boolean
    fun mediationBannerEnabled(): Boolean
    fun mediationInterstitialEnabled(): Boolean
    fun mediationRewardedVideoEnabled(): Boolean
    fun featureAppOpenEnabled(): Boolean
    fun featureAudioAdsEnabled(): Boolean
    fun featureRVAfterReward(): Boolean
    fun featureRVCachingEnabled(): Boolean
    fun featureRVCoolDownPayersEnabled(): Boolean
    fun featureReducedRewardedVideoEnabled(): Boolean
    fun featureLimitedAdTypesInit(): Boolean
    fun featureEarlyCohortEnabled(): Boolean
    fun featureDTBuildEnabled(): Boolean
    fun featureITCachingV3Enabled(): Boolean
    fun featureMultipleBannerCachingEnabled(): Boolean
    fun featurePriceCeilingBannerEnabled(): Boolean
    fun featureForceClose(): Boolean
    fun featureAdSurfacingBannerEnabled(): Boolean
    fun featureAdSurfacingInterstitialEnabled(): Boolean
    fun featureAdSurfacingVideoEnabled(): Boolean
    fun featureSoundTracking(): Boolean
    fun featureUIDIntegration(): Boolean
    fun featureSelectiveInitEnabled(): Boolean
    fun mediationBannerPlacementAtTop(): Boolean
    fun dtBuild(): Boolean
    fun dtBuildNumber(): Int

    fun getExperimentVariant(key: String): Int
    fun getRuntime(key: String): String
    /**
     * UnityAdmonConfig calls this inside ExecutorUtil.executeTask. An Exception thrown here goes
     * to that call's error handler, which logs it.
     */
    fun trackCounter(
        k: String, p: String, c: String,
        o: String, f: String, g: String, s: String
    )

    /**
     * UnityAdmonConfig calls this with no guard, so if an implementation throws here, the
     * exception goes back to the code that reported the first one.
     */
    fun logException(e: Exception)

    fun hasConsent(): Boolean
    fun gameId(): Int
    fun syncId(): String
    fun trackingId(): String
    fun userHashParams(): String
    fun installTimestamp(): Long
    fun purchaseTimestamp(): Long
    fun isSubscriber(): Boolean
    fun totalIAPAmount(): Double
    fun walletBalance(): Int

    fun applicationId(): String
    fun countryCode(): String

    fun testMode(): Boolean
    fun amazonBuild(): Boolean

    fun userEmail(): String
}
