/*
 * Builds each game's ad settings from one template that varies only by platform, and exposes one
 * map per platform keyed by game id. Both maps hold a single entry, game id 33.
 */
package `in`.mellavo.admon.constants

/**
 * The ad settings of each game, keyed by game id, with the keys GameSpecificUtil reads. Values are
 * placeholders that name no real account.
 */
object GameSpecificConstants {
    /**
     * Most values carry the platform suffix; for example, gameConfig("tilematch", "ios") gives
     * "banner-ios" for APPLOVIN_MAX_BANNER. CONFIG_NAME, AUDIO_AD_UI and the two AD_INFRA keys are
     * the same on both platforms.
     */
    private fun gameConfig(configName: String, platform: String): Map<String, String> = mapOf(
        "CONFIG_NAME" to configName,
        "APPLOVIN_MAX_APP_KEY" to "max-app-key-$platform",
        "APPLOVIN_MAX_BANNER" to "banner-$platform",
        "APPLOVIN_MAX_INTERSTITIAL" to "interstitial-$platform",
        "APPLOVIN_MAX_RV_BACKFILL" to "rv-backfill-$platform",
        "APPLOVIN_MAX_VIDEO_1" to "video-1-$platform",
        "APPLOVIN_MAX_VIDEO_2" to "video-2-$platform",
        "APPLOVIN_MAX_APP_OPEN" to "app-open-$platform",
        "APS_APP_ID" to "aps-app-$platform",
        "APS_BANNER_PHONE_SLOT_ID" to "aps-banner-phone-$platform",
        "APS_BANNER_TABLET_SLOT_ID" to "aps-banner-tablet-$platform",
        "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "aps-video-interstitial-$platform",
        "APS_REWARDED_VIDEO_SLOT_ID" to "aps-rewarded-video-$platform",
        "AUDIO_AD_UI" to "1:2",
        "AUDIOMOB_API_KEY" to "audiomob-key-$platform",
        "ODEEO_APP_KEY" to "odeeo-app-$platform",
        "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "odeeo-icon-prod-$platform",
        "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "odeeo-icon-staging-$platform",
        "AD_INFRA_VIDEO_COHORT" to "video_cohort",
        "AD_INFRA_VIDEO_RUNTIME_KEY" to "video_runtime",
    )

    /**
     * A game id not in the map has no settings here, and a lookup returns null.
     */
    val AD_GAME_CONFIG_ANDROID: Map<Int, Map<String, String>> = mapOf(
        33 to gameConfig("tilematch", "android"),
    )

    val AD_GAME_CONFIG_IOS: Map<Int, Map<String, String>> = mapOf(
        33 to gameConfig("tilematch", "ios"),
    )
}
