/*
 * Gates the ad-surfacing banner behind a runtime string and an experiment variant, then adds a
 * runtime value to session JSON. initialize calls loadRuntime and calls updateEligibility only if
 * that returns true. updateEligibility sets isFeatureEnabled, and getSessionData reads that flag,
 * so nothing is added until one initialize call has succeeded.
 */
package `in`.mellavo.admon.feature.banner.adSurfacingBanner

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class AdSurfacingBanner : FeatureInterface {

    /**
     * Nothing in this class sets it back to false, even if a later loadRuntime fails.
     */
    var isFeatureEnabled: Boolean = false
        private set

    private val adSurfacingBannerRuntime = AdSurfacingBannerRuntime()

    override fun initialize() {
        Logger.d("Feature:", "AdSurfacing: Banner: initialize")
        if (!loadRuntime()) return
        updateEligibility()
    }

    // to be overridden by individual features
    override fun loadRuntime(): Boolean {
        val runtime =
            AdmonMediation.instance.admonConfig.getRuntime("banner_surfacing_var1")
        // An invalid string stops loading before the experiment check, and the runtime object is
        // left untouched.
        if (!MediationUtil.isValidString(runtime))
            return false
        val experimentVariant =
            AdmonMediation.instance.admonConfig.getExperimentVariant("admon_banner_surfacing")
        // Variant 0 turns the feature off; any other value lets loading continue.
        if (experimentVariant == 0)
            return false
        val runtimeLoaded = adSurfacingBannerRuntime.loadRuntime(runtime)
        FeatureHealth.checkRuntime("AdSurfacing_BN", runtimeLoaded, runtime, adSurfacingBannerRuntime.toString())
        return runtimeLoaded
    }

    // to be overridden by individual features
    override fun updateEligibility() {
        Logger.d("Feature:", "AdSurfacing: Banner: updateEligibility")
        // Eligibility is always reported as passed with empty details, because no condition is
        // checked here.
        FeatureHealth.checkEligibility("AdSurfacing_BN", true, "", "")
        isFeatureEnabled = true
        Logger.d("Feature:", "AdSurfacing: Banner: feature enabled")
    }

    fun getSessionData(data: JsonObject): JsonObject {
        if (isFeatureEnabled) {
            try {
                val asb = buildJsonObject {
                    put("bsp",JsonPrimitive(adSurfacingBannerRuntime.bannerStartPuzzle))
                }
                // JsonObject is read-only, so the entries are copied into a mutable map. Any
                // existing "asb" key is replaced, and the input object stays unchanged.
                val jsonObject = data.toMutableMap()
                jsonObject["asb"] = asb
                return JsonObject(jsonObject)
            } catch (e: Exception) {
                Logger.e("Feature:", "AdSurfacing: Banner: error in sending session data", e)
                // On failure the input is returned as is, so the session data still goes out
                // without the banner entry.
                return data
            }
        }
        return data
    }

}
