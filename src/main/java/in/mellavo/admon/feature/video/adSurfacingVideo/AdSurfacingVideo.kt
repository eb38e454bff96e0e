/*
 * Adds runtime-configured ad-surfacing values to the session data. initialize decodes the runtime
 * string chosen by the experiment variant, and only a successful decode enables the feature.
 * getSessionData then copies the decoded runtime map under the "asv" key. FeatureHealth is told
 * both the decode result and the eligibility outcome.
 */
package `in`.mellavo.admon.feature.video.adSurfacingVideo

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class AdSurfacingVideo: FeatureInterface{

    private var isFeatureEnabled = false
    private val adSurfacingVideoRuntime: AdSurfacingVideoRuntime = AdSurfacingVideoRuntime()

    override fun initialize(){
        Logger.d("Feature:", "AdSurfacing: Video: initialize")
        
        if(!loadRuntime())
        {
            return
        }
        
        updateEligibility()
    }

    override fun loadRuntime(): Boolean{
        
        // Both variant strings must be valid before either is used, even though only one of them
        // is picked.
        val var1String = AdmonMediation.getInstance().admonConfig.getRuntime("w2e_surfacing_var1")
        val var2String = AdmonMediation.getInstance().admonConfig.getRuntime("w2e_surfacing_var2")
        if(!MediationUtil.isValidString(var1String) || !MediationUtil.isValidString(var2String))
        {
            return false
        }

        val variant: Int = AdmonMediation.getInstance().admonConfig.getExperimentVariant("admon_w2e_surfacing")
        var varString = ""
        // Variants 1 and 2 pick their own string. Any other variant leaves varString empty, and
        // the runtime loader's result on it decides whether the feature can go on.
        when(variant){
            1 -> varString = var1String
            2 -> varString = var2String
        }

        val isDecoded = adSurfacingVideoRuntime.loadRuntime(varString)

        FeatureHealth.checkRuntime("AdSurfacing_RV", isDecoded, varString, adSurfacingVideoRuntime.toString())
        return isDecoded
    }

    /**
     * No conditions are checked here, so any call that follows a successful load enables the
     * feature.
     */
    override fun updateEligibility() {
        Logger.d("Feature:", "AdSurfacing: Video: updateEligibility")

        // no eligibility conditions, every user is eligible
        FeatureHealth.checkEligibility("AdSurfacing_RV", true, "", "")

        isFeatureEnabled = true
        Logger.d("Feature:", "AdSurfacing: Video: feature enabled")
    }

    fun isFeatureEnabled(): Boolean{
        return isFeatureEnabled
    }

    fun getSessionData(data: JsonObject): JsonObject {
        var varData = data

        if(isFeatureEnabled()){
            try{
                // Each runtime entry becomes a primitive under the same key, so the "asv" object
                // mirrors runtimeMap entry for entry.
                val asvObject = buildJsonObject {
                    adSurfacingVideoRuntime.runtimeMap.forEach { (k, v) ->
                        run {
                            put(k, JsonPrimitive(v))
                        }
                    }
                }

                // JsonObject is read-only, so its entries are copied, "asv" is added or replaced,
                // and the map is wrapped again. If anything throws, the original data is returned
                // unchanged.
                val map = varData.toMutableMap()
                map["asv"] = asvObject

                varData = JsonObject(map)
            }catch (e: Exception){
                Logger.e("Feature:", "AdSurfacing: Interstitial: error in sending session data", e)
            }
        }
        return varData
    }
}
