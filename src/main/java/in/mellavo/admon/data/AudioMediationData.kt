package `in`.mellavo.admon.data

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.FileManager
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Audio ad state kept across launches the way MediationData keeps its own: read from its file when
 * made, written by saveData.
 */
class AudioMediationData {
    /** Puzzles still to clear before the next audio ad. */
    var audioAdPuzzleGap: Int = 0

    /** Audio ads seen on the current puzzle. */
    var numAudioSeenOnAPuzzle: Int = 0

    init {
        loadData()
    }

    private fun loadData() {
        try {
            val content = FileManager.readFile(getDataFileName())
            if (MediationUtil.isValidString(content)) {
                val data = Json.parseToJsonElement(content).jsonObject
                audioAdPuzzleGap = data["audioAdPuzzleGap"]?.jsonPrimitive?.intOrNull ?: audioAdPuzzleGap
                numAudioSeenOnAPuzzle = data["numAudioSeenOnAPuzzle"]?.jsonPrimitive?.intOrNull ?: numAudioSeenOnAPuzzle
            }
        } catch (e: Exception) {
            Logger.e("Data:", "AudioMediationData: Could not parse data of loadData", e)
        }
    }

    fun saveData() {
        try {
            FileManager.writeFile(getDataFileName(), buildJsonObject {
                put("audioAdPuzzleGap", audioAdPuzzleGap)
                put("numAudioSeenOnAPuzzle", numAudioSeenOnAPuzzle)
            }.toString())
        } catch (e: Exception) {
            Logger.e("Data:", "AudioMediationData: Could not save data", e)
        }
    }

    private fun getDataFileName(): String {
        return AdmonMediation.getInstance().admonConfig.gameId().toString() + "-AudioMediationData.json"
    }
}
