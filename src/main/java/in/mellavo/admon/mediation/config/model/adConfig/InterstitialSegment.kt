/*
 * Parses two optional string lists, stored under the keys "it" and "rvb", from a JSON object into
 * public mutable fields. parseJson assigns a field only when its key is present, so a missing key
 * keeps whatever value the field already had. Both arrays go through parseStrings, which turns
 * each element into its text content or throws.
 */
package `in`.mellavo.admon.mediation.config.model.adConfig

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlin.reflect.KClass

class InterstitialSegment {

    var it: MutableList<String>? = null

    var rvb: MutableList<String>? = null

    fun parseJson(config: JsonObject?) {
        // A null config counts as having no keys. If the key is present but its value is not an
        // array, including JSON null, jsonArray throws.
        if (config?.containsKey("it") == true) {
            it = config["it"]?.jsonArray?.let {
                parseStrings(it)
            }
        }
        if (config?.containsKey("rvb") == true) {
            rvb = config["rvb"]?.jsonArray?.let { parseStrings(it) }
        }
    }

    // Reads every element of the array as a string; a missing value or unsupported type throws.
    private fun parseStrings(array: JsonArray): MutableList<String> {
        // The element's type is fixed to String::class, so the when always takes the contentOrNull
        // branch. For example, ["a", 1] gives "a" and "1", while a JSON null element reaches the
        // throw below. An object or array element makes jsonPrimitive throw.
        return array.map { element: JsonElement ->
            val type: KClass<*> = String::class
            val value = when (type) {
                Double::class -> element.jsonPrimitive.doubleOrNull
                Int::class -> element.jsonPrimitive.intOrNull
                Long::class -> element.jsonPrimitive.longOrNull
                Float::class -> element.jsonPrimitive.floatOrNull
                Boolean::class -> element.jsonPrimitive.booleanOrNull
                String::class -> element.jsonPrimitive.contentOrNull
                JsonObject::class -> element as? String
                JsonArray::class -> element as? String
                else -> throw IllegalArgumentException("Unsupported type: ${String::class.simpleName}")
            } as String?
            value ?: throw IllegalArgumentException("Null value found for type: ${String::class.simpleName}")
        }.toMutableList()
    }
}
