/*
 * Holds MediationData's state as four small groups, a download time and two config objects, and
 * moves it to and from one nested JSON object. toJson writes each field under its own name inside
 * its group's key, and parseJson reads those same keys back, so the shown fields survive a save
 * and load unchanged. userConfig and adUnitConfig are nested under their own keys and converted by
 * their own parseJson and toJson. parseJson only assigns and never resets, so a field with no
 * usable value keeps whatever it held before the call.
 */
package `in`.mellavo.admon.data

import `in`.mellavo.admon.mediation.config.model.AdUnitConfig
import `in`.mellavo.admon.mediation.config.model.UserConfig
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The fields of MediationData, kept across launches as one JSON object (toJson, parseJson). A key
 * missing from the file keeps its default.
 */
class MediationDataField {
    class SurfacingAppOpenData {
        var appOpenPuzzleGap: Int = 0
        var screenAfterAppPause: String = ""
        var appOpenTrackingFlag: Int = -1
        var appOpenTrackingFraction: Double = -1.0
    }

    class MultipleBannerData {
        var multipleBannerTrackingFlag: Int = -1
        var multipleBannerTrackingFraction: Double = -1.0
    }

    class RVCoolDownPayersData {
        var dsModelFirstPayerPrediction: Double = -1.0
        var dsModelCurrentPayerPrediction: Double = -1.0
        var rvCoolDownPayersTrackingFlag: Int = -1
        var rvCoolDownPayersTrackingFraction: Double = -1.0
    }

    class RVAfterRewardData {
        var popupShownPuzzleGap: Int = 0
        var numW2eDoneFromPopupForDay: Int = 0
    }

    val surfacingAppOpenData = SurfacingAppOpenData()
    val multipleBannerData = MultipleBannerData()
    val rvCoolDownPayersData = RVCoolDownPayersData()
    val rvAfterRewardData = RVAfterRewardData()
    var runtimeDownloadTime: Long = 0
    val userConfig = UserConfig()
    val adUnitConfig = AdUnitConfig()

    /**
     * Each group is read only when its key is present. A group or value of the wrong JSON shape
     * throws out of parseJson, because jsonObject and jsonPrimitive reject it: an array where an
     * object is expected, or an object where a number is. Fields assigned before the throw keep
     * their new values.
     */
    fun parseJson(data: JsonObject) {
        data["surfacingAppOpenData"]?.jsonObject?.let {
            // A value that is not an integer, such as 3.5 or "abc", gives null, and the field
            // keeps its value; a quoted "4" still parses, since intOrNull reads the primitive's
            // content.
            surfacingAppOpenData.appOpenPuzzleGap = it.int("appOpenPuzzleGap") ?: surfacingAppOpenData.appOpenPuzzleGap
            // contentOrNull gives null only for JSON null, so a number stored here becomes its
            // text, e.g. 5 becomes "5".
            surfacingAppOpenData.screenAfterAppPause = it["screenAfterAppPause"]?.jsonPrimitive?.contentOrNull ?: surfacingAppOpenData.screenAfterAppPause
            surfacingAppOpenData.appOpenTrackingFlag = it.int("appOpenTrackingFlag") ?: surfacingAppOpenData.appOpenTrackingFlag
            surfacingAppOpenData.appOpenTrackingFraction = it.double("appOpenTrackingFraction") ?: surfacingAppOpenData.appOpenTrackingFraction
        }
        data["multipleBannerData"]?.jsonObject?.let {
            multipleBannerData.multipleBannerTrackingFlag = it.int("multipleBannerTrackingFlag") ?: multipleBannerData.multipleBannerTrackingFlag
            multipleBannerData.multipleBannerTrackingFraction = it.double("multipleBannerTrackingFraction") ?: multipleBannerData.multipleBannerTrackingFraction
        }
        data["rvCoolDownPayersData"]?.jsonObject?.let {
            rvCoolDownPayersData.dsModelFirstPayerPrediction = it.double("dsModelFirstPayerPrediction") ?: rvCoolDownPayersData.dsModelFirstPayerPrediction
            rvCoolDownPayersData.dsModelCurrentPayerPrediction = it.double("dsModelCurrentPayerPrediction") ?: rvCoolDownPayersData.dsModelCurrentPayerPrediction
            rvCoolDownPayersData.rvCoolDownPayersTrackingFlag = it.int("rvCoolDownPayersTrackingFlag") ?: rvCoolDownPayersData.rvCoolDownPayersTrackingFlag
            rvCoolDownPayersData.rvCoolDownPayersTrackingFraction = it.double("rvCoolDownPayersTrackingFraction") ?: rvCoolDownPayersData.rvCoolDownPayersTrackingFraction
        }
        data["rvAfterRewardData"]?.jsonObject?.let {
            rvAfterRewardData.popupShownPuzzleGap = it.int("popupShownPuzzleGap") ?: rvAfterRewardData.popupShownPuzzleGap
            rvAfterRewardData.numW2eDoneFromPopupForDay = it.int("numW2eDoneFromPopupForDay") ?: rvAfterRewardData.numW2eDoneFromPopupForDay
        }
        // Read with longOrNull, so a value beyond Int range is kept whole.
        runtimeDownloadTime = data["runtimeDownloadTime"]?.jsonPrimitive?.longOrNull ?: runtimeDownloadTime
        // The config objects parse only when their keys hold objects; otherwise they keep their
        // current state.
        data["userConfig"]?.jsonObject?.let { userConfig.parseJson(it) }
        data["adUnitConfig"]?.jsonObject?.let { adUnitConfig.parseJson(it) }
    }

    /**
     * Writes every field, the -1 and empty defaults included, so each saved object carries every
     * key parseJson looks for.
     */
    fun toJson(): JsonObject = buildJsonObject {
        put("surfacingAppOpenData", buildJsonObject {
            put("appOpenPuzzleGap", surfacingAppOpenData.appOpenPuzzleGap)
            put("screenAfterAppPause", surfacingAppOpenData.screenAfterAppPause)
            put("appOpenTrackingFlag", surfacingAppOpenData.appOpenTrackingFlag)
            put("appOpenTrackingFraction", surfacingAppOpenData.appOpenTrackingFraction)
        })
        put("multipleBannerData", buildJsonObject {
            put("multipleBannerTrackingFlag", multipleBannerData.multipleBannerTrackingFlag)
            put("multipleBannerTrackingFraction", multipleBannerData.multipleBannerTrackingFraction)
        })
        put("rvCoolDownPayersData", buildJsonObject {
            put("dsModelFirstPayerPrediction", rvCoolDownPayersData.dsModelFirstPayerPrediction)
            put("dsModelCurrentPayerPrediction", rvCoolDownPayersData.dsModelCurrentPayerPrediction)
            put("rvCoolDownPayersTrackingFlag", rvCoolDownPayersData.rvCoolDownPayersTrackingFlag)
            put("rvCoolDownPayersTrackingFraction", rvCoolDownPayersData.rvCoolDownPayersTrackingFraction)
        })
        put("rvAfterRewardData", buildJsonObject {
            put("popupShownPuzzleGap", rvAfterRewardData.popupShownPuzzleGap)
            put("numW2eDoneFromPopupForDay", rvAfterRewardData.numW2eDoneFromPopupForDay)
        })
        put("runtimeDownloadTime", runtimeDownloadTime)
        put("userConfig", userConfig.toJson())
        put("adUnitConfig", adUnitConfig.toJson())
    }

    /**
     * Null when the key is missing or its content is not an integer; throws when the value is an
     * object or array.
     */
    private fun JsonObject.int(key: String): Int? = this[key]?.jsonPrimitive?.intOrNull

    /**
     * Null when the key is missing or its content is not a number; throws when the value is an
     * object or array.
     */
    private fun JsonObject.double(key: String): Double? = this[key]?.jsonPrimitive?.doubleOrNull
}
