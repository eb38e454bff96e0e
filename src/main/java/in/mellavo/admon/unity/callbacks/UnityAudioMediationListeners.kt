package `in`.mellavo.admon.unity.callbacks

/**
 * The audio ad callbacks that the game's C# implements.
 */
interface UnityAudioMediationListeners {
    fun onAudioAdDisplayed() {}
    fun onAudioAdClosed() {}
    fun onAudioAdLoaded() {}
    fun updateAudioAdsGameSideRuntime(runtime: String) {}
    fun showAudioAdToasterOnStart(time: Int, source: Int) {}
    fun showAudioAdToasterOnEnd(source: Int) {}
}
