/*
 * Reads one interstitial variant from JSON. order and buildNum use the package's string and int
 * readers, and each of the eight user type keys holds a nested segment object.
 */
package `in`.mellavo.admon.mediation.config.model.adConfig

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * One interstitial variant of the config: per user type, a segment with the interstitial (it) and
 * rewarded-backfill (rvb) ad unit ids.
 */
class InterstitialConfigUnit {
    var order: String = ""
    var buildNum: Int = -1
    var bd: InterstitialSegment? = null
    var bdDt: InterstitialSegment? = null
    var d: InterstitialSegment? = null
    var dDt: InterstitialSegment? = null
    var pc: InterstitialSegment? = null
    var pcDt: InterstitialSegment? = null
    var ec: InterstitialSegment? = null
    var ecDt: InterstitialSegment? = null

    fun parseJson(config: JsonObject) {
        order = config.string("order") ?: order
        buildNum = config.int("buildNum") ?: buildNum
        bd = segment(config, "bd") ?: bd
        bdDt = segment(config, "bdDt") ?: bdDt
        d = segment(config, "d") ?: d
        dDt = segment(config, "dDt") ?: dDt
        pc = segment(config, "pc") ?: pc
        pcDt = segment(config, "pcDt") ?: pcDt
        ec = segment(config, "ec") ?: ec
        ecDt = segment(config, "ecDt") ?: ecDt
    }

    /**
     * Builds a fresh InterstitialSegment for each present key, so a segment from an earlier parse
     * is replaced, not merged. A missing key returns null and the field keeps its value. A value
     * that is not an object throws in jsonObject.
     */
    private fun segment(config: JsonObject, key: String): InterstitialSegment? =
        config[key]?.jsonObject?.let { InterstitialSegment().apply { parseJson(it) } }
}
