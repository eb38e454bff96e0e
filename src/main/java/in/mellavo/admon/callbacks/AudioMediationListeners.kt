package `in`.mellavo.admon.callbacks

/**
 * What the audio ads hand to the game: an ad loaded, shown and closed, the runtime the game side
 * uses, and the toaster shown when an ad starts (with its countdown) and ends, at the logo's
 * position.
 */
interface AudioMediationListeners {
    fun onAudioAdDisplayed() {}
    fun onAudioAdClosed() {}
    fun onAudioAdLoaded() {}
    fun updateAudioAdsGameSideRuntime(runtime: String) {}
    fun showAudioAdToasterOnStart(time: Int, source: Int) {}
    fun showAudioAdToasterOnEnd(source: Int) {}
}
