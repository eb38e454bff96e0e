package `in`.mellavo.admon.feature.video.reducedRewardedVideo

import `in`.mellavo.admon.util.Logger

/**
 * Runtime of the reduced rewarded video feature (-1: no memory limit). The runtime text holds, separated by ":", in this order: minMemory.
 * Lists are separated by "_"; a switch is 1 (or true) when on. Text that does not parse keeps the
 * defaults and loadRuntime gives false.
 */
class ReducedRewardedVideoRuntime {
    var minMemory: Long = -1L

    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Feature:", "ReducedRewardedVideoRuntime: loadRuntime: runtimeData - $runtimeData")
        try {
            val values = runtimeData.split(":")
            if (values.size < 1) return false
            val minMemoryValue = values[0].trim().toLong()
            minMemory = minMemoryValue
            return true
        } catch (e: Exception) {
            Logger.e("Feature:", "ReducedRewardedVideoRuntime: Could not parse runtime", e)
            return false
        }
    }

    override fun toString(): String {
        return minMemory.toString()
    }
}
