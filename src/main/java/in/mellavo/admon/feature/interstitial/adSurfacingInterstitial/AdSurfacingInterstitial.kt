/*
 * Loads a runtime configuration for interstitial surfacing, chosen by experiment, and once it
 * loads marks the feature enabled so its parameters go into session data. initialize calls
 * loadRuntime and then updateEligibility. If loading fails, the feature stays disabled and
 * getSessionData returns its input as it came. loadRuntime needs both variant runtime strings to
 * be valid, picks one by the assigned variant of the "admon_inter_surfacing" experiment, and
 * reports the parse result to FeatureHealth. getSessionData builds a nested object from the
 * runtime's fields and returns a new object with it added, or the original data if anything
 * throws.
 */
package `in`.mellavo.admon.feature.interstitial.adSurfacingInterstitial

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class AdSurfacingInterstitial : FeatureInterface {
    /**
     * Only updateEligibility sets this to true, and the private setter keeps other classes to
     * reading it.
     */
    var isFeatureEnabled: Boolean = false
        private set
    private val adSurfacingInterstitialRuntime = AdSurfacingInterstitialRuntime()

    override fun initialize() {
        Logger.d("Feature:", "AdSurfacing: Interstitial: initialize")
        // Returning early skips updateEligibility, so the flag stays false when no runtime could
        // be loaded.
        if (!loadRuntime()) return
        updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        //  Both variant runtimes must be present; the assigned experiment variant picks which one is parsed.
        val runtimeVar1 = AdmonMediation.instance.admonConfig.getRuntime("interstitial_surfacing_var1")
        val runtimeVar2 = AdmonMediation.instance.admonConfig.getRuntime("interstitial_surfacing_var2")
        if (MediationUtil.isValidString(runtimeVar1) && MediationUtil.isValidString(runtimeVar2)) {
            // Variant 1 selects the first runtime string and variant 2 the second.
            val runtime = when (AdmonMediation.instance.admonConfig.getExperimentVariant("admon_inter_surfacing")) {
                1 -> runtimeVar1
                2 -> runtimeVar2
                else -> ""
            }
            val isRuntimeLoaded = adSurfacingInterstitialRuntime.loadRuntime(runtime)
            // Reports success along with both the raw string and the parsed values, so a bad
            // runtime can be compared against what was actually applied.
            FeatureHealth.checkRuntime("AdSurfacing_IT", isRuntimeLoaded, runtime, adSurfacingInterstitialRuntime.toString())
            return isRuntimeLoaded
        }
        return false
    }

    override fun updateEligibility() {
        Logger.d("Feature:", "AdSurfacing: Interstitial: updateEligibility")
        // No condition is checked here, so eligibility is always reported as granted once the
        // runtime has loaded.
        FeatureHealth.checkEligibility("AdSurfacing_IT", true, "", "")
        isFeatureEnabled = true
        Logger.d("Feature:", "AdSurfacing: Interstitial: feature enabled")
    }

    fun getSessionData(data: JsonObject): JsonObject {
        if (isFeatureEnabled) {
            try {
                val sessionData = buildJsonObject {
                    put("itsp", JsonPrimitive(adSurfacingInterstitialRuntime.interstitialStartPuzzle))
                    put("", JsonPrimitive(adSurfacingInterstitialRuntime.interstitialPuzzleBucket))
                    put("", JsonPrimitive(adSurfacingInterstitialRuntime.interstitialFrequency))
                    put("itcd", JsonPrimitive(adSurfacingInterstitialRuntime.interstitialCooldown))
                }
                // JsonObject is immutable, so its entries are copied into a mutable map and
                // wrapped again, and the caller's object is not altered.
                val joMap = data.toMutableMap()
                joMap[""] = sessionData
                return JsonObject(joMap)
            } catch (e: Exception) {
                Logger.e("Feature:", "AdSurfacing: Interstitial: error in sending session data", e)
                return data
            }
        } else return data
    }
}
