/*
 * Declares the settings and hooks the host app supplies to the ad mediation layer.
 * AdmonMediation.initialize stores one instance and reads from it, so every abstract member must
 * be implemented before that call. The open members carry defaults that subclasses may override.
 * Each feature switch defaults to false, so those features stay off unless the app opts in. The
 * four mediation format switches default to true.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.audioMediation.audio.model.AudioMobUiConfig

abstract class AdmonConfig {

    abstract fun gameId(): Int
    abstract fun isSubscriber(): Boolean
    abstract fun syncId(): String
    abstract fun installTimestamp(): Long
    abstract fun walletBalance(): Int
    abstract fun totalIAPAmount(): Double
    abstract fun purchaseTimestamp(): Long
    /**
     * Read during AdmonMediation.initialize and passed to both Mediation and AudioMediation
     * initialization.
     */
    abstract fun hasConsent(): Boolean
    abstract fun trackingId(): String
    abstract fun userHashParams(): String
    /**
     * All seven values are plain strings, so any numbers the caller sends must already be
     * formatted.
     */
    abstract fun trackCounter(typ: String, name: String, param: String, level: String, screen: String, tag: String, value: String)
    abstract fun getRuntime(runtimeId: String): String
    abstract fun logException(e: Exception)

    /**
     * When this returns true, AdmonMediation.initialize sets applicationData.clientId to 2 before
     * mediation starts.
     */
    open fun amazonBuild(): Boolean { return false }
    open fun applicationId(): String { return "" }

    open fun countryCode(): String { return "" }

    open fun userEmail(): String { return "" }
    open fun testMode(): Boolean { return false }
    open fun mediationRewardedVideoEnabled(): Boolean { return true }
    open fun mediationInterstitialEnabled(): Boolean { return true }
    open fun mediationBannerEnabled(): Boolean { return true }
    open fun mediationAppOpenEnabled(): Boolean { return true }
    open fun mediationBannerPlacementAtTop(): Boolean { return false }
    /**
     * The array getters in this class default to empty arrays rather than null, so callers can
     * iterate them without a null check.
     */
    open fun getAudioContinueScreens(): Array<String> { return arrayOf() }
    /**
     * Returns null for every uiNumber unless a subclass overrides it.
     */
    open fun getAudioMobUIConfig(uiNumber: Int): AudioMobUiConfig? { return null }
    open fun getAudioDiscontinuePopups(): Array<String> { return arrayOf() }
    open fun getAudioTriggerScreens(): Array<String> { return arrayOf() }
    open fun getGameStatusToShowAppOpen(): Boolean { return true }
    /**
     * AdmonMediation.initialize enables health tracking only when this returns exactly 1 for the
     * key admon_health_tracking. Any other value leaves health tracking off.
     */
    abstract fun getExperimentVariant(experimentKey: String): Int

    open fun getVideoLimit(): Int { return 0 }

    open fun dtBuild(): Boolean { return false }
    open fun dtBuildNumber(): Int { return 0 }

    /** This lets the app controls which feature to enable. */
    open fun featureSelectiveInitEnabled():             Boolean { return false }
    open fun featureITCachingV3Enabled():               Boolean { return false }
    open fun featureLimitedAdTypesInit():               Boolean { return false }
    open fun featureEarlyCohortEnabled():               Boolean { return false }
    open fun featureSoundTracking():                    Boolean { return false }
    open fun featureDTBuildEnabled():                   Boolean { return false }
    open fun featureForceClose():                       Boolean { return false }
    open fun featureUIDIntegration():                   Boolean { return false }
    open fun featureAdSurfacingVideoEnabled():          Boolean { return false }
    open fun featureAdSurfacingInterstitialEnabled():   Boolean { return false }
    open fun featureAdSurfacingBannerEnabled():         Boolean { return false }
    open fun featureReducedRewardedVideoEnabled():      Boolean { return false }
    open fun featurePriceCeilingBannerEnabled():        Boolean { return false }
    open fun featureAppOpenEnabled():                   Boolean { return false }
    open fun featureAudioAdsEnabled():                  Boolean { return false }


    open fun featureMultipleBannerCachingEnabled():     Boolean { return false }

    open fun featureRVCachingEnabled():                 Boolean { return false }
    open fun featureRVCoolDownPayersEnabled():          Boolean { return false }
    open fun featureRVAfterReward():                    Boolean { return false }


}
