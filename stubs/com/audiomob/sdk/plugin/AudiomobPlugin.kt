/* Stand-in for the AudioMob SDK: requests and plays an audio ad into the views it is given. A
 * request is answered with an ad, which starts (its length shown in the timer view) and completes when
 * its duration has passed; it can be paused, resumed and stopped. Callbacks come on the main
 * looper. Nothing is heard. */
package com.audiomob.sdk.plugin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.ProgressBar
import android.widget.TextView
import com.audiomob.sdk.data.responses.ADAvailability
import com.audiomob.sdk.data.responses.AudioAd
import com.audiomob.sdk.enums.BannerSize
import com.audiomob.sdk.enums.LanguageType
import com.audiomob.sdk.enums.PauseAdEnum
import com.audiomob.sdk.enums.Placement
import com.google.android.material.imageview.ShapeableImageView

/**
 * Every request gets one fixed ad: 15 s, estimated CPM 8, revenue 8 / 1000 = 0.008; availability
 * is true once an API key is set. The real AudioMob SDK gets ads and availability from its
 * servers.
 */
class AudiomobPlugin {
    private val main = Handler(Looper.getMainLooper())
    private var callbacks: AdsCallBack? = null
    private var apiKey: String = ""
    private var forceTestAds = false
    private var gdprConsent = false
    private var playing: AudioAd? = null
    private var paused = false
    private var remainingMs = 0L
    private var timer: TextView? = null
    private val estimatedCpm = 8.0f
    private val complete = Runnable { finish { callbacks?.onAdPlaybackCompleted() } }

    /**
     * The flag is kept but never read, so test and live requests behave alike here; the real SDK
     * serves test ads when it is set.
     */
    fun setForceTestAds(value: Boolean) {
        forceTestAds = value
    }

    fun initCallbacks(callbacks: AdsCallBack) {
        this.callbacks = callbacks
    }

    fun init(apiKey: String, bundleId: String, activity: Activity, backgroundModeEnabled: Boolean, languageType: LanguageType) {
        this.apiKey = apiKey
    }

    fun setGdpr(consent: Boolean, consentString: String) {
        gdprConsent = consent
    }

    fun getJavaAdAvailability(activity: Activity) {
        main.post {
            if (apiKey.isEmpty()) callbacks?.error("AudioMob is not initialised")
            else callbacks?.onAdAvailabilityRequestCompleted(ADAvailability(true, estimatedCpm))
        }
    }

    fun getRequestAndPlayAd(
        activity: Activity, unMutePrompt: TextView, adPlayingNotice: TextView, adTimer: TextView, adTimerBar: ProgressBar,
        adSkip: TextView, adLeaderboard: ShapeableImageView, adRectangle: ShapeableImageView, placement: Placement, bannerSize: BannerSize,
    ) {
        main.post {
            callbacks?.onAdRequestStarted()
            if (apiKey.isEmpty()) {
                callbacks?.onAdRequestFailed("AudioMob is not initialised")
                return@post
            }
            if (playing != null) {
                callbacks?.onAdRequestFailed("an ad is already playing")
                return@post
            }
            val ad = AudioAd(15.0f, estimatedCpm, estimatedCpm / 1000)
            callbacks?.onAdRequestCompleted(activity, ad)
            playing = ad
            paused = false
            timer = adTimer
            remainingMs = (ad.duration * 1000).toLong()
            adTimer.text = ad.duration.toInt().toString()
            callbacks?.onAdPlaybackStarted(ad)
            main.postDelayed(complete, remainingMs)
        }
    }

    fun stopAd() {
        finish { callbacks?.onAdPlaybackStopped() }
    }

    fun pauseAd(activity: Activity) {
        if (playing == null || paused) return
        paused = true
        main.removeCallbacks(complete)
        callbacks?.onAdPlaybackPaused(PauseAdEnum.APP_PAUSED)
    }

    fun resumePausedAd(activity: Activity) {
        if (playing == null || !paused) return
        paused = false
        callbacks?.onAdPlaybackResumed()
        main.postDelayed(complete, remainingMs)
    }

    fun pauseLifeCycle() {}

    fun resumeLifeCycle(activity: Activity) {}

    private fun finish(report: () -> Unit) {
        if (playing == null) return
        main.removeCallbacks(complete)
        playing = null
        paused = false
        timer?.text = ""
        report()
    }
}
