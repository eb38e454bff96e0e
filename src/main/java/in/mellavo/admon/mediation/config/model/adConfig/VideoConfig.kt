/*
 * Holds an ordered list of VideoConfigUnit, built from a JSON array, and returns one unit's fields
 * by position. parseJson appends to the list, so calling it twice joins both arrays. Each getter
 * returns a fallback when the index is past the end: "" for order, -1 for buildNum and null for
 * the string lists.
 */
package `in`.mellavo.admon.mediation.config.model.adConfig

import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject

class VideoConfig {
    /**
     * A unit's index here equals its element's position in the parsed array, counting across every
     * parseJson call.
     */
    private val config: MutableList<VideoConfigUnit> = ArrayList()

    fun parseJson(configArray: JsonArray) {
        // If MediationUtil.isValidJSONArray rejects the array, the list is left unchanged.
        if (!MediationUtil.isValidJSONArray(configArray)) {
            return
        }
        for (i in 0 until configArray.size) {
            // An element that is not an object throws here, and units added before it stay in the
            // list.
            val jsonObject = configArray[i].jsonObject
            val vcu = VideoConfigUnit()
            vcu.parseJson(jsonObject)
            config.add(vcu)
        }
    }

    fun getOrder(index: Int): String {
        // For example, with two units, getOrder(1) returns the second unit's order and getOrder(2)
        // returns "".
        return if (config.size <= index) "" else config[index].order
    }

    fun getBuildNum(index: Int): Int {
        return if (config.size <= index) -1 else config[index].buildNum
    }

    fun getBaseDefaultConfig(index: Int): List<String>? {
        return if (config.size <= index) {
            null
        } else config[index].bd
    }

    fun getBaseDefaultDTConfig(index: Int): List<String>? {
        return if (config.size <= index) {
            null
        } else config[index].bdDt
    }

    fun getDefaultConfig(index: Int): List<String>? {
        return if (config.size <= index) {
            null
        } else config[index].d
    }

    fun getDefaultDTConfig(index: Int): List<String>? {
        return if (config.size <= index) {
            null
        } else config[index].dDt
    }

    fun getEarlyCohortConfig(index: Int): List<String>? {
        return if (config.size <= index) {
            null
        } else config[index].ec
    }

    fun getEarlyCohortDTConfig(index: Int): List<String>? {
        return if (config.size <= index) {
            null
        } else config[index].ecDt
    }
}
