package `in`.mellavo.admon.audioMediation.audio.model

/**
 * The AudioMob ad's UI for one variant: its layout, and the ids of the skip control, the timer and
 * the ad image in it.
 */
class AudioMobUiConfig(
    private val audioMobBannerUi: Int,
    private val adSkip: Int,
    private val adTimerRectangle: Int,
    private val adRectangle: Int,
) {
    fun getAudioMobBannerUi(): Int = audioMobBannerUi

    fun getAdSkip(): Int = adSkip

    fun getAdTimerRectangle(): Int = adTimerRectangle

    fun getAdRectangle(): Int = adRectangle

    override fun toString(): String = "$audioMobBannerUi:$adSkip:$adTimerRectangle:$adRectangle"
}
