package `in`.mellavo.admon.mediation.config.model.adConfig

import kotlinx.serialization.json.JsonObject

/**
 * One rewarded video variant of the config: its order, the build it needs, and the ad unit ids
 * per user type.
 */
class VideoConfigUnit {
    var order: String = ""
    var buildNum: Int = -1
    var bd: List<String>? = null
    var bdDt: List<String>? = null
    var d: List<String>? = null
    var dDt: List<String>? = null
    var ec: List<String>? = null
    var ecDt: List<String>? = null

    fun parseJson(config: JsonObject) {
        order = config.string("order") ?: order
        buildNum = config.int("buildNum") ?: buildNum
        bd = config.strings("bd") ?: bd
        bdDt = config.strings("bdDt") ?: bdDt
        d = config.strings("d") ?: d
        dDt = config.strings("dDt") ?: dDt
        ec = config.strings("ec") ?: ec
        ecDt = config.strings("ecDt") ?: ecDt
    }
}
