/*
 * Turns on a reduced rewarded-video mode only for devices within a configured memory limit.
 * initialize goes on only when the experiment variant is non-zero, the runtime string is valid and
 * it decodes. It then checks total device memory and reports the result to FeatureHealth.
 * isFeatureEnabled exposes the outcome.
 */
package `in`.mellavo.admon.feature.video.reducedRewardedVideo

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class ReducedRewardedVideo: FeatureInterface{

    private var isFeatureEnabled = false
    private val reducedRewardedVideoRuntime: ReducedRewardedVideoRuntime = ReducedRewardedVideoRuntime()

    override fun initialize(){
        Logger.d("Feature:", "ReducedRewardedVideo: initialize")
        
        if(!loadRuntime())
        {
            return
        }
        
        updateEligibility()
    }
    
    override fun loadRuntime(): Boolean{
        // Variant 0 stops here, before the runtime is read, so the feature stays disabled.
        val variant: Int = AdmonMediation.getInstance().admonConfig.getExperimentVariant("admon_w2e_multi_deinit")
        if(variant == 0)
        {
            return false
        }

        // The runtime is read under the same key name as the experiment.
        val runtime = AdmonMediation.getInstance().admonConfig.getRuntime("admon_w2e_multi_deinit")
        if(!MediationUtil.isValidString(runtime))
        {
            return false
        }
        
        val isDecoded = reducedRewardedVideoRuntime.loadRuntime(runtime)

        FeatureHealth.checkRuntime("ReducedRewardedVideo", isDecoded, runtime, reducedRewardedVideoRuntime.toString())
        return isDecoded
    }
    
    override fun updateEligibility() {
        Logger.d("Feature:", "ReducedRewardedVideo: updateEligibility")

        val failCondition = StringBuilder()
        val failFieldValue = StringBuilder()

        var isEnabled = true

        val totalMemory = DeviceUtil.getTotalMemory()

        // The device passes only when minMemory is set (not -1) and total memory is at or below
        // it. For example, with minMemory 3000, a total of 2048 passes, while 4096 fails and
        // reports "memory@" with "4096@". A minMemory of -1 fails every device.
        if( (reducedRewardedVideoRuntime.minMemory != -1L) && (totalMemory <= reducedRewardedVideoRuntime.minMemory) )
        {
            // device is eligible
            isEnabled = true
        }else{
            isEnabled = false
            failCondition.append("memory@")
            failFieldValue.append(totalMemory).append("@")
        }

        FeatureHealth.checkEligibility("ReducedRewardedVideo", isEnabled, failCondition.toString(), failFieldValue.toString())

        if(!isEnabled)
        {
            return
        }

        isFeatureEnabled = true
        Logger.d("Feature:", "ReducedRewardedVideo: feature enabled")
    }

    fun isFeatureEnabled(): Boolean{
        return isFeatureEnabled
    }
}
