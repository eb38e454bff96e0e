/*
 * Looks up per-game ad settings such as ad unit ids, SDK keys and placement ids in constant tables
 * keyed by the configured game id, using the Android table on Android and the iOS table otherwise.
 * Every public accessor is a one-line lookup through getGameMapValue with a fixed key. An unknown
 * game or key does not throw: it yields an empty string and an error log. An empty result
 * therefore means the setting is not configured.
 */
package `in`.mellavo.admon.util

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.GameSpecificConstants

object GameSpecificUtil {

    /**
     * The game id is read on each call, so results follow the current config. An unknown game and
     * a missing key are logged as separate cases, and both go through Logger.e, which also reports
     * an exception.
     */
    private fun getGameMapValue(key: String): String {
        val map = if (MediationUtil.isAndroid())
            GameSpecificConstants.AD_GAME_CONFIG_ANDROID[AdmonMediation.instance.admonConfig.gameId()]
        else
            GameSpecificConstants.AD_GAME_CONFIG_IOS[AdmonMediation.instance.admonConfig.gameId()]
        if (!MediationUtil.isValidMap(map)) {
            Logger.e(Logger.UTIL, "GameSpecificUtil: Invalid Game ID. gid - ${AdmonMediation.instance.admonConfig.gameId()}")
            return ""
        } else if (!map!!.containsKey(key)) {
            Logger.e(Logger.UTIL, "GameSpecificUtil: Key not found for Game ID. key - $key")
            return ""
        }
        // The elvis still returns "" if the key exists but its stored value is null.
        return map[key] ?: ""
    }
    // ==========================================================================================
    //                                  Config Name
    // ==========================================================================================

    fun gameConfigString(): String = getGameMapValue("CONFIG_NAME")

    // ==========================================================================================
    //                                  AppLovin Max configs
    // ==========================================================================================
    //                                  Ad Unit Ids
    fun maxAppKey(): String = getGameMapValue("APPLOVIN_MAX_APP_KEY")

    /**
     * Each key must match an entry in GameSpecificConstants exactly; a misspelt key shows up only
     * as an empty string and an error log at runtime.
     */
    fun maxDefaultBannerAdUnit(): String = getGameMapValue("APPLOVIN_MAX_BANNER")

    fun maxDefaultInterstitialAdUnit(): String = getGameMapValue("APPLOVIN_MAX_INTERSTITIAL")

    fun maxDefaultRvBackfillAdUnit(): String = getGameMapValue("APPLOVIN_MAX_RV_BACKFILL")

    fun maxDefaultRewardedVideo1AdUnit(): String = getGameMapValue("APPLOVIN_MAX_VIDEO_1")

    fun maxDefaultRewardedVideo2AdUnit(): String = getGameMapValue("APPLOVIN_MAX_VIDEO_2")

    fun maxDefaultAppOpenAdUnit(): String = getGameMapValue("APPLOVIN_MAX_APP_OPEN")

    //                                  APS Configs
    fun maxApsAppId(): String = getGameMapValue("APS_APP_ID")

    fun maxApsBannerPhoneSlotId(): String = getGameMapValue("APS_BANNER_PHONE_SLOT_ID")

    fun maxApsBannerTabletSlotId(): String = getGameMapValue("APS_BANNER_TABLET_SLOT_ID")

    fun maxApsVideoInterstitialSlotId(): String = getGameMapValue("APS_VIDEO_INTERSTITIAL_SLOT_ID")

    fun maxApsRewardedVideoSlotId(): String = getGameMapValue("APS_REWARDED_VIDEO_SLOT_ID")


    // ==========================================================================================
    //                                  Audiomob Configs
    fun audioAdUi(): String = getGameMapValue("AUDIO_AD_UI")

    fun audioMobApiKey(): String = getGameMapValue("AUDIOMOB_API_KEY")

    // ==========================================================================================
    //                                  Odeeo Configs
    fun odeeoAppKey(): String = getGameMapValue("ODEEO_APP_KEY")

    /**
     * Prod and staging placements are kept under separate keys; this object does not choose
     * between them.
     */
    fun odeeoPlacementIdProd(): String = getGameMapValue("ODEEO_ICON_AD_PLACEMENT_ID_PROD")

    fun odeeoPlacementIdStaging(): String = getGameMapValue("ODEEO_ICON_AD_PLACEMENT_ID_STAGING")

    fun adInfraVideoCohort(): String = getGameMapValue("AD_INFRA_VIDEO_COHORT")

    fun adInfraVideoRuntimeKey(): String = getGameMapValue("AD_INFRA_VIDEO_RUNTIME_KEY")

}
