/*
 * Sends one "interstitial"/"puzzle_clear" tracking event saying whether an interstitial was ready
 * when a puzzle was cleared. It keeps no state and reads the mediation, device and application
 * data as they are at call time.
 */
package `in`.mellavo.admon.feature.interstitial.itAvailableTracking

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.AdUnit
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.MediationUtil

class ITAvailableTracking {
    fun sendTracking(adUnit: AdUnit, coolDownStatus: Boolean) {
        val puzzleType = AdmonMediation.instance.applicationData.puzzleType
        // Joins availability, the cooldown flag and the online state with "@", for example
        // "available@true@false".
        val availableStatus = (if (AdmonMediation.instance.mediation.isInterstitialAvailable()) "available" else "not_available") + "@" + coolDownStatus + "@" + DeviceUtil.isOnline()
        // Revenue is multiplied by 1000 before formatting, then joined with "@" to the ad's time
        // since request and the puzzle clear time.
        val details = MediationUtil.formatStringDouble(adUnit.revenue * 1000, "") + "@" + adUnit.adTimeSinceRequest + "@" + AdmonMediation.instance.applicationData.puzzleClearTime
        AdmonMediation.instance.mediation.trackAd("interstitial", "puzzle_clear", puzzleType, availableStatus, details, adUnit.adUnitId)
    }
}
