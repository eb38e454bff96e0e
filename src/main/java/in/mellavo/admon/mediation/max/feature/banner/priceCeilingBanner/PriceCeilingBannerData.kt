/*
 * Keeps the price ceiling banner state that must outlast a launch, and moves it to and from one
 * JSON object. parseJson reads each key only when present, so missing keys keep their current
 * values. toJson writes every field and adds the runtime only when one is set. The runtime is
 * rebuilt through PriceCeilingBannerRuntime.parseJson, which does not read runtimeId, so a
 * restored runtime has runtimeId -1 until loadRuntime runs on it.
 */
package `in`.mellavo.admon.mediation.max.feature.banner.priceCeilingBanner

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * What the price ceiling banner keeps across launches: the runtime it was computed with, the
 * banner impressions and their CPMs per impression bucket, and the current ceiling and floor.
 */
class PriceCeilingBannerData {
    var priceCeilingBannerRuntime: PriceCeilingBannerRuntime? = null
    var isFeatureEligible = false
    var isFeatureEnabled = false
    var userNumBannerImpsForTheDay = 0
    var userBannerImpsFromEligibleDayForPCB: MutableMap<String, Int> = HashMap()
    var bannerCPMPerImpressionForPCB: MutableMap<String, MutableList<Double>> = HashMap()
    var currentCPMCeil = 0.0
    var currentCPMFloor = 0.0
    var currentCPMCeilBucket = 0.0
    var currentCPMFloorBucket = 0.0

    fun parseJson(data: JsonObject) {
        // A present runtime object replaces any earlier runtime with a new instance rather than
        // updating the old one.
        data["priceCeilingBannerRuntime"]?.jsonObject?.let { priceCeilingBannerRuntime = PriceCeilingBannerRuntime().apply { parseJson(it) } }
        isFeatureEligible = data["isFeatureEligible"]?.jsonPrimitive?.booleanOrNull ?: isFeatureEligible
        isFeatureEnabled = data["isFeatureEnabled"]?.jsonPrimitive?.booleanOrNull ?: isFeatureEnabled
        userNumBannerImpsForTheDay = data["userNumBannerImpsForTheDay"]?.jsonPrimitive?.intOrNull ?: userNumBannerImpsForTheDay
        // Map values use int, which throws on a non-numeric entry, unlike the scalar keys read
        // with the OrNull forms. A throw here leaves the fields read above already updated. A
        // present map replaces the old one entirely.
        data["userBannerImpsFromEligibleDayForPCB"]?.jsonObject?.let { map ->
            userBannerImpsFromEligibleDayForPCB = map.mapValues { it.value.jsonPrimitive.int }.toMutableMap()
        }
        // Example: {"0": [0.4, 0.6]} becomes key "0" with a mutable list holding those two CPMs.
        data["bannerCPMPerImpressionForPCB"]?.jsonObject?.let { map ->
            bannerCPMPerImpressionForPCB = map.mapValues { entry -> entry.value.jsonArray.map { it.jsonPrimitive.double }.toMutableList() }.toMutableMap()
        }
        currentCPMCeil = data["currentCPMCeil"]?.jsonPrimitive?.doubleOrNull ?: currentCPMCeil
        currentCPMFloor = data["currentCPMFloor"]?.jsonPrimitive?.doubleOrNull ?: currentCPMFloor
        currentCPMCeilBucket = data["currentCPMCeilBucket"]?.jsonPrimitive?.doubleOrNull ?: currentCPMCeilBucket
        currentCPMFloorBucket = data["currentCPMFloorBucket"]?.jsonPrimitive?.doubleOrNull ?: currentCPMFloorBucket
    }

    fun toJson(): JsonObject = buildJsonObject {
        priceCeilingBannerRuntime?.let { put("priceCeilingBannerRuntime", it.toJson()) }
        put("isFeatureEligible", isFeatureEligible)
        put("isFeatureEnabled", isFeatureEnabled)
        put("userNumBannerImpsForTheDay", userNumBannerImpsForTheDay)
        // Maps are written as JSON objects with the same string keys, matching what parseJson
        // reads.
        put("userBannerImpsFromEligibleDayForPCB", JsonObject(userBannerImpsFromEligibleDayForPCB.mapValues { JsonPrimitive(it.value) }))
        put("bannerCPMPerImpressionForPCB", JsonObject(bannerCPMPerImpressionForPCB.mapValues { entry -> JsonArray(entry.value.map { JsonPrimitive(it) }) }))
        put("currentCPMCeil", currentCPMCeil)
        put("currentCPMFloor", currentCPMFloor)
        put("currentCPMCeilBucket", currentCPMCeilBucket)
        put("currentCPMFloorBucket", currentCPMFloorBucket)
    }
}
