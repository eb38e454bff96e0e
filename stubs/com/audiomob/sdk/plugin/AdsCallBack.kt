/* Stand-in for the AudioMob SDK: the ad lifecycle callbacks. */
package com.audiomob.sdk.plugin

import android.content.Context
import com.audiomob.sdk.data.responses.ADAvailability
import com.audiomob.sdk.data.responses.AudioAd
import com.audiomob.sdk.enums.PauseAdEnum

interface AdsCallBack {
    fun error(error: String)
    fun onAdRequestStarted()
    fun onAdRequestCompleted(context: Context, audioAd: AudioAd)
    fun onAdRequestFailed(error: String)
    fun onAdAvailabilityRequestCompleted(aDAvailability: ADAvailability)
    fun onAdPlaybackStarted(audioAd: AudioAd)
    fun onAdPlaybackPaused(pauseReason: PauseAdEnum)
    fun onAdPlaybackResumed()
    fun onAdPlaybackCompleted()
    fun onAdPlaybackStopped()
    fun onAdPlaybackSkipped()
}
