/*
 * Holds tuning values for a cool-down rule, with built-in defaults that stay in effect until
 * loadRuntime parses a colon-separated config string over them. Fields 3 to 8 of that string are
 * underscore-separated lists. toString joins the values back with colons for health reporting, but
 * lists render with Kotlin's "[a, b]" form, so its output is not valid input to loadRuntime.
 */
package `in`.mellavo.admon.feature.video.rvCoolDownPayers

import `in`.mellavo.admon.util.Logger

class RVCoolDownPayersRuntime {
    var minDaysFromInstall: Int = 7
    var dSModelSwitch: Int = 0
    var additionalCapSwitch: Int = 1
    /**
     * The default lists each have seven entries; parsed lists take whatever length the config
     * gives and their lengths are not checked against each other.
     */
    var purchaseDiffDays: List<Int> = mutableListOf(0, 7, 14, 30, 45, 60, 120)
    var baseRVCaps: List<Int> = mutableListOf(0, 0, 2, 2, 2, 2, 2)
    var dSRVCaps: List<Int> = mutableListOf(1, 2, 3, 4, 5, 6, 7)
    var dSModelThreshold: List<Double> = mutableListOf(0.9, 0.8, 0.7, 0.6, 0.5, 0.4, 0.3)
    var additionalCapsCount: List<Int> = mutableListOf(0, 0, 2, 2, 2, 2, 2)
    var additionalCapsReward: List<Int> = mutableListOf(5, 5, 10, 10, 10, 10, 10)
    var failureSamplingRate: Double = 0.1

    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d(
            "Feature:",
            "RVCoolDownPayers" + ": " + "loadRuntime" + ": " + "runtimeData - " + runtimeData
        )
        try {
            // An empty input splits to one empty field and fails the size check below.
            val runtimeDataList = runtimeData.split(":")
            // Too few fields returns false with every value untouched; fields past index 9 are
            // ignored.
            if (runtimeDataList.size <10) {
                return false
            }

            // Fields are assigned in order, so a parse error midway leaves the earlier fields
            // holding new values and the later ones their old values.
            minDaysFromInstall = runtimeDataList.get(0).toInt()
            dSModelSwitch = runtimeDataList.get(1).toInt()
            additionalCapSwitch = runtimeDataList.get(2).toInt()
            // For example, "0_7_14" becomes [0, 7, 14]; an empty or non-numeric segment throws and
            // is handled by the catch below.
            purchaseDiffDays =
                runtimeDataList.get(3).split("_").map { it.toInt() }
            baseRVCaps =
                runtimeDataList.get(4).split("_").map { it.toInt() }
            dSRVCaps = runtimeDataList.get(5).split("_").map { it.toInt() }
            dSModelThreshold =
                runtimeDataList.get(6).split("_").map { it.toDouble() }
            additionalCapsCount =
                runtimeDataList.get(7).split("_").map { it.toInt() }
            additionalCapsReward =
                runtimeDataList.get(8).split("_").map { it.toInt() }
            failureSamplingRate = runtimeDataList.get(9).toDouble()

            Logger.d(
                "Feature:",
                "RVCoolDownPayers" + ": " + "Runtime: " + "minDaysFromInstall: " + minDaysFromInstall
            )
            Logger.d(
                "Feature:",
                "RVCoolDownPayers" + ": " + "Runtime: " + "dSModelSwitch: " + dSModelSwitch
            )
            Logger.d(
                "Feature:",
                "RVCoolDownPayers" + ": " + "Runtime: " + "additionalCapSwitch: " + additionalCapSwitch
            )
            Logger.d(
                "Feature:",
                "RVCoolDownPayers" + ": " + "Runtime: " + "purchaseDiffDays: " + purchaseDiffDays
            )
            Logger.d(
                "Feature:",
                "RVCoolDownPayers" + ": " + "Runtime: " + "baseRVCaps: " + baseRVCaps
            )
            Logger.d(
                "Feature:",
                "RVCoolDownPayers" + ": " + "Runtime: " + "dSRVCaps: " + dSRVCaps
            )
            Logger.d(
                "Feature:",
                "RVCoolDownPayers" + ": " + "Runtime: " + "dSModelThreshold: " + dSModelThreshold
            )
            Logger.d(
                "Feature:",
                "RVCoolDownPayers" + ": " + "Runtime: " + "additionalCapsCount: " + additionalCapsCount
            )
            Logger.d(
                "Feature:",
                "RVCoolDownPayers" + ": " + "Runtime: " + "additionalCapsReward: " + additionalCapsReward
            )
            Logger.d(
                "Feature:",
                "RVCoolDownPayers" + ": " + "Runtime: " + "failureSamplingRate: " + failureSamplingRate
            )

            return true
        } catch (e: Exception) {
            // Any parsing exception is logged and turned into a false result instead of reaching
            // the caller.
            Logger.e(
                "Feature:",
                "RVCoolDown" + ": Error in loading runtimes",
                e
            )
        }

        return false
    }

    override fun toString(): String {
        // With the defaults this yields "7:0:1:[0, 7, 14, 30, 45, 60, 120]:…:0.1".
        return minDaysFromInstall.toString() + ":" + dSModelSwitch + ":" + additionalCapSwitch + ":" + purchaseDiffDays + ":" + baseRVCaps + ":" + dSRVCaps + ":" + dSModelThreshold + ":" + additionalCapsCount + ":" + additionalCapsReward + ":" + failureSamplingRate
    }
}
