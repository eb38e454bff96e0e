/*
 * Wraps the AudioMob SDK plugin as a single shared object. initialize builds the plugin, registers
 * the lifecycle callbacks and starts it with the key and app id; the show, availability, pause,
 * resume and close calls then drive that one plugin instance. Every SDK event comes back through
 * the callback object built here and is passed on as plain values to audioMobController. Every
 * method reads the current activity from AdmonMediationSettings and throws if it is null.
 * initialize must run before any other method, because the plugin field is lateinit.
 */
package `in`.mellavo.admon.audio.audioMob

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import com.audiomob.sdk.enums.BannerSize
import com.audiomob.sdk.enums.LanguageType
import com.audiomob.sdk.enums.Placement
import com.audiomob.sdk.data.responses.ADAvailability
import com.audiomob.sdk.data.responses.AudioAd
import com.audiomob.sdk.enums.PauseAdEnum
import com.audiomob.sdk.plugin.AdsCallBack
import com.audiomob.sdk.plugin.AudiomobPlugin
import com.google.android.material.imageview.ShapeableImageView

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.Logger

object AndroidAudioMobMediation {
    /**
     * Set only by initialize; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var audioMobPlugin: AudiomobPlugin
    fun initialize(key: String, shouldGrantGdpr: Boolean) {
        audioMobPlugin = AudiomobPlugin()
        // Test ads are forced exactly when the shared config reports test mode.
        audioMobPlugin.setForceTestAds(AdmonMediation.instance.admonConfig.testMode())
        // Callbacks are registered before init, so events raised during or right after
        // initialization already have a receiver.
        audioMobPlugin.initCallbacks(setupCallbacksForAdLifecycle())
        audioMobPlugin.init(
            key,
            AdmonMediation.instance.admonConfig.applicationId(),
            AdmonMediationSettings.instance.activity!!,
            true,
            LanguageType.JAVA
        )
        audioMobPlugin.setGdpr(shouldGrantGdpr, "")
    }

    /**
     * Returns true once the UI block has been handed to runOnUiThread, which runs it at once on
     * the UI thread and posts it otherwise. Returns false when there is no UI config for uiVariant
     * or the hand-off throws. The playback outcome arrives later through the callbacks.
     */
    fun show(uiVariant: Int): Boolean {
        var isAdShown = false
        val activity = AdmonMediationSettings.instance.activity!!
        val unMutePrompt = TextView(activity)
        val adPlayingNotice = TextView(activity)
        val adTimerBar = ProgressBar(activity)
        // ShapeableImageView is a Material Components view, so it is built on a context wrapped in
        // the Material Components light theme, whatever theme the activity uses.
        val adThemeWrapper = ContextThemeWrapper(
            activity,
            com.google.android.material.R.style.Theme_MaterialComponents_Light
        )
        val adLeaderboard = ShapeableImageView(adThemeWrapper)
        // Placement and banner size are fixed for every call; only the layout and view IDs change
        // with uiVariant.
        val adPlacement = Placement.SKIPPABLE
        val adBannerSize = BannerSize.MEDIUM_RECTANGLE
        val variantObj = AdmonMediation.instance.admonConfig.getAudioMobUIConfig(uiVariant)
        if (variantObj != null) {
            try {
                activity.runOnUiThread {
                    // Inflated without a parent and attached with MATCH_PARENT on both axes, so
                    // the ad layout covers the activity's existing content; each call adds another
                    // such layer.
                    val adView = activity.layoutInflater.inflate(variantObj.audioMobBannerUi, null)
                    activity.addContentView(
                        adView,
                        ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    )
                    // These lookups search the whole window, so the variant config's IDs must
                    // resolve; a missing one makes the !! below throw inside the UI block.
                    val adSkip = activity.findViewById<TextView>(variantObj.adSkip)
                    val adTimerRectangle = activity.findViewById<TextView>(variantObj.adTimerRectangle)
                    val adRectangle = activity.findViewById<ShapeableImageView>(variantObj.adRectangle)
                    // A single call both requests and plays the ad into the supplied views, and
                    // its progress is reported through the AdsCallBack from initialize.
                    audioMobPlugin.getRequestAndPlayAd(activity, unMutePrompt, adPlayingNotice, adTimerRectangle!!,
                        adTimerBar, adSkip!!, adLeaderboard, adRectangle!!, adPlacement, adBannerSize)
                }
                isAdShown = true
            } catch (e: java.lang.Exception) {
                Logger.e("Audio:", "AudioMob: exception in showAd:", e)
            }
        }
        return isAdShown
    }

    fun updateAvailability() {
        // Nothing is returned here; the result arrives later in onAdAvailabilityRequestCompleted,
        // carrying the availability flag and the estimated CPM.
        audioMobPlugin.getJavaAdAvailability(AdmonMediationSettings.instance.activity!!)
    }

    fun forceCloseAd() {
        // Off the UI thread the stop is posted, so it may happen after this method returns.
        AdmonMediationSettings.instance.activity!!.runOnUiThread { audioMobPlugin.stopAd() }
    }

    fun resumeAd() {
        // The lifecycle is resumed before the paused ad, which is the reverse of the order in
        // pauseAd.
        audioMobPlugin.resumeLifeCycle(AdmonMediationSettings.instance.activity!!)
        audioMobPlugin.resumePausedAd(AdmonMediationSettings.instance.activity!!)
    }

    fun pauseAd() {
        audioMobPlugin.pauseLifeCycle()
        audioMobPlugin.pauseAd(AdmonMediationSettings.instance.activity!!)
    }

    //region private to set callback for audiomob lifecycle
    private fun setupCallbacksForAdLifecycle(): AdsCallBack {
        // Each override only forwards to audioMobController, passing values taken from the SDK
        // objects, never the objects themselves.
        return object : AdsCallBack {
            override fun error(error: String) {
                AdmonMediation.instance.audioMediation.audioController.audioMobController.onError(error)
            }

            override fun onAdRequestStarted() {
                AdmonMediation.instance.audioMediation.audioController.audioMobController.onAdRequestStarted()
            }

            override fun onAdRequestCompleted(context: Context, audioAd: AudioAd) {
                // Only the ad's estimated CPM is passed on; the context argument goes unused.
                AdmonMediation.instance.audioMediation.audioController.audioMobController.onAdRequestCompleted(audioAd.estimatedCpm)
            }

            override fun onAdRequestFailed(error: String) {
                AdmonMediation.instance.audioMediation.audioController.audioMobController.onAdRequestFailed(error)
            }

            override fun onAdAvailabilityRequestCompleted(aDAvailability: ADAvailability) {
                AdmonMediation.instance.audioMediation.audioController.audioMobController.onAdAvailabilityRequestCompleted(aDAvailability.adsAvailable, aDAvailability.estimatedCpm)
            }

            override fun onAdPlaybackStarted(audioAd: AudioAd) {
                // Duration, estimated CPM and estimated revenue are passed in that order.
                AdmonMediation.instance.audioMediation.audioController.audioMobController.onAdPlaybackStarted(audioAd.duration, audioAd.estimatedCpm, audioAd.estimatedRevenue)
            }

            override fun onAdPlaybackPaused(pauseReason: PauseAdEnum) {
                // The pause reason is sent as the enum constant's name, a String.
                AdmonMediation.instance.audioMediation.audioController.audioMobController.onAdPlaybackPaused(pauseReason.name)
            }

            override fun onAdPlaybackResumed() {
                AdmonMediation.instance.audioMediation.audioController.audioMobController.onAdPlaybackResumed()
            }

            override fun onAdPlaybackCompleted() {
                AdmonMediation.instance.audioMediation.audioController.audioMobController.onAdPlaybackCompleted()
            }

            override fun onAdPlaybackStopped() {
                AdmonMediation.instance.audioMediation.audioController.audioMobController.onAdPlaybackStopped()
            }

            override fun onAdPlaybackSkipped() {
                AdmonMediation.instance.audioMediation.audioController.audioMobController.onAdPlaybackSkipped()
            }
        }
    }
    //endregion
}
