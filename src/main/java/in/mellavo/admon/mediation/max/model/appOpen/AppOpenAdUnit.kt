/*
 * Represents an app-open ad unit and turns its settings and current load, view and revenue state
 * into a kotlinx JsonObject. All fields it writes come from the AdUnit base.
 */
package `in`.mellavo.admon.mediation.max.model.appOpen

import `in`.mellavo.admon.model.AdUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Adds no state of its own and forwards all five arguments to AdUnit in the same order.
 */
class AppOpenAdUnit(
    name: String,
    mediationAdType: Int,
    interpretedAdType: Int,
    adUnitId: String,
    trackAdType: String,
) : AdUnit(name, mediationAdType, interpretedAdType, adUnitId, trackAdType) {

        /**
         * Builds a new JsonObject on each call, capturing counters and timestamps as they are at
         * that moment.
         */
        fun getJSONObject(): JsonObject {
            return buildJsonObject {
                put("name", name)
                put("mediationAdType", mediationAdType)
                put("interpretedAdType", interpretedAdType)
                put("adUnitId", adUnitId)
                put("trackAdType", trackAdType)
                put("requestTimeStamp", requestTimeStamp)
                put("loadTimeStamp", loadTimeStamp)
                put("viewTimeStamp", viewTimeStamp)
                put("retryCount", retryCount)
                put("requestCount", requestCount)
                put("viewCount", viewCount)
                put("loadInProgress", loadInProgress)
                // The JSON key is isLoaded, but the value comes from the loaded property.
                put("isLoaded", loaded)
                put("revenue", revenue)
                put("cpmCeil", cpmCeil)
                put("cpmFloor", cpmFloor)
            }
        }
}
