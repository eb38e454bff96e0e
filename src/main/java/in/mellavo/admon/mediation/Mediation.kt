/*
 * Wraps ad mediation behind one object. initialize builds the local data and downloads and applies
 * config. It then creates a MediationController, whose features feed the session config before
 * mediation starts with the caller's consent. Most ad and consent calls first check
 * AdmonMediation.instance.isInitialized: if it is unset they return false or nothing, and
 * otherwise they forward to the controller. Consent is mirrored in a local flag, so
 * getConsentStatus answers without asking the controller. The track methods end in
 * admonConfig.trackCounter with seven strings, and most of them fix the first string as a category
 * key; trackHealth calls it only when health tracking is enabled.
 */
package `in`.mellavo.admon.mediation

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.data.MediationData
import `in`.mellavo.admon.mediation.config.ConfigDownloadManager
import `in`.mellavo.admon.mediation.config.MediationConfig
import `in`.mellavo.admon.model.AdUnit
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class Mediation {
    /**
     * Null until initialize runs. Every use dereferences it with !!, so a call before initialize
     * throws NullPointerException; most public calls avoid this by checking the global initialized
     * flag first.
     */
    var mediationController: MediationController? = null
    val mediationConfig: MediationConfig
    val mediationData: MediationData
    /**
     * Set at the end of initialize and by grantConsent and revokeConsent; getConsentStatus reads
     * only this.
     */
    private var consentStatusFlag: Boolean
    /**
     * True from construction and after onAppResume, false after onAppPause.
     */
    var onAppActivity: Boolean

    fun initialize(hasConsent: Boolean) {
        Logger.d("Mediation:", "initialize")
        mediationData.initialize()
        // A fresh download manager is built on each initialize call and is only handed to
        // updateConfig; it is not kept afterwards.
        val configDownloadManager = ConfigDownloadManager()
        configDownloadManager.initialize()
        mediationConfig.updateConfig(configDownloadManager)
        mediationController = MediationController()
        // Features must be initialized before the next line, because updateSessionConfig reads the
        // feature controller from maxController; if maxController is null, the ?. passes null
        // instead.
        mediationController!!.initializeMediationFeatures()
        mediationConfig.updateSessionConfig(mediationController!!.maxController?.getFeatureControllerInstance())
        // The consent flag is recorded only after the controller has been started with the same
        // value.
        mediationController!!.initializeMediation(hasConsent)
        consentStatusFlag = hasConsent
    }

    /**
     * Has no initialized check, so a call before initialize throws NullPointerException on the !!.
     */
    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return mediationController!!.getAdUnitForAdUnitId(adUnitId)
    }

    fun updateUserIdentifier(userId: String) {
        if (!AdmonMediation.instance.isInitialized) return
        Logger.d("Mediation:", "updateUserIdentifier")
        mediationController!!.updateUserIdentifier(userId)
    }

    fun grantConsent() {
        if (!AdmonMediation.instance.isInitialized) return
        Logger.d("Mediation:", "grantConsent")
        // The flag is updated before the controller call, so it already reads true while the
        // controller is being told.
        consentStatusFlag = true
        mediationController!!.grantConsent()
    }

    fun revokeConsent() {
        if (!AdmonMediation.instance.isInitialized) return
        Logger.d("Mediation:", "revokeConsent")
        consentStatusFlag = false
        mediationController!!.revokeConsent()
    }

    fun getConsentStatus(): Boolean {
        // Before initialization, consent is reported as false whatever the stored flag holds.
        if (!AdmonMediation.instance.isInitialized) return false
        Logger.d("Mediation:", "getConsentStatus - $consentStatusFlag")
        return consentStatusFlag
    }

    fun showBanner(): Boolean {
        if (!AdmonMediation.instance.isInitialized) return false
        Logger.d("Mediation:", "showBanner")
        return mediationController!!.showBanner()
    }

    fun hideBanner(): Boolean {
        if (!AdmonMediation.instance.isInitialized) return false
        Logger.d("Mediation:", "hideBanner")
        return mediationController!!.hideBanner()
    }

    fun isInterstitialAvailable(): Boolean {
        if (!AdmonMediation.instance.isInitialized) return false
        Logger.d("Mediation:", "isInterstitialAvailable")
        return mediationController!!.isInterstitialAvailable()
    }

    fun showInterstitial(): Boolean {
        if (!AdmonMediation.instance.isInitialized) return false
        Logger.d("Mediation:", "showInterstitial")
        return mediationController!!.showInterstitial()
    }

    fun isRewardedVideoAvailable(): Boolean {
        if (!AdmonMediation.instance.isInitialized) return false
        Logger.d("Mediation:", "isRewardedVideoAvailable")
        return mediationController!!.isRewardedVideoAvailable()
    }

    fun showRewardedVideo(): Boolean {
        if (!AdmonMediation.instance.isInitialized) return false
        Logger.d("Mediation:", "showRewardedVideo")
        val result = mediationController!!.showRewardedVideo()
        // The counters grow only when the controller reports that the show started. For example, a
        // false result leaves both the cap count and the session rewarded-video count unchanged.
        if (result) {
            AdmonMediation.instance.applicationData.incrementCapRVCount()
            AdmonMediation.instance.applicationData.incrementSessionRVWatched()
        }
        return result
    }

    fun isPlacementPlaying(): Boolean {
        if (!AdmonMediation.instance.isInitialized) return false
        Logger.d("Mediation:", "isPlacementPlaying")
        return mediationController!!.isPlacementPlaying()
    }

    fun showMediationDebugger() {
        if (!AdmonMediation.instance.isInitialized) return
        Logger.d("Mediation:", "showMediationDebugger")
        mediationController!!.showMediationDebugger()
    }

    /**
     * Passes all seven strings through unchanged, so the caller chooses the first one; the other
     * track methods fix it.
     */
    fun track(
        k: String,
        p: String,
        c: String,
        o: String,
        f: String,
        g: String,
        s: String
    ) {
        AdmonMediation.instance.admonConfig.trackCounter(
            k,
            p,
            c,
            o,
            f,
            g,
            s
        )
    }

    fun trackConsent(
        p: String,
        c: String,
        o: String,
        f: String,
        g: String,
        s: String
    ) {
        AdmonMediation.instance.admonConfig.trackCounter(
            "consent",
            p,
            c,
            o,
            f,
            g,
            s
        )
    }

    fun trackConsentSdk(
        p: String,
        c: String,
        o: String,
        f: String,
        g: String,
        s: String
    ) {
        AdmonMediation.instance.admonConfig.trackCounter(
            "consent_sdk",
            p,
            c,
            o,
            f,
            g,
            s
        )
    }

    fun trackDebug(
        p: String,
        c: String,
        o: String,
        f: String,
        g: String,
        s: String
    ) {
        AdmonMediation.instance.admonConfig.trackCounter(
            "debug",
            p,
            c,
            o,
            f,
            g,
            s
        )
    }

    fun trackException(
        p: String,
        c: String,
        o: String,
        f: String,
        g: String,
        s: String
    ) {
        AdmonMediation.instance.admonConfig.trackCounter(
            "exception",
            p,
            c,
            o,
            f,
            g,
            s
        )
    }

    fun trackHealth(
        c: String,
        o: String,
        f: String,
        g: String,
        s: String
    ) {
        // Health events are dropped silently when health tracking is disabled. They share the
        // ad_tracking_max category with trackAd but fix the second string to health.
        if (AdmonMediation.instance.isHealthTrackingEnabled) {
            AdmonMediation.instance.admonConfig.trackCounter(
                "ad_tracking_max",
                "health",
                c,
                o,
                f,
                g,
                s
            )
        }
    }

    fun trackId(
        p: String,
        c: String,
        o: String,
        f: String,
        g: String,
        s: String
    ) {
        AdmonMediation.instance.admonConfig.trackCounter(
            "ad_tracking_id",
            p,
            c,
            o,
            f,
            g,
            s
        )
    }

    /**
     * Same category as trackHealth and trackAdWithAdUnit, but with no enable check, so every call
     * is counted.
     */
    fun trackAd(
        tag: String,
        placement: String,
        network: String,
        status: String,
        data: String,
        adUnitIdAndKey: String
    ) {
        AdmonMediation.instance.admonConfig.trackCounter(
            "ad_tracking_max",
            tag,
            placement,
            network,
            status,
            data,
            adUnitIdAndKey
        )
    }

    fun trackILRD(
        p: String,
        c: String,
        o: String,
        f: String,
        g: String,
        s: String
    ) {
        AdmonMediation.instance.admonConfig.trackCounter(
            "max_ilrd",
            p,
            c,
            o,
            f,
            g,
            s
        )
    }

    fun trackAdWithAdUnit(
        adUnit: AdUnit,
        c: String,
        f: String,
        g: String,
        s: String
    ) {
        // The second string comes from the unit's interpreted ad type, and the fourth is the
        // current screen from applicationData rather than a parameter. That is why this method
        // takes one string fewer than trackCreativeWithAdUnit.
        AdmonMediation.instance.admonConfig.trackCounter(
            "ad_tracking_max",
            MediationUtil.getTrackAdType(adUnit.interpretedAdType),
            c,
            AdmonMediation.instance.applicationData.screen,
            f,
            g,
            s
        )
    }

    fun trackCreativeWithAdUnit(
        adUnit: AdUnit,
        c: String,
        o: String,
        f: String,
        g: String,
        s: String
    ) {
        AdmonMediation.instance.admonConfig.trackCounter(
            "ad_tracking_creative",
            MediationUtil.getTrackAdType(adUnit.interpretedAdType),
            c,
            o,
            f,
            g,
            s
        )
    }

    /**
     * Saves data before the controller is told about the pause. Unlike the ad calls, this has no
     * initialized check, so initialize must already have run.
     */
    fun onAppPause() {
        onAppActivity = false
        mediationData.saveData()
        mediationController!!.onAppPause()
    }

    /**
     * No initialized check, so this also needs initialize to have created the controller.
     */
    fun onAppResume() {
        onAppActivity = true
        mediationController!!.onAppResume()
    }

    fun onPuzzleClear() {
        mediationController!!.onPuzzleClear()
    }

    /**
     * Only stores the screen on mediationData; no controller call is made and no initialized check
     * applies.
     */
    fun setScreenAfterAppPause(screen: String) {
        mediationData.screenAfterAppPause = screen
    }

    /**
     * Runs at construction, so the config and data objects exist before initialize. Consent starts
     * false and the app is treated as active.
     */
    init {
        mediationConfig = MediationConfig()
        mediationData = MediationData()
        consentStatusFlag = false
        onAppActivity = true
    }
}
