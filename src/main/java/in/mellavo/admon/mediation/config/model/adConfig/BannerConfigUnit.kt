package `in`.mellavo.admon.mediation.config.model.adConfig

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * One banner variant of the config: its order, the build it needs, and the ad unit ids per user
 * type (bd base default, d default, pc price ceiling, ec early cohort; Dt for DT builds).
 */
class BannerConfigUnit {
    var order: String = ""
    var buildNum: Int = -1
    var bd: List<String>? = null
    var bdDt: List<String>? = null
    var d: List<String>? = null
    var dDt: List<String>? = null
    var pc: List<String>? = null
    var pcDt: List<String>? = null
    var ec: List<String>? = null
    var ecDt: List<String>? = null

    fun parseJson(config: JsonObject) {
        order = config.string("order") ?: order
        buildNum = config.int("buildNum") ?: buildNum
        bd = config.strings("bd") ?: bd
        bdDt = config.strings("bdDt") ?: bdDt
        d = config.strings("d") ?: d
        dDt = config.strings("dDt") ?: dDt
        pc = config.strings("pc") ?: pc
        pcDt = config.strings("pcDt") ?: pcDt
        ec = config.strings("ec") ?: ec
        ecDt = config.strings("ecDt") ?: ecDt
    }
}

/** The config units' readers: null when the key is missing. */
internal fun JsonObject.string(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull

internal fun JsonObject.int(key: String): Int? = this[key]?.jsonPrimitive?.intOrNull

internal fun JsonObject.strings(key: String): List<String>? =
    this[key]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }
