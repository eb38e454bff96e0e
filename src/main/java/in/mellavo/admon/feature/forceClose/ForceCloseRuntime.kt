package `in`.mellavo.admon.feature.forceClose

import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.FeatureUtil

/**
 * Runtimes of the force close of stuck ads, one for interstitials and one for rewarded videos.
 * Each holds, separated by ":": the switch (1 on), the payer flag [payer, non-payer], the cohort
 * buckets (calendar days), the force close time of each bucket in seconds, and the networks it
 * applies to ("all", or those the downloaded config marks); the rewarded one ends with whether a
 * rewarded video shown as an interstitial is closed too (1). Lists are separated by "_".
 */
class ForceCloseRuntime {
    var itSwitch = false
    var itPayerFlag: List<Int> = listOf()
    var itCohortBucket: List<Int> = listOf()
    var itForceCloseTime: List<Int> = listOf()
    var itEnabledNetworks = ""

    var rvSwitch = false
    var rvPayerFlag: List<Int> = listOf()
    var rvCohortBucket: List<Int> = listOf()
    var rvForceCloseTime: List<Int> = listOf()
    var rvEnabledNetworks = ""
    var forceCloseRvInIt = false

    fun loadItRuntime(runtimeData: String): Boolean {
        Logger.d("Feature:", "ForceClose: loadItRuntime: runtimeData - $runtimeData")
        try {
            val values = runtimeData.split(":")
            if (values.size < 5) return false
            val payerFlag = ints(values[1])
            val cohortBucket = ints(values[2])
            val forceCloseTime = ints(values[3])
            itSwitch = values[0].trim() == "1"
            itPayerFlag = payerFlag
            itCohortBucket = cohortBucket
            itForceCloseTime = forceCloseTime
            itEnabledNetworks = values[4].trim()
            return true
        } catch (e: Exception) {
            Logger.e("Feature:", "ForceClose: Could not parse interstitial runtime", e)
            return false
        }
    }

    fun loadRvRuntime(runtimeData: String): Boolean {
        Logger.d("Feature:", "ForceClose: loadRvRuntime: runtimeData - $runtimeData")
        try {
            val values = runtimeData.split(":")
            if (values.size < 6) return false
            val payerFlag = ints(values[1])
            val cohortBucket = ints(values[2])
            val forceCloseTime = ints(values[3])
            rvSwitch = values[0].trim() == "1"
            rvPayerFlag = payerFlag
            rvCohortBucket = cohortBucket
            rvForceCloseTime = forceCloseTime
            rvEnabledNetworks = values[4].trim()
            forceCloseRvInIt = values[5].trim() == "1"
            return true
        } catch (e: Exception) {
            Logger.e("Feature:", "ForceClose: Could not parse rewarded video runtime", e)
            return false
        }
    }

    private fun ints(text: String): List<Int> = FeatureUtil.runtimeList(text, String::toInt)

    override fun toString(): String {
        return "$itSwitch:$itPayerFlag:$itCohortBucket:$itForceCloseTime:$itEnabledNetworks|" +
                "$rvSwitch:$rvPayerFlag:$rvCohortBucket:$rvForceCloseTime:$rvEnabledNetworks:$forceCloseRvInIt"
    }
}
