/*
 * Declares what a mediation layer offers its host: consent and user id, a debugger, feature and
 * mediation setup, and app pause and resume. It also covers showing and hiding banners. For
 * rewarded video and interstitial it offers show, availability and name lists, both by ad type and
 * by placement.
 */
package `in`.mellavo.admon.model

interface MediationInterface {
    fun grantConsent()
    fun revokeConsent()
    fun updateUserIdentifier(userId: String?)
    fun showMediationDebugger()
    fun featureInitialize()
    fun mediationInitialize(hasConsent: Boolean)
    fun onAppPause()
    fun onAppResume()

    fun getFeatureControllerInstance(): FeatureControllerInterface

    fun showBanner(): Boolean
    fun hideBanner(): Boolean

    fun showRewardedVideoAdType(): Boolean
    fun isRewardedVideoAdTypeAvailable(): Boolean
    fun getRewardedVideoAdTypeNames(): List<String>

    fun showInterstitialAdType(): Boolean
    fun isInterstitialAdTypeAvailable(): Boolean
    fun getInterstitialAdTypeNames(): List<String>

    fun showRewardedVideoPlacement(): Boolean
    fun isRewardedVideoPlacementAvailable(): Boolean
    fun getRewardedVideoPlacementNames(): List<String>

    fun showInterstitialPlacement(): Boolean
    fun isInterstitialPlacementAvailable(): Boolean
    fun getInterstitialPlacementNames(): List<String>

    fun isPlacementPlaying(): Boolean

    /**
     * The result is nullable, so callers must handle an id that yields no AdUnit.
     */
    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit?
}
