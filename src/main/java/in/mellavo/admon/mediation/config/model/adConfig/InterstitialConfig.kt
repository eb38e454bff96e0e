/*
 * Parses a JSON array into InterstitialConfigUnit objects, one per element in array order, and
 * offers getters that first pick a unit by index and then a nested field. Most unit fields here
 * are groups holding separate it and rvb lists, so each group has one getter for each list.
 */
package `in`.mellavo.admon.mediation.config.model.adConfig

import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject

class InterstitialConfig {
    private val config: MutableList<InterstitialConfigUnit>

    init {
        config = ArrayList()
    }

    /**
     * An invalid array leaves the list as it was. A valid one appends its units, but an element
     * that is not a JSON object makes jsonObject throw partway, keeping the units added before it.
     */
    fun parseJson(configArray: JsonArray) {
        if (!MediationUtil.isValidJSONArray(configArray)) {
            return
        }

        for (i in configArray.indices) {
            val jsonObject = configArray[i].jsonObject
            val unit = InterstitialConfigUnit()
            unit.parseJson(jsonObject)
            config.add(unit)
        }
    }

    /**
     * An index equal to or above the size falls back to an empty string, and getBuildNum falls
     * back to -1; with three units, index 3 hits these fallbacks, while a negative index throws.
     */
    fun getOrder(index: Int): String {
        return if (config.size <= index) "" else config[index].order
    }

    fun getBuildNum(index: Int): Int {
        return if (config.size <= index) -1 else config[index].buildNum
    }

    /**
     * Two cases give null: an index past the end, or a unit whose bd group is null, where the safe
     * call skips reading it. The same holds for every group getter below.
     */
    fun getItBaseDefaultConfig(index: Int): List<String>? {
        return if (config.size <= index) null else config[index].bd?.it
    }

    fun getRvbBaseDefaultConfig(index: Int): List<String>? {
        return if (config.size <= index) null else config[index].bd?.rvb
    }

    fun getItBaseDefaultDTConfig(index: Int): List<String>? {
        return if (config.size <= index) null else config[index].bdDt?.it
    }

    fun getRvbBaseDefaultDTConfig(index: Int): List<String>? {
        return if (config.size <= index) null else config[index].bdDt?.rvb
    }

    fun getItDefaultConfig(index: Int): List<String>? {
        return if (config.size <= index) null else config[index].d?.it
    }

    fun getRvbDefaultConfig(index: Int): List<String>? {
        return if (config.size <= index) null else config[index].d?.rvb
    }

    fun getItDefaultDTConfig(index: Int): List<String>? {
        return if (config.size <= index) null else config[index].dDt?.it
    }

    fun getRvbDefaultDTConfig(index: Int): List<String>? {
        return if (config.size <= index) null else config[index].dDt?.rvb
    }

    fun getItPriceCeilingConfig(index: Int): List<String>? {
        return if (config.size <= index) null else config[index].pc?.it
    }

    fun getRvbPriceCeilingConfig(index: Int): List<String>? {
        return if (config.size <= index) null else config[index].pc?.rvb
    }

    fun getItPriceCeilingDTConfig(index: Int): List<String>? {
        return if (config.size <= index) null else config[index].pcDt?.it
    }

    fun getRvbPriceCeilingDTConfig(index: Int): List<String>? {
        return if (config.size <= index) null else config[index].pcDt?.rvb
    }

    fun getItEarlyCohortConfig(index: Int): List<String>? {
        return if (config.size <= index) null else config[index].ec?.it
    }

    fun getRvbEarlyCohortConfig(index: Int): List<String>? {
        return if (config.size <= index) null else config[index].ec?.rvb
    }

    fun getItEarlyCohortDTConfig(index: Int): List<String>? {
        return if (config.size <= index) null else config[index].ecDt?.it
    }

    fun getRvbEarlyCohortDTConfig(index: Int): List<String>? {
        return if (config.size <= index) null else config[index].ecDt?.rvb
    }
}
