/*
 * Bridges a Unity game and the AdmonMediation SDK in both directions. Calls from the game go
 * straight to the SDK singleton. SDK events come back through this object, which implements all
 * three listener interfaces. Each event is re-posted onto a small background thread pool, and from
 * there it reaches whichever Unity listeners `setCallbacks` stored. Those three nullable listener
 * fields are the only shared state: they are written by the caller of `setCallbacks` and read
 * later on pool threads. Any event that arrives before a listener is set is silently skipped.
 */
package `in`.mellavo.admon.unity

import `in`.mellavo.admon.AdmonAd
import `in`.mellavo.admon.AdmonConfig
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.callbacks.AudioMediationListeners
import `in`.mellavo.admon.callbacks.FeatureListeners
import `in`.mellavo.admon.callbacks.MediationListeners
import `in`.mellavo.admon.unity.callbacks.UnityAudioMediationListeners
import `in`.mellavo.admon.unity.callbacks.UnityFeatureListeners
import `in`.mellavo.admon.unity.callbacks.UnityMediationListeners
import `in`.mellavo.admon.util.Logger
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory

class UnityAdmonMediation : MediationListeners, FeatureListeners, AudioMediationListeners {
    companion object {
        /**
         * Lazily created singleton. `initialize` registers this instance, not the receiver, as the
         * SDK's callbacks, so a separately constructed object would never receive events.
         */
        val instance: UnityAdmonMediation by lazy { UnityAdmonMediation() }
    }

    private var unityAudioMediationListeners: UnityAudioMediationListeners? = null
    private var unityFeatureListeners: UnityFeatureListeners? = null
    private var unityMediationListeners: UnityMediationListeners? = null
    /**
     * Three core threads can run posted events in parallel, so two events raised back to back may
     * reach Unity in either order.
     */
    private val threadPoolExecutor = ScheduledThreadPoolExecutor(3, SdkThreadFactory())


    /**
     * Unlike the clicked and hidden callbacks, app-open display events only run the interface's
     * default behaviour and are not passed to the Unity listeners.
     */
    override fun onAppOpenAdDisplayFailed(ad: AdmonAd, error: String) {
        super.onAppOpenAdDisplayFailed(ad, error)
    }

    override fun onAppOpenAdDisplayed(ad: AdmonAd) {
        super.onAppOpenAdDisplayed(ad)
    }

    fun initialize(admonConfig: AdmonConfig) {
        // The callbacks are registered before `initialize` so that any event the SDK raises while
        // initializing already has a receiver.
        AdmonMediation.getInstance().setCallbacks(instance, instance, instance)
        AdmonMediation.getInstance().initialize(admonConfig)
    }

    /**
     * Each posted task reads these fields when it runs, not when it is queued. Replacing the
     * listeners therefore also redirects events that are still waiting in the pool.
     */
    fun setCallbacks(mediationListener: UnityMediationListeners, featureListener: UnityFeatureListeners, audioMediationListener: UnityAudioMediationListeners) {
        unityMediationListeners = mediationListener
        unityFeatureListeners = featureListener
        unityAudioMediationListeners = audioMediationListener
    }

    fun grantConsent() {
        AdmonMediation.getInstance().mediation.grantConsent()
    }

    fun revokeConsent() {
        AdmonMediation.getInstance().mediation.revokeConsent()
    }

    fun onAppPause() {
        AdmonMediation.getInstance().onAppPause()
    }

    fun onAppResume(onActualResume: Boolean) {
        AdmonMediation.getInstance().onAppResume(onActualResume)
    }

    fun onAction(data: String) {
        AdmonMediation.getInstance().onAction(data)
    }

    fun setPuzzleNum(puzzleNum: Int){
        AdmonMediation.getInstance().setPuzzleNum(puzzleNum)
    }

    fun setPuzzleClearThresholdStatus(value: Boolean){
        AdmonMediation.getInstance().setPuzzleClearThresholdStatus(value)
    }

    fun setScreenAfterAppPause(screen: String){
        AdmonMediation.getInstance().setScreenAfterAppPause(screen)
    }

    /*_____________Banner Ad Api_____________*/

    fun showBanner(): Boolean {
        // The Boolean comes straight from the SDK's mediation object and is returned unchanged.
        return AdmonMediation.getInstance().mediation.showBanner()

    }

    fun hideBanner(): Boolean {
        return AdmonMediation.getInstance().mediation.hideBanner()
    }

    /*_____________Interstitial Ad Api_____________*/

    fun isInterstitialAvailable(): Boolean {
        return AdmonMediation.getInstance().mediation.isInterstitialAvailable()
    }

    fun showInterstitial(): Boolean {
        return AdmonMediation.getInstance().mediation.showInterstitial()
    }

    /*_____________RewardedVideo Ad Api_____________*/

    fun isRewardedVideoAvailable(): Boolean {
        return AdmonMediation.getInstance().mediation.isRewardedVideoAvailable()
    }

    fun showRewardedVideo(): Boolean {
        return AdmonMediation.getInstance().mediation.showRewardedVideo()
    }

    /*_____________Debugger Api_____________*/

    fun showMediationDebugger() {
        AdmonMediation.getInstance().mediation.showMediationDebugger();
    }

    override fun onInitialized(data: String) {
        // If `setCallbacks` has not run yet, the safe call makes this a no-op and the event is
        // lost.
        threadPoolExecutor.execute { unityMediationListeners?.onInitialized(data) }
    }

    override fun onAdRevenuePaid(ad: AdmonAd) {
        threadPoolExecutor.execute {
            // Flattens the ad object into separate values for the Unity side. A null `formatLabel`
            // is sent as an empty string, so the listener never sees null there.
            unityMediationListeners?.onAdRevenuePaid(ad.adName, ad.adUnitId, ad.networkName, ad.networkPlacement, ad.revenue, ad.formatLabel ?: "")
        }
    }

    override fun onAdAvailabilityChanged(isInterstitialAvailable: Boolean, isRewardedVideoAvailable: Boolean) {
        threadPoolExecutor.execute { unityMediationListeners?.onAdAvailabilityChanged(isInterstitialAvailable, isRewardedVideoAvailable) }
    }

    /*_____________Banner Ad CallBacks_____________ */

    override fun onBannerAdDisplayFailed(maxAd: AdmonAd, errorMessage: String) {
        // Only the error text crosses to Unity; the ad object is dropped, as it is for every
        // banner callback.
        threadPoolExecutor.execute { unityMediationListeners?.onBannerAdDisplayFailed(errorMessage) }
    }

    override fun onBannerAdClicked(maxAd: AdmonAd) {
        threadPoolExecutor.execute { unityMediationListeners?.onBannerAdClicked() }
    }

    override fun onBannerAdExpanded(maxAd: AdmonAd) {
        threadPoolExecutor.execute { unityMediationListeners?.onBannerAdExpanded() }
    }

    override fun onBannerAdCollapsed(maxAd: AdmonAd) {
        threadPoolExecutor.execute { unityMediationListeners?.onBannerAdCollapsed() }
    }

    /*_____________Interstitial Ad CallBacks_____________ */

    override fun onInterstitialAdDisplayed(ad: AdmonAd) {
        threadPoolExecutor.execute { unityMediationListeners?.onInterstitialAdDisplayed() }
    }

    override fun onInterstitialAdDisplayFailed(ad: AdmonAd, error: String) {
        threadPoolExecutor.execute { unityMediationListeners?.onInterstitialAdDisplayFailed(error) }
    }

    override fun onInterstitialAdClicked(ad: AdmonAd) {
        threadPoolExecutor.execute { unityMediationListeners?.onInterstitialAdClicked() }
    }

    override fun onInterstitialAdHidden(ad: AdmonAd) {
        threadPoolExecutor.execute { unityMediationListeners?.onInterstitialAdHidden() }
    }

    /*_____________RewardedVideo Ad CallBacks_____________ */

    override fun onRewardedVideoAdDisplayed(ad: AdmonAd) {
        threadPoolExecutor.execute { unityMediationListeners?.onRewardedVideoAdDisplayed() }
    }

    override fun onRewardedVideoAdDisplayFailed(ad: AdmonAd, error: String) {
        threadPoolExecutor.execute { unityMediationListeners?.onRewardedVideoAdDisplayFailed(error) }
    }

    override fun onRewardedVideoAdClicked(ad: AdmonAd) {
        threadPoolExecutor.execute { unityMediationListeners?.onRewardedVideoAdClicked() }
    }

    override fun onRewardedVideoAdHidden(ad: AdmonAd, isRewardGranted: Boolean) {
        // The reward flag is the only data forwarded. Unity uses it to tell a completed view from
        // an early close.
        threadPoolExecutor.execute { unityMediationListeners?.onRewardedVideoAdHidden(isRewardGranted) }
    }

    override fun onAppOpenAdClicked(ad: AdmonAd) {
        threadPoolExecutor.execute { unityMediationListeners?.onAppOpenAdClicked() }
    }

    override fun onAppOpenAdHidden(ad: AdmonAd) {
        threadPoolExecutor.execute { unityMediationListeners?.onAppOpenAdHidden() }
    }

    override fun rvAfterRewardData(data: String) {
        threadPoolExecutor.execute {
            // Feature events go to the separate feature listener, so they are dropped
            // independently if only that listener is missing.
            unityFeatureListeners?.rvAfterRewardData(data)
        }
    }

    override fun rvCoolDownPayersData(data: String) {
        threadPoolExecutor.execute {
            unityFeatureListeners?.rvCoolDownPayersData(data)
        }
    }

    private class SdkThreadFactory : ThreadFactory {
        override fun newThread(runnable: Runnable): Thread {
            // All pool threads share this one name. Being daemons, they do not keep the process
            // alive on their own.
            val thread = Thread(runnable, "AppLovinSdk:Max-Unity-Plugin:shared")
            thread.isDaemon = true
            thread.priority = Thread.NORM_PRIORITY
            // An exception thrown by a Unity listener inside a pool task ends the worker thread
            // and lands here, where it is only logged. The executor then starts a new worker for
            // later tasks.
            thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { t: Thread?, e: Throwable? -> Logger.e("Util:", ("UnityAdmonMediation: Caught unhandled exception " + e)) }
            return thread
        }
    }

    override fun onAudioAdDisplayed() {
        // Audio events use the third listener and follow the same post-then-null-check pattern as
        // the other callbacks.
        threadPoolExecutor.execute { unityAudioMediationListeners?.onAudioAdDisplayed() }
    }

    override fun onAudioAdClosed() {
        threadPoolExecutor.execute { unityAudioMediationListeners?.onAudioAdClosed() }
    }

    override fun onAudioAdLoaded() {
        threadPoolExecutor.execute { unityAudioMediationListeners?.onAudioAdLoaded() }
    }

    override fun updateAudioAdsGameSideRuntime(runtime: String) {
        threadPoolExecutor.execute { unityAudioMediationListeners?.updateAudioAdsGameSideRuntime(runtime) }
    }

    /**
     * `time` and `source` are passed through unchanged; their meaning is defined by the audio
     * listener on the Unity side.
     */
    override fun showAudioAdToasterOnStart(time: Int, source: Int) {
        threadPoolExecutor.execute { unityAudioMediationListeners?.showAudioAdToasterOnStart(time, source) }
    }

    override fun showAudioAdToasterOnEnd(source: Int) {
        threadPoolExecutor.execute { unityAudioMediationListeners?.showAudioAdToasterOnEnd(source) }
    }
}
