package `in`.mellavo.admon.audioMediation.audio.feature.audioSurfacing

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * When and how audio ads surface. Its runtime (variant 1 or 2 of the "admon_audio_surfacing"
 * experiment) holds, separated by ":": UI variant, countdown seconds, puzzle gap, ads per puzzle,
 * seconds from puzzle start, last-ads switches and times (audio, interstitial, rewarded; "_"),
 * payer flag ("_"), screen switch ("_"), sound switch, grid overlap switch, fallback variant and
 * detailed tracking switch. The runtime also goes to the game side.
 */
class AudioSurfacing : FeatureInterface {
    private var isFeatureEnabled = false
    var audioAdsUIVariant = 0
    var audioCountdownTime = 0
    var audioPuzzleGap = 0
    var maxAudioAdsLimit = 1
    var timeFromPuzzleStart = 0L
    var lastAdsSwitch: List<Int> = listOf(0, 0, 0)
    var timeLastAds: List<Long> = listOf(0, 0, 0)
    var payerFlag: List<Int> = listOf(1, 1)
    var screenSwitch: List<Int> = listOf()
    private var soundSwitch = 0
    var gridCellOverlapSwitch = 0
    var fallbackSwitch = -1
    var detailedTrackingSwitch = 0

    override fun initialize() {
        Logger.d("Audio: Feature:", "AudioSurfacing: initialize")
        if (!loadRuntime()) return
        updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        val config = AdmonMediation.getInstance().admonConfig
        val runtime = when (config.getExperimentVariant("admon_audio_surfacing")) {
            1 -> config.getRuntime("admon_audio_surfacing_var1")
            2 -> config.getRuntime("admon_audio_surfacing_var2")
            else -> ""
        }
        val loaded = MediationUtil.isValidString(runtime) && parse(runtime)
        FeatureHealth.checkRuntime("AudioSurfacing", loaded, runtime, toString())
        if (loaded) AdmonMediation.getInstance().audioMediationListeners?.updateAudioAdsGameSideRuntime(runtime)
        return loaded
    }

    private fun parse(runtime: String): Boolean {
        try {
            val values = runtime.split(":")
            if (values.size < 13) return false
            fun ints(i: Int) = FeatureUtil.runtimeList(values[i], String::toInt)
            val parsedLastAdsSwitch = ints(5)
            val parsedTimeLastAds = FeatureUtil.runtimeList(values[6], String::toLong)
            if (parsedLastAdsSwitch.size < 3 || parsedTimeLastAds.size < 3) return false
            audioAdsUIVariant = values[0].trim().toInt()
            audioCountdownTime = values[1].trim().toInt()
            audioPuzzleGap = values[2].trim().toInt()
            maxAudioAdsLimit = values[3].trim().toInt()
            timeFromPuzzleStart = values[4].trim().toLong()
            lastAdsSwitch = parsedLastAdsSwitch
            timeLastAds = parsedTimeLastAds
            payerFlag = ints(7)
            screenSwitch = ints(8)
            soundSwitch = values[9].trim().toInt()
            gridCellOverlapSwitch = values[10].trim().toInt()
            fallbackSwitch = values[11].trim().toInt()
            detailedTrackingSwitch = values[12].trim().toInt()
            return true
        } catch (e: Exception) {
            Logger.e("Audio: Feature:", "AudioSurfacing: Could not parse runtime", e)
            return false
        }
    }

    override fun updateEligibility() {
        val eligible = FeatureUtil.isUserPayerFlagEligible(payerFlag)
        FeatureHealth.checkEligibility("AudioSurfacing", eligible, if (eligible) "" else "payer_flag@", if (eligible) "" else "$payerFlag@")
        isFeatureEnabled = eligible
    }

    fun getFeatureEnabled(): Boolean = isFeatureEnabled

    /** Ads may play while the device is muted only when the sound switch is on. */
    fun isSoundSwitchEnabled(): Boolean = soundSwitch == 1

    /** Adds the UI variant and countdown under "aas" when the feature is on. */
    fun getSessionData(data: JsonObject): JsonObject {
        if (!isFeatureEnabled) return data
        val map = data.toMutableMap()
        map["aas"] = buildJsonObject {
            put("uiVariant", JsonPrimitive(audioAdsUIVariant))
            put("countdown", JsonPrimitive(audioCountdownTime))
        }
        return JsonObject(map)
    }

    override fun toString(): String {
        return "$audioAdsUIVariant:$audioCountdownTime:$audioPuzzleGap:$maxAudioAdsLimit:$timeFromPuzzleStart:$lastAdsSwitch:" +
                "$timeLastAds:$payerFlag:$screenSwitch:$soundSwitch:$gridCellOverlapSwitch:$fallbackSwitch:$detailedTrackingSwitch"
    }
}
