/*
 * Groups the audio surfacing and audio mediated layer features behind one controller. initialize()
 * sets up surfacing first and initializes the mediated layer only when surfacing comes out
 * enabled. Both eligibility properties read each feature's current flag on every access, so they
 * reflect whatever initialization has done so far.
 */
package `in`.mellavo.admon.audioMediation.audio.feature

import `in`.mellavo.admon.audioMediation.audio.feature.audioMediatedLayer.AudioMediatedLayer
import `in`.mellavo.admon.audioMediation.audio.feature.audioSurfacing.AudioSurfacing
import kotlinx.serialization.json.JsonObject

class AudioFeatureController {

    val audioSurfacing = AudioSurfacing()
    val audioMediatedLayer = AudioMediatedLayer()

    fun initialize() {
        audioSurfacing.initialize()
        if (audioSurfacing.getFeatureEnabled()) {
            audioMediatedLayer.initialize()
        }
    }

    // Get session data for audio surfacing
    fun getSessionData(data: JsonObject) : JsonObject {
        return audioSurfacing.getSessionData(data)
    }

    // For audio surfacing integration
    val audioSurfacingEligibility: Boolean
        get() = audioSurfacing.getFeatureEnabled()

    val audioMediatedLayerEligibility: Boolean
        get() = audioMediatedLayer.getFeatureEnabled()
}
