/*
 * Chooses and holds the price ceiling banner settings for the current user. loadRuntime splits the
 * text on "##" and parses each piece as a JSON object. It picks the first piece whose "variants"
 * list FeatureUtil.isUserVariantEligible accepts, and feeds only that object to parseJson. toJson
 * writes the settings without runtimeId; PriceCeilingBannerData stores that output and rebuilds
 * the object through parseJson.
 */
package `in`.mellavo.admon.mediation.max.feature.banner.priceCeilingBanner

import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Runtime of the price ceiling banner: the control runtime and the variant's, joined by "##",
 * each a JSON object with the banner variants it serves ("variants") and these fields; as in
 * MultipleBannerRuntime, the first one that serves the user's banner variant is used. The maps are
 * keyed by the lower bound of an impression bucket ("0" being the fallback); the multiplier maps
 * go on to CPM range starts ("1.0") and their [average, percentile] multipliers.
 */
class PriceCeilingBannerRuntime {
    /** Index of the runtime in use: 0 for control, 1 for variant, -1 if none serves the user. */
    var runtimeId = -1
    var eligibleDayNum = 0
    var impressionBuckets: List<Int> = listOf(0)
    var minBannerImpsFromEligibleDay: Map<String, Int> = mapOf()
    var lastNumBannerImpsForCPMCalculation: Map<String, Int> = mapOf()
    var bannerCPMMultipliers: Map<String, Map<String, List<Double>>> = mapOf()
    var priceFloorCPMMultipliers: Map<String, Map<String, List<Double>>> = mapOf()
    var cpmCeilRefreshPercentage = 0.0
    var minCPMCeil = 0.0
    var maxCPMFloor = Double.MAX_VALUE

    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: loadRuntime: runtimeData - $runtimeData")
        return try {
            // Invalid JSON in any piece throws before runtimeId is assigned, so the call returns
            // false with every field unchanged.
            val runtimes = runtimeData.split("##").map { Json.parseToJsonElement(it).jsonObject }
            // A runtime without "variants" is checked with an empty list. Example: with two
            // runtimes where only the second is accepted, runtimeId is 1, and nothing in the first
            // is read beyond its variants.
            runtimeId = runtimes.indexOfFirst { runtime ->
                FeatureUtil.isUserVariantEligible(2, runtime["variants"]?.jsonArray?.map { it.jsonPrimitive.int } ?: listOf())
            }
            // When no runtime is accepted, the result is still true and runtimeId is -1. The
            // fields keep their earlier values, which after an earlier successful load are that
            // load's settings, not the defaults.
            if (runtimeId >= 0) parseJson(runtimes[runtimeId])
            true
        } catch (e: Exception) {
            Logger.e("Mediation: Max: Feature:", "PriceCeilingBanner: Could not parse runtime", e)
            false
        }
    }

    /**
     * Values use int and double, which throw on a non-numeric or null value. If that happens
     * inside loadRuntime, runtimeId and the keys read before it already hold new values, and the
     * call returns false.
     */
    fun parseJson(data: JsonObject) {
        eligibleDayNum = data["eligibleDayNum"]?.jsonPrimitive?.int ?: eligibleDayNum
        impressionBuckets = data["impressionBuckets"]?.jsonArray?.map { it.jsonPrimitive.int } ?: impressionBuckets
        minBannerImpsFromEligibleDay = data["minBannerImpsFromEligibleDay"]?.jsonObject?.mapValues { it.value.jsonPrimitive.int } ?: minBannerImpsFromEligibleDay
        lastNumBannerImpsForCPMCalculation = data["lastNumBannerImpsForCPMCalculation"]?.jsonObject?.mapValues { it.value.jsonPrimitive.int } ?: lastNumBannerImpsForCPMCalculation
        bannerCPMMultipliers = data["bannerCPMMultipliers"]?.jsonObject?.let(::multipliers) ?: bannerCPMMultipliers
        priceFloorCPMMultipliers = data["priceFloorCPMMultipliers"]?.jsonObject?.let(::multipliers) ?: priceFloorCPMMultipliers
        cpmCeilRefreshPercentage = data["cpmCeilRefreshPercentage"]?.jsonPrimitive?.double ?: cpmCeilRefreshPercentage
        minCPMCeil = data["minCPMCeil"]?.jsonPrimitive?.double ?: minCPMCeil
        maxCPMFloor = data["maxCPMFloor"]?.jsonPrimitive?.double ?: maxCPMFloor
    }

    /**
     * Converts two levels of objects into nested maps. For example, {"0": {"1.0": [1.2, 0.9]}}
     * gives bucket "0", range "1.0" and list [1.2, 0.9]. Any level that is not an object, or any
     * element that is not a number, throws.
     */
    private fun multipliers(data: JsonObject): Map<String, Map<String, List<Double>>> =
        data.mapValues { bucket -> bucket.value.jsonObject.mapValues { range -> range.value.jsonArray.map { it.jsonPrimitive.double } } }

    fun toJson(): JsonObject = buildJsonObject {
        put("eligibleDayNum", eligibleDayNum)
        put("impressionBuckets", JsonArray(impressionBuckets.map { JsonPrimitive(it) }))
        put("minBannerImpsFromEligibleDay", JsonObject(minBannerImpsFromEligibleDay.mapValues { JsonPrimitive(it.value) }))
        put("lastNumBannerImpsForCPMCalculation", JsonObject(lastNumBannerImpsForCPMCalculation.mapValues { JsonPrimitive(it.value) }))
        put("bannerCPMMultipliers", multipliersJson(bannerCPMMultipliers))
        put("priceFloorCPMMultipliers", multipliersJson(priceFloorCPMMultipliers))
        put("cpmCeilRefreshPercentage", cpmCeilRefreshPercentage)
        put("minCPMCeil", minCPMCeil)
        put("maxCPMFloor", maxCPMFloor)
    }

    /**
     * Inverse of multipliers, so toJson output fed back into parseJson yields the same nested
     * maps.
     */
    private fun multipliersJson(data: Map<String, Map<String, List<Double>>>) =
        JsonObject(data.mapValues { bucket -> JsonObject(bucket.value.mapValues { range -> JsonArray(range.value.map { JsonPrimitive(it) }) }) })

    override fun toString(): String = toJson().toString()
}
