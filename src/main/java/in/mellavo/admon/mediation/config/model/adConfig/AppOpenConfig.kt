/*
 * Builds a list of app-open config units from a JSON array, one unit per element in array order,
 * and answers lookups into that list by position.
 */
package `in`.mellavo.admon.mediation.config.model.adConfig

import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject

class AppOpenConfig {
    private val config: MutableList<AppOpenConfigUnit>

    init {
        config = ArrayList()
    }

    fun parseJson(configArray: JsonArray) {
        if (!MediationUtil.isValidJSONArray(configArray)) {
            return
        }

        for (i in configArray.indices) {
            val jsonObject = configArray[i].jsonObject
            val unit = AppOpenConfigUnit()
            unit.parseJson(jsonObject)
            config.add(unit)
        }
    }

    /**
     * An index at or past the list size gives a fallback instead of throwing; with two units,
     * getOrder(2) returns an empty string and getBuildNum(2) returns -1, while a negative index
     * still throws.
     */
    fun getOrder(index: Int): String {
        return if (config.size <= index) "" else config[index].order
    }

    fun getBuildNum(index: Int): Int {
        return if (config.size <= index) -1 else config[index].buildNum
    }

    fun getDefaultConfig(index: Int): List<String>? {
        return if (config.size <= index) null else config[index].d
    }

    fun getBaseDefaultConfig(index: Int): List<String>? {
        return if (config.size <= index) null else config[index].bd
    }
}
