/*
 * Forwards each device query to the utilPlatform object of the AdmonMediation singleton; volume is
 * exposed as a property and the rest as methods.
 */
package `in`.mellavo.admon.util

import `in`.mellavo.admon.AdmonMediation

object DeviceUtil {

    fun getTotalMemory(): Long {
        return AdmonMediation.getInstance().utilPlatform.getTotalMemory()
    }

    fun getAvailableMemory(): Long {
        return AdmonMediation.getInstance().utilPlatform.getAvailableMemory()
    }

    fun isOnline(): Boolean {
        return AdmonMediation.getInstance().utilPlatform.isOnline()
    }

    val deviceVolumePercentage: Int
        get() = AdmonMediation.getInstance().utilPlatform.getDeviceVolumePercentage()
}
