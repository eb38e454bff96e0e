/*
 * Writes the effective AdmonMediation configuration to the debug log as a framed report and warns
 * about listener callbacks that are not set. checkConfigIntegrationStatus reads admonConfig once
 * and walks through three sections: session values, mediation switches, and feature switches.
 * Boolean switches go through checkActionCallbackStatus, which labels them INTEGRATED or NOT
 * INTEGRATED, while other values are printed as they are. Some entries appear only when
 * MediationUtil.isAndroid() is true. Both public methods only log and send nothing to trackHealth,
 * so they can be called in any order.
 */
package `in`.mellavo.admon.health

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import java.util.Arrays

/**
 * Prints the configs from the getter methods of AdmonConfig
 * to help spot integration mistakes.
 */
internal object IntegrationValidator {
    /**
     * Every line is logged with an empty tag, and dashed lines frame each section, so the output
     * reads as one block in the order written here.
     */
    fun checkConfigIntegrationStatus() {
        Logger.d("", "------------------------------------------------")
        Logger.d("", "---------- Ads SDK Integration Status ----------")
        Logger.d("", "------------------------------------------------")
        // Held in a local so every section reads the same config instance.
        val admonConfig = AdmonMediation.instance.admonConfig

        //Session Config Section
        Logger.d("", "---------------- Session Config ----------------")
        Logger.d("", "------------------------------------------------")
        Logger.d("", "    Test Mode -> " + admonConfig.testMode())
        Logger.d("", "    Has Consent -> " + admonConfig.hasConsent())
        Logger.d("", "    Game Id -> " + admonConfig.gameId())
        Logger.d("", "    Sync Id -> " + admonConfig.syncId())
        Logger.d("", "    Tracking Id -> " + admonConfig.trackingId())
        Logger.d("", "    User Hash Params -> " + admonConfig.userHashParams())
        Logger.d("", "    Install TimeStamp -> " + admonConfig.installTimestamp())
        Logger.d("", "    Purchase TimeStamp -> " + admonConfig.purchaseTimestamp())

        // Amazon Build is printed only on Android, so the session section is one line shorter on
        // other platforms.
        if (MediationUtil.isAndroid()) {
            Logger.d("", "    Amazon Build -> " + admonConfig.amazonBuild())
        }

        Logger.d("", "------------------------------------------------")

        //Mediation Integration Section
        Logger.d("", "------------- Mediation Integration ------------")
        Logger.d("", "------------------------------------------------")

        // Each mediation ad type, and the banner-on-top flag, is shown as INTEGRATED when its
        // getter returns true and NOT INTEGRATED otherwise.
        checkActionCallbackStatus("Mediation Banner", admonConfig.mediationBannerEnabled())
        checkActionCallbackStatus("Mediation Interstitial", admonConfig.mediationInterstitialEnabled())
        checkActionCallbackStatus("Mediation RewardedVideo", admonConfig.mediationRewardedVideoEnabled())
        checkActionCallbackStatus("Mediation AppOpen", admonConfig.mediationAppOpenEnabled())
        checkActionCallbackStatus("Banner Placement on Top", admonConfig.mediationBannerPlacementAtTop())

        Logger.d("", "------------------------------------------------")

        //Feature Integration Section
        Logger.d("", "-------------- Feature Integration -------------")
        Logger.d("", "------------------------------------------------")

        // Each feature logs a heading line and then an indented "Feature Switch" line, so the
        // shared label is read under the heading just above it.
        Logger.d("", "Ad Surfacing Banner Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureAdSurfacingBannerEnabled())

        Logger.d("", "Ad Surfacing Interstitial Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureAdSurfacingInterstitialEnabled())

        Logger.d("", "Ad Surfacing Video Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureAdSurfacingVideoEnabled())

        Logger.d("", "App Open Ads Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureAppOpenEnabled())

        Logger.d("", "Audio Ads Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureAudioAdsEnabled())

        // These two values are logged only on Android and are printed without a status label.
        if (MediationUtil.isAndroid()) {
            Logger.d("", "    Application Id -> " + admonConfig.applicationId())
            Logger.d("", "    AudioMob UI Config -> " + admonConfig.getAudioMobUIConfig(-1))
        }

        // Arrays.toString prints the array's elements, such as "[a, b]", and not the array's
        // identity; a null array prints as "null".
        val audioTriggerScreens = Arrays.toString(admonConfig.getAudioTriggerScreens())
        Logger.d("", "    Audio Trigger Screens -> $audioTriggerScreens")

        val audioContinueScreens = Arrays.toString(admonConfig.getAudioContinueScreens())
        Logger.d("", "    Audio Continue Screens -> $audioContinueScreens")

        val audioDiscontinuePopups = Arrays.toString(admonConfig.getAudioDiscontinuePopups())
        Logger.d("", "    Audio Discontinue Popups -> $audioDiscontinuePopups")

        // The whole DT Build block, including its switch and build values, is logged only on
        // Android.
        if (MediationUtil.isAndroid()) {
            Logger.d("", "DT Build Feature")
            checkActionCallbackStatus("Feature Switch", admonConfig.featureDTBuildEnabled())
            Logger.d("", "    DT Build -> " + admonConfig.dtBuild())
            Logger.d("", "    DT Build Number -> " + admonConfig.dtBuildNumber())
        }

        Logger.d("", "Early Cohort Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureEarlyCohortEnabled())

        // Force Close is listed only on Android, so other platforms show no line for it at all.
        if (MediationUtil.isAndroid()) {
            Logger.d("", "Force Close Feature")
            checkActionCallbackStatus("Feature Switch", admonConfig.featureForceClose())
        }


        Logger.d("", "IT Caching V3 Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureITCachingV3Enabled())
        // The country code is printed under both this heading and the next, so it appears twice in
        // the report.
        Logger.d("", "    Country Code -> " + admonConfig.countryCode())

        Logger.d("", "Limited AdTypes Init Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureLimitedAdTypesInit())
        Logger.d("", "    Country Code -> " + admonConfig.countryCode())

        Logger.d("", "Multiple Banner Caching Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureMultipleBannerCachingEnabled())

        Logger.d("", "Price Ceiling Banner Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featurePriceCeilingBannerEnabled())

        Logger.d("", "Reduced Rewarded Video Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureReducedRewardedVideoEnabled())

        Logger.d("", "RV After Reward Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureRVAfterReward())

        Logger.d("", "RV Caching Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureRVCachingEnabled())

        Logger.d("", "RV Payer CoolDown Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureRVCoolDownPayersEnabled())
        // The video limit is shown as a plain value under the cooldown switch.
        Logger.d("", "    Video Limit -> " + admonConfig.getVideoLimit())

        Logger.d("", "Selective Init Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureSelectiveInitEnabled())

        Logger.d("", "Sound Tracking Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureSoundTracking())

        Logger.d("", "UID Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureUIDIntegration())
        // The user email is written as-is to the debug log.
        Logger.d("", "    User Email -> " + admonConfig.userEmail())

        Logger.d("", "------------------------------------------------")
    }

    /**
     * Maps a flag to a label; for example, ("Feature Switch", false) logs "    Feature Switch ->
     * NOT INTEGRATED". The four-space indent nests the line under the heading logged before it.
     */
    private fun checkActionCallbackStatus(entity: String, integrationStatus: Boolean) {
        if (integrationStatus) {
            Logger.d("", "    $entity -> INTEGRATED")
        } else {
            Logger.d("", "    $entity -> NOT INTEGRATED")
        }
    }


    /**
     * Checks the three listener fields one at a time, so up to three warnings can appear. It only
     * logs at warning level; it neither throws nor sets a default listener.
     */
    fun checkListenerIntegrationStatus() {
        if (AdmonMediation.instance.mediationListeners == null) {
            Logger.w("AdmonMediation:", "Mediation Callbacks not set - Use setCallbacks if required")
        }

        if (AdmonMediation.instance.featureListeners == null) {
            Logger.w("AdmonMediation:", "Feature Callbacks not set - Use setCallbacks if required")
        }

        if (AdmonMediation.instance.audioMediationListeners == null) {
            Logger.w("AdmonMediation:", "Audio Mediation Callbacks not set - Use setCallbacks if required")
        }
    }
}
