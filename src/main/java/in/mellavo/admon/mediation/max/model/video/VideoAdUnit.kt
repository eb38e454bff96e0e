/*
 * Turns a video ad unit's state into a JSON object for logging or tracking. It copies the
 * identity, timing, counter, load, revenue and CPM fields held by AdUnit, and adds this class's
 * own apsBidsSet flag.
 */
package `in`.mellavo.admon.mediation.max.model.video

import `in`.mellavo.admon.model.AdUnit

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class VideoAdUnit(name: String, mediationAdType: Int, interpretedAdType: Int, adUnitId: String, trackAdType: String) : AdUnit(name, mediationAdType, interpretedAdType, adUnitId, trackAdType)
{
    /**
     * Once true, AndroidMaxAmazon.getAmazonRewardedVideoBids skips any new Amazon bid request for
     * this unit and just calls loadAd on the rewarded ad.
     */
    var apsBidsSet: Boolean = false

    fun getJSONObject(): JsonObject
    {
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
            // The JSON key is "isLoaded", but its value comes from the inherited loaded field.
            put("isLoaded", loaded)

            put("revenue", revenue)
            put("cpmCeil", cpmCeil)
            put("cpmFloor", cpmFloor)

            put("apsBidsSet", apsBidsSet)
        }
    }
}
