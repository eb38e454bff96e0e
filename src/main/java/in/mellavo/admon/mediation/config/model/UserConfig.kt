/*
 * Stores the user's variant number and user type for each of the four ad types and converts them
 * to and from a flat JSON object keyed by field name. parseJson and toJson use the same eight
 * keys, so an object written by toJson reads back into the same values.
 */
package `in`.mellavo.admon.mediation.config.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The user's chosen variant and user type per ad type ("d" is the default user type).
 */
class UserConfig {
    var bannerVariant: Int = 0
    var interstitialVariant: Int = 0
    var videoVariant: Int = 0
    var appOpenVariant: Int = 0
    var bannerUserType: String = "d"
    var interstitialUserType: String = "d"
    var videoUserType: String = "d"
    var appOpenUserType: String = "d"

    fun parseJson(data: JsonObject) {
        // Each key is optional. A missing key, a JSON null, or content that intOrNull cannot read
        // as an Int, such as "2.5", keeps the current value instead of throwing. An object or
        // array value still throws in jsonPrimitive.
        bannerVariant = data["bannerVariant"]?.jsonPrimitive?.intOrNull ?: bannerVariant
        interstitialVariant = data["interstitialVariant"]?.jsonPrimitive?.intOrNull ?: interstitialVariant
        videoVariant = data["videoVariant"]?.jsonPrimitive?.intOrNull ?: videoVariant
        appOpenVariant = data["appOpenVariant"]?.jsonPrimitive?.intOrNull ?: appOpenVariant
        bannerUserType = data["bannerUserType"]?.jsonPrimitive?.contentOrNull ?: bannerUserType
        interstitialUserType = data["interstitialUserType"]?.jsonPrimitive?.contentOrNull ?: interstitialUserType
        videoUserType = data["videoUserType"]?.jsonPrimitive?.contentOrNull ?: videoUserType
        appOpenUserType = data["appOpenUserType"]?.jsonPrimitive?.contentOrNull ?: appOpenUserType
    }

    fun toJson(): JsonObject = buildJsonObject {
        put("bannerVariant", bannerVariant)
        put("interstitialVariant", interstitialVariant)
        put("videoVariant", videoVariant)
        put("appOpenVariant", appOpenVariant)
        put("bannerUserType", bannerUserType)
        put("interstitialUserType", interstitialUserType)
        put("videoUserType", videoUserType)
        put("appOpenUserType", appOpenUserType)
    }

    override fun toString(): String = toJson().toString()
}
