/*
 * Parses a colon-separated runtime string into nine fields and prints them back with toString.
 * loadRuntime parses every value into locals first and assigns them only after all have parsed. A
 * bad value therefore leaves every field at its previous value instead of half updated.
 */
package `in`.mellavo.admon.audioMediation.audio.feature.audioMediatedLayer

import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.FeatureUtil

/**
 * Runtime of the audio mediated layer. The runtime text holds, separated by ":", in this order: mediationLogicSwitch, odeeoCPMMultiplier, minCPMAudioMob, retryOnLoadFailSwitch, audioMobRetrySwitch, destroyCount, impressionCountFromOdeeo, soundCheckLimit, sdkInitSwitch.
 * Lists are separated by "_"; a switch is 1 (or true) when on. Text that does not parse keeps the
 * defaults and loadRuntime gives false.
 */
class AudioMediatedLayerRuntime {
    var mediationLogicSwitch: Int = 0
    var odeeoCPMMultiplier: Double = 1.0
    var minCPMAudioMob: Double = 0.0
    var retryOnLoadFailSwitch: Int = 0
    var audioMobRetrySwitch: Int = 0
    var destroyCount: Int = 0
    var impressionCountFromOdeeo: Int = 0
    var soundCheckLimit: Int = 0
    var sdkInitSwitch: List<Int> = listOf(1, 1, 1)

    /**
     * Example: "1:1.5:0.2:1:0:3:2:5:1_0_1" sets mediationLogicSwitch 1, odeeoCPMMultiplier 1.5,
     * minCPMAudioMob 0.2, destroyCount 3, soundCheckLimit 5 and sdkInitSwitch [1, 0, 1].
     */
    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Audio:", "AudioMediatedLayerRuntime: loadRuntime: runtimeData - $runtimeData")
        try {
            val values = runtimeData.split(":")
            // Fewer than nine parts returns false before any parsing; extra parts past the ninth
            // are ignored.
            if (values.size < 9) return false
            // trim allows spaces around a number; any other non-numeric text throws and is caught
            // below.
            val mediationLogicSwitchValue = values[0].trim().toInt()
            val odeeoCPMMultiplierValue = values[1].trim().toDouble()
            val minCPMAudioMobValue = values[2].trim().toDouble()
            val retryOnLoadFailSwitchValue = values[3].trim().toInt()
            val audioMobRetrySwitchValue = values[4].trim().toInt()
            val destroyCountValue = values[5].trim().toInt()
            val impressionCountFromOdeeoValue = values[6].trim().toInt()
            val soundCheckLimitValue = values[7].trim().toInt()
            // Parsed last, and before any assignment, so a bad list also leaves all fields
            // unchanged.
            val sdkInitSwitchValue = FeatureUtil.runtimeList(values[8], String::toInt)
            mediationLogicSwitch = mediationLogicSwitchValue
            odeeoCPMMultiplier = odeeoCPMMultiplierValue
            minCPMAudioMob = minCPMAudioMobValue
            retryOnLoadFailSwitch = retryOnLoadFailSwitchValue
            audioMobRetrySwitch = audioMobRetrySwitchValue
            destroyCount = destroyCountValue
            impressionCountFromOdeeo = impressionCountFromOdeeoValue
            soundCheckLimit = soundCheckLimitValue
            sdkInitSwitch = sdkInitSwitchValue
            return true
        } catch (e: Exception) {
            Logger.e("Audio:", "AudioMediatedLayerRuntime: Could not parse runtime", e)
            return false
        }
    }

    /**
     * The list prints in Kotlin's List form, so the defaults print as 0:1.0:0.0:0:0:0:0:0:[1, 1,
     * 1].
     */
    override fun toString(): String {
        return mediationLogicSwitch.toString() + ":" + odeeoCPMMultiplier.toString() + ":" + minCPMAudioMob.toString() + ":" + retryOnLoadFailSwitch.toString() + ":" + audioMobRetrySwitch.toString() + ":" + destroyCount.toString() + ":" + impressionCountFromOdeeo.toString() + ":" + soundCheckLimit.toString() + ":" + sdkInitSwitch.toString()
    }
}
