/*
 * Banner-specific ad unit. It extends AdUnit with two scheduling flags and a post-impression CPM
 * ceiling. It also exposes a JSON snapshot of its inherited timestamps, counters, load state and
 * bid values, built with kotlinx.serialization.
 */
package `in`.mellavo.admon.mediation.max.model.banner

import `in`.mellavo.admon.model.AdUnit

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class BannerAdUnit(name: String, mediationAdType: Int, interpretedAdType: Int, adUnitId: String, trackAdType: String) : AdUnit(name, mediationAdType, interpretedAdType, adUnitId, trackAdType) {

    var loadScheduled: Boolean = false
    var showScheduled: Boolean = false

    var cpmCeilPostImpression: String = "0.0"

    /**
     * Rebuilt on every read, so each access reflects the unit's current state rather than a cached
     * copy. Most fields come from AdUnit; isLoaded maps to the inherited loaded property.
     */
    val JSONObject: JsonObject
        get() = buildJsonObject {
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
            put("isLoaded", loaded)
            put("loadScheduled", loadScheduled)
            put("showScheduled", showScheduled)
            put("revenue", revenue)
            put("cpmCeil", cpmCeil)
            put("cpmFloor", cpmFloor)
        }

}
