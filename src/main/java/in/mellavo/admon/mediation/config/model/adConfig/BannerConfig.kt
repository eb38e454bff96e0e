/*
 * Turns a JSON array of banner settings into BannerConfigUnit objects, each element parsed by its
 * own unit, and exposes each unit's fields through getters keyed by list position. Most fields
 * come in a plain and a Dt form, and every getter applies the same bounds rule, so callers first
 * pick a unit by index and then a field.
 */
package `in`.mellavo.admon.mediation.config.model.adConfig

import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject

class BannerConfig {
    private val config: MutableList<BannerConfigUnit>

    init {
        config = ArrayList()
    }

    /**
     * Returns without change when the array fails the validity check. Otherwise each element must
     * be a JSON object, since jsonObject throws for any other element. Units are appended, so a
     * second call adds its units after those of the first.
     */
    fun parseJson(configArray: JsonArray) {
        if (!MediationUtil.isValidJSONArray(configArray)) {
            return
        }

        for (i in configArray.indices) {
            val jsonObject = configArray[i].jsonObject
            val unit = BannerConfigUnit()
            unit.parseJson(jsonObject)
            config.add(unit)
        }
    }

    /**
     * With three parsed units, index 3 or higher gives an empty order, a build number of -1 and
     * null lists from the getters below, while a negative index throws.
     */
    fun getOrder(index: Int): String {
        return if (config.size <= index) "" else config[index].order
    }

    fun getBuildNum(index: Int): Int {
        return if (config.size <= index) -1 else config[index].buildNum
    }

    fun getBaseDefaultConfig(index: Int): List<String>? {
        return if (config.size <= index) null else config[index].bd
    }

    fun getBaseDefaultDTConfig(index: Int): List<String>? {
        return if (config.size <= index) null else config[index].bdDt
    }

    fun getDefaultConfig(index: Int): List<String>? {
        return if (config.size <= index) null else config[index].d
    }

    fun getDefaultDTConfig(index: Int): List<String>? {
        return if (config.size <= index) null else config[index].dDt
    }

    fun getPriceCeilingConfig(index: Int): List<String>? {
        return if (config.size <= index) null else config[index].pc
    }

    fun getPriceCeilingDTConfig(index: Int): List<String>? {
        return if (config.size <= index) null else config[index].pcDt
    }

    fun getEarlyCohortConfig(index: Int): List<String>? {
        return if (config.size <= index) null else config[index].ec
    }

    fun getEarlyCohortDTConfig(index: Int): List<String>? {
        return if (config.size <= index) null else config[index].ecDt
    }
}
