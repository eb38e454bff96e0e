package `in`.mellavo.admon.mediation.config.model.adConfig

import kotlinx.serialization.json.JsonObject

/**
 * One app-open variant of the config: its order, the build it needs, and the default and base
 * default ad unit ids.
 */
class AppOpenConfigUnit {
    var order: String = ""
    var buildNum: Int = -1
    var d: List<String>? = null
    var bd: List<String>? = null

    fun parseJson(config: JsonObject) {
        order = config.string("order") ?: order
        buildNum = config.int("buildNum") ?: buildNum
        d = config.strings("d") ?: d
        bd = config.strings("bd") ?: bd
    }
}
