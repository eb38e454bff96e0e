/*
 * Reads the Flutter app's historic JSON into plain maps and lists, in the shapes
 * HistoricClientModel's migrate methods take. JSON object keys are text, so each day key is turned
 * into a Long with toLong, and each two-element array becomes a Pair. Every field stays empty
 * until readFlutterJson assigns it.
 */
package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.double
import kotlinx.serialization.json.long
import kotlinx.serialization.json.int

/**
 * The historic data the Flutter app left ("historic_client.json", read through MigrationManger).
 * Per-day maps are keyed by the day's midnight timestamp: timeToCPMnImps* give [revenue,
 * impressions] per ad type, puzzlesPerDau [puzzles, seconds], crashesPerDauData the crashes; the
 * *CPMs lists give [time, revenue] of the latest impressions; puzzleClears the latest clears.
 */
class HistoricClientMigration {
    var timeToCPMnImpsBN: Map<Long, Pair<Double, Long>> = mapOf()
    var timeToCPMnImpsIT: Map<Long, Pair<Double, Long>> = mapOf()
    var timeToCPMnImpsRV: Map<Long, Pair<Double, Long>> = mapOf()
    var timeToCPMnImpsAO: Map<Long, Pair<Double, Long>> = mapOf()
    var bannerCPMs: List<Pair<Long, Double>> = listOf()
    var interstitialCPMs: List<Pair<Long, Double>> = listOf()
    var rewardedVideoCPMs: List<Pair<Long, Double>> = listOf()
    var appOpenCPMs: List<Pair<Long, Double>> = listOf()
    var audioCPMs: List<Pair<Long, Double>> = listOf()
    var puzzlesPerDau: Map<Long, Pair<Long, Long>> = mapOf()
    var puzzleClears: List<PuzzleClearData> = listOf()
    var crashesPerDauData: Map<Long, Int> = mapOf()

    fun readFlutterJson() {
        val text = MigrationManger.readFile(AdmonMediation.getInstance().admonConfig.gameId(), "historic_client.json")
        // Empty text means there is nothing to migrate, and every field keeps its empty default.
        if (text.isEmpty()) return
        try {
            // The first failure ends the read: a non-object root, a non-numeric day key or a
            // missing puzzle-clear field. Fields assigned before it keep their new values, and the
            // rest stay as they were.
            val data = Json.parseToJsonElement(text).jsonObject
            timeToCPMnImpsBN = revenueAndImps(data, "timeToCPMnImpsBN")
            timeToCPMnImpsIT = revenueAndImps(data, "timeToCPMnImpsIT")
            timeToCPMnImpsRV = revenueAndImps(data, "timeToCPMnImpsRV")
            timeToCPMnImpsAO = revenueAndImps(data, "timeToCPMnImpsAO")
            bannerCPMs = timeAndRevenue(data, "bannerCPMs")
            interstitialCPMs = timeAndRevenue(data, "interstitialCPMs")
            rewardedVideoCPMs = timeAndRevenue(data, "rewardedVideoCPMs")
            appOpenCPMs = timeAndRevenue(data, "appOpenCPMs")
            audioCPMs = timeAndRevenue(data, "audioCPMs")
            // Each value must be an array of at least two whole numbers, e.g. "86400000": [12,
            // 340] gives 12 puzzles over 340 seconds on that day.
            puzzlesPerDau = data["puzzlesPerDau"]?.jsonObject?.entries?.associate { (day, value) ->
                day.toLong() to Pair(value.jsonArray[0].jsonPrimitive.long, value.jsonArray[1].jsonPrimitive.long)
            } ?: mapOf()
            puzzleClears = data["puzzleClears"]?.jsonArray?.map {
                val clear = it.jsonObject
                // A clear missing any of the three keys throws through !!, which abandons the rest
                // of the read. The time must be a whole number and the flag must be true or false.
                PuzzleClearData(clear["puzzleClearType"]!!.jsonPrimitive.content, clear["puzzleClearTime"]!!.jsonPrimitive.long,
                    clear["isInterstitialShown"]!!.jsonPrimitive.boolean)
            } ?: listOf()
            crashesPerDauData = data["crashesPerDauData"]?.jsonObject?.entries?.associate { (day, value) -> day.toLong() to value.jsonPrimitive.int } ?: mapOf()
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricClientMigration: could not read the Flutter data", e)
        }
    }

    /**
     * Revenue may be fractional but impressions must be whole, e.g. {"0": [1.5, 3]} gives 0 to
     * (1.5, 3). Elements after the second are ignored.
     */
    private fun revenueAndImps(data: JsonObject, key: String): Map<Long, Pair<Double, Long>> =
        data[key]?.jsonObject?.entries?.associate { (day, value) ->
            day.toLong() to Pair(value.jsonArray[0].jsonPrimitive.double, value.jsonArray[1].jsonPrimitive.long)
        } ?: mapOf()

    /**
     * Each entry is itself a [time, revenue] array, and the list keeps the file's order.
     */
    private fun timeAndRevenue(data: JsonObject, key: String): List<Pair<Long, Double>> =
        data[key]?.jsonArray?.map { Pair(it.jsonArray[0].jsonPrimitive.long, it.jsonArray[1].jsonPrimitive.double) } ?: listOf()
}
