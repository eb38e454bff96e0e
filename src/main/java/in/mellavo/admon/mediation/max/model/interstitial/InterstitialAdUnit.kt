/*
 * Keeps per-unit interstitial state on top of AdUnit: mutable fields that other code reads and
 * sets, plus a JSON snapshot of the inherited fields. The reload retry count changes only through
 * its reset and increment methods.
 */
package `in`.mellavo.admon.mediation.max.model.interstitial

import `in`.mellavo.admon.model.AdUnit

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class InterstitialAdUnit : AdUnit {
    var apsBidsSet = false
    /**
     * Starts at -1 until other code assigns a bucket.
     */
    var requestBucket = -1
    var dynamicBidTrackingData = ""
    /**
     * The setter is private, so callers change this only through incReloadBucketRetryCount and
     * resetReloadBucketRetryCount.
     */
    var reloadBucketRetryCount: Int = 0
        private set

    /**
     * Cannot be called from outside, so external code must pass all five values to the public
     * constructor.
     */
    private constructor() {}

    constructor(
        name: String,
        mediationAdType: Int,
        interpretedAdType: Int,
        adUnitId: String,
        trackAdType: String
    ) : super(name, mediationAdType, interpretedAdType, adUnitId, trackAdType)

    fun resetReloadBucketRetryCount() {
        reloadBucketRetryCount = 0
    }

    fun incReloadBucketRetryCount() {
        reloadBucketRetryCount++
    }

    /**
     * Builds a new JsonObject on every read, so it shows current values. loaded is written under
     * the key isLoaded. apsBidsSet, requestBucket, dynamicBidTrackingData and
     * reloadBucketRetryCount are left out.
     */
    val jSONObject: JsonObject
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
        put("revenue", revenue)
        put("cpmCeil", cpmCeil)
        put("cpmFloor", cpmFloor)
    }
}
