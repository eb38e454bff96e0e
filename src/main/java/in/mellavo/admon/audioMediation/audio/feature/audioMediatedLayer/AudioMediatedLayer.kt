/*
 * Decides whether the audio mediated layer is switched on and exposes its runtime settings to the
 * rest of the audio code. initialize() first loads a runtime string, chosen by the experiment
 * variant, into AudioMediatedLayerRuntime; only if that load succeeds does it check historical
 * impressions. Both steps report their outcome to FeatureHealth. The getters below read straight
 * from the runtime object, so they return whatever it holds even when loading failed.
 */
package `in`.mellavo.admon.audioMediation.audio.feature.audioMediatedLayer

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class AudioMediatedLayer : FeatureInterface{

    private val audioMediatedLayerRuntime: AudioMediatedLayerRuntime = AudioMediatedLayerRuntime()
    private var isFeatureEnabled = false

    // Load the runtime and update the eligibility
    override fun initialize() {
        Logger.d("Audio: Feature:", "AudioMediatedLayer: initialize")
        // When no runtime loaded, eligibility is never evaluated and the feature stays disabled.
        if (!loadRuntime()) return
        updateEligibility()
    }

    // Initialise the runtime variable for the audio mediated layer
    override fun loadRuntime(): Boolean {
        Logger.d("Audio: Feature:", "AudioMediatedLayer: loadRuntime")
        try {
            // Fetch runtime
            var runtime = AdmonMediation.getInstance().admonConfig
                .getRuntime("admon_audio_mediation_var1")
            val runtime2 = AdmonMediation.getInstance().admonConfig
                .getRuntime("admon_audio_mediation_var2")

            // Fetch experiment
            val experiment = AdmonMediation.getInstance().admonConfig
                .getExperimentVariant("admon_audio_mediation")

            // Initialise on the basis of experiment
            var runTimeLoaded = false
            // Variant 1 uses var1 and variant 2 uses var2, each only when that string is valid;
            // any other case blanks runtime, so FeatureHealth gets an empty string and false.
            // Example: variant 2 with a valid var2 loads var2 and reports var2.
            if (experiment == 1 && MediationUtil.isValidString(runtime)) {
                runTimeLoaded = audioMediatedLayerRuntime.loadRuntime(runtime)
            } else if (experiment == 2 && MediationUtil.isValidString(runtime2)) {
                runTimeLoaded = audioMediatedLayerRuntime.loadRuntime(runtime2)
                runtime = runtime2
            } else {
                runtime = ""
            }
            FeatureHealth.checkRuntime("AudioMediatedLayer", runTimeLoaded, runtime, audioMediatedLayerRuntime.toString())
            return runTimeLoaded
        } catch (e: Exception) {
            Logger.e("Audio: Feature:", "AudioMediatedLayer: Could not get runtime or experiment for audioAds mediated layer", e)
        }
        return false
    }

    // Check eligibility based on historical audio impressions
    override fun updateEligibility() {
        Logger.d("Audio: Feature:", "AudioMediatedLayer: updateEligibility")
        val reason = StringBuilder()
        val reasonValues = StringBuilder()
        var eligible = true

        val historicalDataClient =
            AdmonMediation.getInstance().featureController.historicalClient
        // Check Historical data for min imps
        val impsCount = historicalDataClient.getRecordCountForAdType(6)

        // Fewer than 4 history records block the feature unless mediationLogicSwitch is 1; e.g. 3
        // records with switch 0 give reason "imps_eligibility@" and value "3@".
        if (impsCount < 4 && audioMediatedLayerRuntime.mediationLogicSwitch != 1) {
            reason.append("imps_eligibility@")
            reasonValues.append(historicalDataClient.getRecordCountForAdType(6)).append("@")
            eligible = false
        }

        FeatureHealth.checkEligibility("AudioMediatedLayer", eligible, reason.toString(), reasonValues.toString())
        // Nothing here resets isFeatureEnabled, so an earlier enabled state survives a later
        // failed check.
        if (!eligible) return
        isFeatureEnabled = true
        Logger.d("Audio: Feature:", "AudioMediatedLayer: feature enabled")
    }

    fun getFeatureEnabled(): Boolean {
        return isFeatureEnabled
    }

    // SDK Switches
    fun getAudioMediationOdeeoSDKInitSwitch(): Boolean{
        // sdkInitSwitch must hold exactly three entries; index 0 gates Odeeo and index 1 gates
        // AudioMob, so [1,0,0] enables only Odeeo and a two-entry list enables neither.
        return audioMediatedLayerRuntime.sdkInitSwitch.size == 3
                && audioMediatedLayerRuntime.sdkInitSwitch[0] == 1
    }

    fun getAudioMediationAudioMobSDKInitSwitch(): Boolean{
        return audioMediatedLayerRuntime.sdkInitSwitch.size == 3
                && audioMediatedLayerRuntime.sdkInitSwitch[1] == 1
    }

    val audioMediationSoundCheckLimit: Int
        get() = audioMediatedLayerRuntime.soundCheckLimit

    fun getImpsCountForOdeeo(): Int {
        return audioMediatedLayerRuntime.impressionCountFromOdeeo
    }

    val odeeoCPMMultiplier: Double
        get() = audioMediatedLayerRuntime.odeeoCPMMultiplier

    val audioMediationDestroyCount: Int
        get() = audioMediatedLayerRuntime.destroyCount

    val retryOnLoadFailSwitch: Int
        get() = audioMediatedLayerRuntime.retryOnLoadFailSwitch

    val audioMobRetrySwitch: Int
        get() = audioMediatedLayerRuntime.audioMobRetrySwitch

    val minCpmAudioMob: Double
        get() = audioMediatedLayerRuntime.minCPMAudioMob

    val mediationLogicSwitch: Int
        get() = audioMediatedLayerRuntime.mediationLogicSwitch
}
