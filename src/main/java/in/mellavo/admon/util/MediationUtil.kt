/*
 * Collects shared helpers for the mediation layer: platform, build-number and number-formatting
 * queries go to the utilPlatform of the AdmonMediation singleton, and the date helpers turn the
 * current or given time into epoch seconds or midnights using kotlinx-datetime. Validity checks
 * treat null and empty inputs alike. Paired converters move Kotlin collections to
 * kotlinx.serialization JSON trees and back: toJsonArrayPair and toJsonObject write the shapes
 * that toListPair and toMapPair read, and every decoder throws IllegalArgumentException on a wrong
 * shape, a null or an unsupported type. Functions that call AdmonMediation.getInstance() need that
 * singleton ready first, and two factories build AdmonAd objects for tracking.
 */
package `in`.mellavo.admon.util

import android.content.pm.PackageManager

import `in`.mellavo.admon.AdmonAd
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.mediation.max.MaxAdInfo

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.offsetAt
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * A singleton object containing platform-specific utility functions.
 */
object MediationUtil {

    // -- Platform Information Functions --


    fun isAndroid(): Boolean {
        // Delegates to the platform bridge held by the mediation singleton, as isIOS does.
        return AdmonMediation.getInstance().utilPlatform.isAndroid()
    }

    fun isIOS(): Boolean {
        return AdmonMediation.getInstance().utilPlatform.isIOS()
    }

    // -- Date and Time Functions --
    fun getCurrentTimestamp(): Long {
        // Adds the zone's current offset to real epoch seconds, so the result is local wall-clock
        // time counted as if it were UTC; at UTC+5:30 it is 19,800 seconds ahead of the true
        // epoch, unlike the midnight helpers below, which return true instants.
        val instant = Clock.System.now()
        val timeZone = TimeZone.currentSystemDefault()
        return instant.epochSeconds + timeZone.offsetAt(instant).totalSeconds
    }

    fun getMidnightTimestamp(): Long {
        val timeZone = TimeZone.currentSystemDefault()
        // Takes today's calendar date in the device zone, then the first instant of that date in
        // the same zone, giving true epoch seconds for local midnight.
        val today = Clock.System.now().toLocalDateTime(timeZone).date
        return today.atStartOfDayIn(timeZone).epochSeconds
    }

    /**
     * The argument must be true epoch seconds; a value from getCurrentTimestamp is already shifted
     * by the zone offset and can fall on the next or previous local date near midnight.
     */
    fun getMidnightTimestamp(timestamp: Long): Long {
        val timeZone = TimeZone.currentSystemDefault()
        return Instant.fromEpochSeconds(timestamp)
            .toLocalDateTime(timeZone).date
            .atStartOfDayIn(timeZone).epochSeconds
    }

    /**
     * Uses the UTC date and UTC start of day, so the result does not depend on the device zone.
     */
    fun getMidnightUtcTimestamp(): Long {
        val timeZone = TimeZone.UTC
        return Clock.System.now()
            .toLocalDateTime(timeZone).date
            .atStartOfDayIn(timeZone).epochSeconds
    }

    fun getDMinusNthDayMidnightTimestamp(n: Long): Long {
        // Steps back from local midnight in fixed 86,400-second days, for example n = 2 gives
        // midnight minus 172,800; across a daylight-saving change the result is off from that
        // day's real local midnight by the size of the shift.
        val secondsInDay: Long = 24 * 60 * 60
        return getMidnightTimestamp() - n * secondsInDay
    }

    // -- App Information Functions --
    @Throws(PackageManager.NameNotFoundException::class)
    fun getBuildNumber(): Int {
        // The platform bridge does the lookup; the annotation lets Java callers see the
        // package-not-found exception it may raise.
        return AdmonMediation.getInstance().utilPlatform.getBuildNumber();
    }

    // -- JSON and Data Parsing Functions --
    fun isValidString(str: String?): Boolean {
        // Besides null and empty, the literal text "null" counts as invalid, so a null that was
        // turned into text is treated as missing.
        return !(str.isNullOrEmpty() || str == "null")
    }

    fun <B> isValidList(list: List<B>?): Boolean {
        return !(list.isNullOrEmpty())
    }

    fun <A, B> isValidMap(map: Map<A, B>?): Boolean {
        return !(map.isNullOrEmpty())
    }

    fun isValidJSONObject(json: JsonObject?): Boolean {
        return !(json.isNullOrEmpty())
    }

    fun isValidJSONArray(array: JsonArray?): Boolean {
        return !(array.isNullOrEmpty())
    }

    fun isValidConfig(json: JsonObject?): Boolean {
        // Checks only that both keys exist, not their values; a null object fails at the safe
        // call, and the == true test smart-casts json to non-null for the second check.
        return json?.containsKey("version") == true &&
                json.containsKey("publicationDate")
    }

    // -- Utility Functions --
    fun formatStringDouble(value: Double, format: String): String {
        return AdmonMediation.getInstance().utilPlatform.formatStringDouble(value, format);
    }

    /**
     * Keeps at most the first 50 characters; an 80-character message comes back as its first 50,
     * while shorter or empty strings come back unchanged.
     */
    fun trimError(error: String): String {
        var trimmedError = error
        val stringLength = trimmedError.length
        val maxLength = 50
        if (stringLength > 0) {
            if (stringLength > maxLength) {
                trimmedError = trimmedError.substring(0, maxLength)
            }
        }
        return trimmedError
    }

    // -- Collection to JSON Functions --
    fun <T> List<T>.toJsonArray(): JsonArray {
        // Never throws: numbers, strings, booleans and JSON elements map directly, null becomes
        // JsonNull, and anything else, nested lists and maps included, becomes its toString text.
        return JsonArray(this.map {
            when (it) {
                is Number -> JsonPrimitive(it)
                is String -> JsonPrimitive(it)
                is Boolean -> JsonPrimitive(it)
                is JsonElement -> it
                null -> JsonNull
                else -> JsonPrimitive(it.toString())
            }
        })
    }

    /**
     * Writes each pair as a two-element array [first, second], the shape toListPair expects; parts
     * go through toJsonElement, so an unsupported type throws.
     */
    fun <A, B> List<Pair<A, B>>.toJsonArrayPair(): JsonArray {
        return JsonArray(this.map {
            JsonArray(listOf(it.first.toJsonElement(), it.second.toJsonElement()))
        })
    }

    /**
     * Each key becomes its toString text and each pair an object with "first" and "second", as
     * toMapPair reads; if two keys share the same text, associate keeps the last entry.
     */
    fun <A, B, C> Map<A, Pair<B, C>>.toJsonObject(): JsonObject {
        return JsonObject(this.entries.associate { (key, value) ->
            key.toString() to JsonObject(
                mapOf(
                    "first" to value.first.toJsonElement(),
                    "second" to value.second.toJsonElement()
                )
            )
        })
    }

    /**
     * Recurses into lists and map values, turning map keys into text; any type outside these
     * branches throws IllegalArgumentException naming its class.
     */
    private fun Any?.toJsonElement(): JsonElement = when (this) {
        is Number -> JsonPrimitive(this)
        is Boolean -> JsonPrimitive(this)
        is String -> JsonPrimitive(this)
        is JsonObject -> this
        is JsonArray -> this
        is List<*> -> JsonArray(this.map { it.toJsonElement() })
        is Map<*, *> -> JsonObject(this.entries.associate { (k, v) -> k.toString() to v.toJsonElement() })
        null -> JsonNull
        else -> throw IllegalArgumentException("Unsupported type: ${this::class.simpleName}")
    }

    // -- JSON to Collection Functions --
    @Throws(IllegalArgumentException::class)
    inline fun <reified T : Any> JsonArray.toList(): List<T> {
        // T is reified, so the branch is picked by the requested type; the OrNull accessors return
        // null for a value that does not parse, and the trailing elvis turns that into an
        // exception, so ["abc"] read as Int throws "Null value found for type: Int".
        return this.map { element ->
            when (T::class) {
                Double::class -> element.jsonPrimitive.doubleOrNull as T?
                Int::class -> element.jsonPrimitive.intOrNull as T?
                Long::class -> element.jsonPrimitive.longOrNull as T?
                Float::class -> element.jsonPrimitive.floatOrNull as T?
                Boolean::class -> element.jsonPrimitive.booleanOrNull as T?
                String::class -> element.jsonPrimitive.contentOrNull as T?
                JsonObject::class -> element as? T
                // Object and array targets use safe casts, so an element of the other kind also
                // becomes null and hits the same exception.
                JsonArray::class -> element as? T
                else -> throw IllegalArgumentException("Unsupported type: ${T::class.simpleName}")
            } ?: throw IllegalArgumentException("Null value found for type: ${T::class.simpleName}")
        }.toMutableList()
    }

    @Throws(IllegalArgumentException::class)
    fun <A, B> JsonArray.toListPair(
        firstMap: (JsonElement) -> A,
        secondMap: (JsonElement) -> B
    ): List<Pair<A, B>> {
        // Every element must be a JSON array of exactly two items; the caller's mappers convert
        // them and may throw on their own.
        return this.map { element ->
            val pairArray = element as? JsonArray
                ?: throw IllegalArgumentException("Expected JsonArray for pair element")

            require(pairArray.size == 2) { "Expected pair array to have exactly 2 elements" }

            Pair(
                firstMap(pairArray[0]),
                secondMap(pairArray[1])
            )
        }.toMutableList()
    }

    @Throws(IllegalArgumentException::class)
    fun <A, B, C> JsonObject.toMapPair(
        keyMap: (String) -> A,
        firstMap: (JsonElement) -> B,
        secondMap: (JsonElement) -> C
    ): Map<A, Pair<B, C>> {
        // Values are built before keys are mapped; a missing "first" or "second", or a mapper that
        // returns null, throws the "Missing" error, and if keyMap sends two keys to the same value
        // only the last entry remains.
        return this.mapValues { (key, value) ->
            val outerDict = value as? JsonObject
                ?: throw IllegalArgumentException("Expected JsonObject for key: $key")

            val first = outerDict["first"]?.let { firstMap(it) }
                ?: throw IllegalArgumentException("Missing 'first' field in object for key: $key")

            val second = outerDict["second"]?.let { secondMap(it) }
                ?: throw IllegalArgumentException("Missing 'second' field in object for key: $key")

            first to second
        }.mapKeys { keyMap(it.key) }.toMutableMap()
    }

    @Throws(IllegalArgumentException::class)
    inline fun <A, reified B : Any> JsonObject.toMap(keyMap: (String) -> A): Map<A, B> {
        // Parses every object value the way toList parses array elements, so a JSON null or
        // unparsable value throws, and the result is a mutable map typed as read-only.
        return this.mapValues { (_, value) ->
            when (B::class) {
                Double::class -> value.jsonPrimitive.doubleOrNull as B?
                Int::class -> value.jsonPrimitive.intOrNull as B?
                Long::class -> value.jsonPrimitive.longOrNull as B?
                Float::class -> value.jsonPrimitive.floatOrNull as B?
                Boolean::class -> value.jsonPrimitive.booleanOrNull as B?
                String::class -> value.jsonPrimitive.contentOrNull as B?
                JsonObject::class -> value as? B
                JsonArray::class -> value as? B
                else -> throw IllegalArgumentException("Unsupported type: ${B::class.simpleName}")
            } ?: throw IllegalArgumentException("Null value found for type: ${B::class.simpleName}")
        }.mapKeys { keyMap(it.key) }.toMutableMap()
    }

    @Throws(IllegalArgumentException::class)
    inline fun <A, reified B : Any> JsonObject.toMapList(keyMap: (String) -> A): Map<A, List<B>> {
        // Every value must be an array, and each of its elements is parsed like toList, so one bad
        // element fails the whole map.
        return this.mapValues { (key, value) ->
            val array = value as? JsonArray
                ?: throw IllegalArgumentException("Expected JsonArray for key: $key")

            array.map { element ->
                when (B::class) {
                    Double::class -> element.jsonPrimitive.doubleOrNull as B?
                    Int::class -> element.jsonPrimitive.intOrNull as B?
                    Long::class -> element.jsonPrimitive.longOrNull as B?
                    Float::class -> element.jsonPrimitive.floatOrNull as B?
                    Boolean::class -> element.jsonPrimitive.booleanOrNull as B?
                    String::class -> element.jsonPrimitive.contentOrNull as B?
                    JsonObject::class -> element as? B
                    JsonArray::class -> element as? B
                    else -> throw IllegalArgumentException("Unsupported type: ${B::class.simpleName}")
                } ?: throw IllegalArgumentException("Null value found for type: ${B::class.simpleName}")
            }.toMutableList()
        }.mapKeys { keyMap(it.key) }.toMutableMap()
    }

    /**
     * Reads two levels, outer objects holding inner objects whose values are arrays; with C = Int,
     * {"a":{"b":[1,2]}} gives a to b to [1, 2] after both key mappers, and inner errors name only
     * the inner key.
     */
    @Throws(IllegalArgumentException::class)
    inline fun <A, B, reified C : Any> JsonObject.toNestedMap(
        outerKeyMap: (String) -> A,
        innerKeyMap: (String) -> B
    ): Map<A, Map<B, List<C>>> {
        return this.mapValues { (key, innerValue) ->
            val innerMap = innerValue as? JsonObject
                ?: throw IllegalArgumentException("Expected JsonObject for key: $key")

            innerMap.mapValues { (innerKey, value) ->
                val array = value as? JsonArray
                    ?: throw IllegalArgumentException("Expected JsonArray for key: $innerKey")

                array.map { element ->
                    when (C::class) {
                        Double::class -> element.jsonPrimitive.doubleOrNull as C?
                        Int::class -> element.jsonPrimitive.intOrNull as C?
                        Long::class -> element.jsonPrimitive.longOrNull as C?
                        Float::class -> element.jsonPrimitive.floatOrNull as C?
                        Boolean::class -> element.jsonPrimitive.booleanOrNull as C?
                        String::class -> element.jsonPrimitive.contentOrNull as C?
                        JsonObject::class -> element as? C
                        JsonArray::class -> element as? C
                        else -> throw IllegalArgumentException("Unsupported type: ${C::class.simpleName}")
                    } ?: throw IllegalArgumentException("Null value found for type: ${C::class.simpleName}")
                }.toMutableList()
            }.mapKeys { innerKeyMap(it.key) }.toMutableMap()
        }.mapKeys { outerKeyMap(it.key) }.toMutableMap()
    }

    /**
     * Only adPlacement is set here, and it returns sourceAdType.
     */
    fun createAdmonAd(sourceAdType: String): AdmonAd {
        return (object : AdmonAd{
            override val adPlacement: String
                get() = sourceAdType
        })
    }

    /**
     * The name is chosen once: the ad's placement if isValidString accepts it, else the name of
     * the ad unit configured for that id, else an empty string.
     */
    fun createAdmonAd(ad: MaxAdInfo, adPlacement: String): AdmonAd {

        // Try to get ad unit for name, placement configured in the Sdk
        val adUnit  = AdmonMediation.getInstance().mediation.getAdUnitForAdUnitId(ad.adUnitId)

        // build ad name
        val adName =  if (isValidString(ad.placement)) ad.placement else if (adUnit != null) adUnit.name ?: "" else ""

        // The other getters read from ad each time they are accessed rather than copying values at
        // creation.
        return (object : AdmonAd {
            override val adUnitId: String
                get() = ad.adUnitId
            override val networkName: String
                get() = ad.networkName
            override val networkPlacement: String
                get() = ad.networkPlacement
            // Formatted through the platform bridge on every read, with twelve decimal places.
            override val revenue: String
                get() = formatStringDouble(ad.revenue, "%.12f")
            override val formatLabel: String
                get() = ad.formatLabel ?: ""
            override val adName: String
                get() = adName
            override val adPlacement: String
                get() = adPlacement
        })
    }

    fun getEnvString(): String {
        // Test mode selects "staging"; any other configuration gives "prod".
        return if (AdmonMediation.getInstance().admonConfig.testMode()) "staging" else "prod"
    }

    fun convertToMilliSeconds(timeStamp: Long): Long {
        // Values above ten billion are taken as already in milliseconds and returned as they are;
        // smaller ones are seconds, so 1,700,000,000 becomes 1,700,000,000,000, and exactly ten
        // billion is still multiplied.
        val maxValidMilliSeconds = 10_000_000_000L
        if (timeStamp > maxValidMilliSeconds) return timeStamp
        return timeStamp * 1_000
    }

    fun getSubtractedNthDayTimestamp(timestamp: Long, n: Int): Long {
        // The product is an Int, so n must stay within about ±24,855 days before it overflows, and
        // the subtraction widens to Long only afterwards.
        val secondsInADay = 24 * 60 * 60
        return timestamp - (n * secondsInADay)
    }

    fun getTrackAdType(adType: Int): String {
        // Codes 1 to 4 map to tracking names, and any other code, zero or negative included, gives
        // an empty string.
        return when(adType) {
            1 -> {
                "interstitial"
            }

            2 -> "banner"
            3 -> "w2e"
            4 -> "app_open"
            else -> ""
        }
    }
}
