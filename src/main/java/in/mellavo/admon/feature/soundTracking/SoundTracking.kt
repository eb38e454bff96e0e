/*
 * Gates ad sound tracking on an experiment variant; sendTracking reports nothing until initialize
 * has seen a nonzero variant.
 */
package `in`.mellavo.admon.feature.soundTracking

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.Logger

class SoundTracking  {
    fun initialize() {
        Logger.d("Feature:", "SoundTracking: initialize")
        val soundTrackingExperiment: Int =
            AdmonMediation.instance.admonConfig.getExperimentVariant("admon_sound_tracking")
        // The flag is only ever set to true, so a later initialize that sees 0 leaves an earlier
        // enabled state in place.
        if (soundTrackingExperiment == 0) {
            return
        }
        isFeatureEnabled = true
        Logger.d("Feature:", "SoundTracking: feature enabled")
    }

    private var isFeatureEnabled = false

    private fun isFeatureEnabled(): Boolean {
        return isFeatureEnabled
    }



    fun sendTracking(adType: String, lifecycleStatus: String){

        if (!isFeatureEnabled()) {
            return
        }

        // The device volume percentage, as a string, is sent as the tracked value of the
        // "sound_tracking" event, and the two trailing fields are left empty.
        AdmonMediation.instance.mediation.trackAd(
            adType, "sound_tracking", lifecycleStatus,
            DeviceUtil.deviceVolumePercentage.toString(), "",
            ""
        )

    }

}
