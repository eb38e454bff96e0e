/* Stand-in for the Odeeo audio ad SDK: an audio icon ad. Once made, an ad becomes available (with
 * its eCPM); showing it plays it (shown, impression paid) and ends it (closed), and a new ad
 * becomes available; callbacks come on the main looper. Nothing is drawn or heard. */
package io.odeeo.sdk

import android.app.Activity
import android.os.Handler
import android.os.Looper
import io.odeeo.sdk.callbackData.AdData
import io.odeeo.sdk.callbackData.ImpressionData
import java.util.UUID

class AdUnit(activity: Activity, val placementType: PlacementType, private val listener: AdListener?, val placementId: String) {
    enum class PlacementType { AudioIconAd, RewardedAudioIconAd, AudioBannerAd }
    enum class ErrorShowReason { NoAd, AnotherAdPlaying, CurrentAdPlaying, NotInitialized }
    enum class CloseReason { AdCompleted, AdRemovedByDev, UserClose }
    enum class StateChangeReason { AppLifecycle, Interruption }

    private val main = Handler(Looper.getMainLooper())
    /**
     * Every ad here reports this fixed eCPM, where the real SDK reports each ad's own.
     */
    private val eCPM = 10.0
    private var available = false
    private var playing = false
    private var released = false
    var iconPosition: AdPosition.IconPosition = AdPosition.IconPosition.TopLeft
        private set
    var iconSize: Int = 0
        private set

    val isAdAvailable: Boolean
        get() = available && !playing && !released

    init {
        OdeeoSDK.units.add(this)
        becomeAvailable()
    }

    private fun becomeAvailable() {
        main.post {
            if (released) return@post
            available = true
            listener?.onAvailabilityChanged(true, AdData(eCPM))
        }
    }

    /**
     * The offsets are ignored here, unlike the real SDK, which shifts the icon by them.
     */
    fun setIconPosition(position: AdPosition.IconPosition, xOffset: Int, yOffset: Int) {
        iconPosition = position
    }

    fun setIconSize(size: Int) {
        iconSize = size
    }

    fun showAd() {
        if (!isAdAvailable) {
            main.post { listener?.onShowFailed(placementId, if (playing) ErrorShowReason.CurrentAdPlaying else ErrorShowReason.NoAd, null) }
            return
        }
        available = false
        playing = true
        main.post {
            listener?.onAvailabilityChanged(false, AdData(eCPM))
            listener?.onShow()
            listener?.onImpression(ImpressionData(placementId, placementType, UUID.randomUUID().toString(), eCPM / 1000))
        }
        // Each ad here ends after a fixed 15 seconds, not when its audio ends.
        main.postDelayed({ close(CloseReason.AdCompleted) }, 15_000)
    }

    private fun close(reason: CloseReason) {
        if (!playing) return
        playing = false
        listener?.onClose(reason)
        becomeAvailable()
    }

    fun removeAd() {
        main.removeCallbacksAndMessages(null)
        close(CloseReason.AdRemovedByDev)
    }

    fun release() {
        released = true
        main.removeCallbacksAndMessages(null)
        OdeeoSDK.units.remove(this)
    }

    internal fun pause() {
        if (playing) listener?.onPause(StateChangeReason.AppLifecycle)
    }

    internal fun resume() {
        if (playing) listener?.onResume(StateChangeReason.AppLifecycle)
    }
}
