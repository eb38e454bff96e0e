/*
 * Routes a client's MAX config object to four per-type config holders, handing each the JSON array
 * stored under its field name. The holders are created once with this object and filled in place.
 * A missing key leaves that holder untouched, while a value that is not an array throws from
 * jsonArray.
 */
package `in`.mellavo.admon.mediation.config.model

import `in`.mellavo.admon.mediation.config.model.adConfig.AppOpenConfig
import `in`.mellavo.admon.mediation.config.model.adConfig.BannerConfig
import `in`.mellavo.admon.mediation.config.model.adConfig.InterstitialConfig
import `in`.mellavo.admon.mediation.config.model.adConfig.VideoConfig
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray

/**
 * One client's MAX config: the variants of each ad type, each an array under its field's name.
 */
class MaxConfig {
    val bannerConfig = BannerConfig()
    val interstitialConfig = InterstitialConfig()
    val videoConfig = VideoConfig()
    val appOpenConfig = AppOpenConfig()

    fun parseJson(config: JsonObject) {
        config["bannerConfig"]?.jsonArray?.let { bannerConfig.parseJson(it) }
        config["interstitialConfig"]?.jsonArray?.let { interstitialConfig.parseJson(it) }
        config["videoConfig"]?.jsonArray?.let { videoConfig.parseJson(it) }
        config["appOpenConfig"]?.jsonArray?.let { appOpenConfig.parseJson(it) }
    }
}
