/*
 * Parses a "##"-separated runtime string into the settings for limiting ad type initialization,
 * and keeps the parsed values in public fields for other code to read. loadRuntime goes through
 * the entries in order, skips those that are too short or whose country whitelist excludes the
 * current country, and applies the first entry that remains. It returns true only after every
 * field of that entry parses. Any non-numeric value aborts the parse and returns false. Until a
 * call succeeds, the fields keep their declared defaults.
 */
package `in`.mellavo.admon.feature.limitedAdTypesInit

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger

/// Runtime entries are separated by "##". Each entry holds, separated by ":", in order:
/// dau day window, crash day diff (list), banner refresh rate, phase 1 strength,
/// revert window (list), phase memory window (list), run phase memory window logic,
/// tracking consideration and an optional country whitelist ("_").
/// The first entry whose whitelist is empty or contains the country code is used.
class LimitedAdTypesInitRuntime {
    /**
     * These defaults remain in effect when no entry matches.
     */
    var dauDayWindow = 7
    var crashDayDiff: List<Int> = listOf(0)
    var bannerRefreshRate = 0
    var phase1Strength = 0
    var revertWindow: List<Int> = listOf(0)
    var phaseMemoryWindow: List<Int> = listOf(0)
    var runPhaseMemoryWindowLogic = 0
    private var trackingConsideration = 0

    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Feature:", "LimitedAdTypes: loadRuntime: runtimeData - $runtimeData")
        try {
            val runtimeDataArray = runtimeData.split("##")
            for (runtimeString in runtimeDataArray) {
                val runtimeConfig = runtimeString.split(":")
                // Entries with fewer than 8 fields are skipped. Only entries with exactly 9 fields
                // go through the whitelist check, so an entry with 8 or with 10 or more fields is
                // applied whatever the country.
                if (runtimeConfig.size < 8) continue
                if (runtimeConfig.size == 9) {
                    val countryWhitelist = runtimeConfig[8].split("_")
                    val countryCode = AdmonMediation.instance.admonConfig.countryCode()
                    if (runtimeConfig[8].isNotEmpty()) {
                        if (!countryWhitelist.contains(countryCode)) continue
                    }
                }

                dauDayWindow = runtimeConfig[0].toInt()
                // Unlike the two window lists below, this list gets no leading 0, so "1_2" gives
                // [1, 2].
                crashDayDiff = runtimeConfig[1].split("_").map { it.toInt() }
                bannerRefreshRate = runtimeConfig[2].toInt()
                phase1Strength = runtimeConfig[3].toInt()
                // A 0 is placed in front, so index 0 is always 0 and configured values start at
                // index 1; "3_5" gives [0, 3, 5].
                revertWindow = listOf(0) + runtimeConfig[4].split("_").map { it.toInt() }
                phaseMemoryWindow = listOf(0) + runtimeConfig[5].split("_").map { it.toInt() }
                runPhaseMemoryWindowLogic = runtimeConfig[6].toInt()
                trackingConsideration = runtimeConfig[7].toInt()

                Logger.d("Feature:", "LimitedAdTypes: dauDayWindow $dauDayWindow")
                Logger.d("Feature:", "LimitedAdTypes: crashDayDiff $crashDayDiff")
                Logger.d("Feature:", "LimitedAdTypes: bannerRefreshRate $bannerRefreshRate")
                Logger.d("Feature:", "LimitedAdTypes: phase1Strength $phase1Strength")
                Logger.d("Feature:", "LimitedAdTypes: revertWindow $revertWindow")
                Logger.d("Feature:", "LimitedAdTypes: phaseMemoryWindow $phaseMemoryWindow")
                Logger.d("Feature:", "LimitedAdTypes: runPhaseMemoryWindowLogic $runPhaseMemoryWindowLogic")
                Logger.d("Feature:", "LimitedAdTypes: trackingConsideration $trackingConsideration")
                // Returns at the first entry that passes, so later entries are never read.
                return true
            }
            // Reached when no entry passed the size and country checks; the fields are left as
            // they were.
            return false
        } catch (e: Exception) {
            Logger.e("Feature:", "LimitedAdTypes: Could not parse runtime", e)
            return false
        }
    }

    /**
     * List fields print in Kotlin list form such as [0, 3, 5], so this output cannot be passed
     * back into loadRuntime.
     */
    override fun toString(): String {
        return "$dauDayWindow:$crashDayDiff:$bannerRefreshRate:$phase1Strength:$revertWindow:$phaseMemoryWindow:$runPhaseMemoryWindowLogic:$trackingConsideration"
    }
}
