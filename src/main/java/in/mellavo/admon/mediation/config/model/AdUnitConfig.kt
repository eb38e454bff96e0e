/*
 * Holds a session's five ad unit id lists and moves them to and from a JSON object whose keys
 * match the field names. parseJson replaces only the lists whose keys are present. toJson always
 * writes all five lists, empty ones included.
 */
package `in`.mellavo.admon.mediation.config.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * The session's ad unit ids per ad type, as the config chose them.
 */
class AdUnitConfig {
    var bannerAdUnit: MutableList<String> = ArrayList()
    var interstitialAdUnit: MutableList<String> = ArrayList()
    var rvBackfillAdUnit: MutableList<String> = ArrayList()
    var videoAdUnit: MutableList<String> = ArrayList()
    var appOpenAdUnit: MutableList<String> = ArrayList()

    fun parseJson(data: JsonObject) {
        bannerAdUnit = strings(data, "bannerAdUnit") ?: bannerAdUnit
        interstitialAdUnit = strings(data, "interstitialAdUnit") ?: interstitialAdUnit
        rvBackfillAdUnit = strings(data, "rvBackfillAdUnit") ?: rvBackfillAdUnit
        videoAdUnit = strings(data, "videoAdUnit") ?: videoAdUnit
        appOpenAdUnit = strings(data, "appOpenAdUnit") ?: appOpenAdUnit
    }

    fun toJson(): JsonObject = buildJsonObject {
        put("bannerAdUnit", array(bannerAdUnit))
        put("interstitialAdUnit", array(interstitialAdUnit))
        put("rvBackfillAdUnit", array(rvBackfillAdUnit))
        put("videoAdUnit", array(videoAdUnit))
        put("appOpenAdUnit", array(appOpenAdUnit))
    }

    /**
     * A missing key gives null, so the caller keeps its current list. JSON nulls inside the array
     * are dropped, so ["a", null, "b"] becomes [a, b]. A value that is not an array, or an element
     * that is an object, throws.
     */
    private fun strings(data: JsonObject, key: String): MutableList<String>? =
        data[key]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }?.toMutableList()

    private fun array(ids: List<String>) = JsonArray(ids.map { JsonPrimitive(it) })

    override fun toString(): String = toJson().toString()
}
