/*
 * Holds at most one icon-style audio AdUnit, creates it on demand and hands its placement to
 * OdeeoGamePosition. initLogoAds builds and positions the unit once. destroyAd removes and
 * releases it and clears isInitialized, so that initLogoAds can build a new one. updateLogoAds,
 * forceCloseAd and showAd assert the unit exists, so they need a prior successful initLogoAds.
 * isAdAvailable and destroyAd return false when there is no unit.
 */
package `in`.mellavo.admon.audio.odeeo

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import io.odeeo.sdk.AdListener
import io.odeeo.sdk.AdUnit

class OdeeoLogo {
    private val odeeoGamePosition = OdeeoGamePosition()
    private var adUnit: AdUnit? = null
    @get:JvmName("getIsInitialized")
    var isInitialized: Boolean = false
        private set

    fun initLogoAds(listener: AdListener?, gameId: Int, uiVariant: Int) {
        // Repeated calls return before a second unit can be created.
        if (isInitialized) {
            return
        }
        val isTestMode = AdmonMediation.getInstance().admonConfig.testMode()
        val placementId = if (isTestMode) GameSpecificUtil.odeeoPlacementIdStaging() else GameSpecificUtil.odeeoPlacementIdProd()
        // When the placement id fails validation, the method returns with isInitialized still
        // false, so a later call can try again.
        if (!MediationUtil.isValidString(placementId)) {
            return
        }
        isInitialized = true
        adUnit = AdUnit(AdmonMediationSettings.getInstance().activity!!, AdUnit.PlacementType.AudioIconAd, listener, placementId)
        odeeoGamePosition.setLogoPosition(adUnit!!, gameId, uiVariant)
    }

    fun updateLogoAds(gameId: Int, uiVariant: Int) {
        odeeoGamePosition.setLogoPosition(adUnit!!, gameId, uiVariant)
    }

    fun forceCloseAd() {
        adUnit!!.removeAd()
    }

    fun isAdAvailable(): Boolean {
        return adUnit?.isAdAvailable ?: false
    }

    fun showAd() {
        adUnit!!.showAd()
    }

    /**
     * Returns false when there is no unit to destroy, or when removal or release throws; in the
     * throwing case the unit and the flag are left as they were.
     */
    fun destroyAd(): Boolean {
        adUnit ?: return false
        return try {
            adUnit!!.removeAd()
            adUnit!!.release()
            adUnit = null
            isInitialized = false
            true
        } catch (exception: Exception) {
            Logger.e("Audio:", "Odeeo: exception while destroying ad", exception)
            false
        }
    }
}
