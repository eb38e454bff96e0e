package `in`.mellavo.admon.audioMediation.audio.model

/**
 * The AudioMob ad's UI for one variant: its layout, and the ids of the skip control, the timer and
 * the ad image in it.
 */
class AudioMobUiConfig(
    val audioMobBannerUi: Int,
    val adSkip: Int,
    val adTimerRectangle: Int,
    val adRectangle: Int,
) {
    override fun toString(): String = "$audioMobBannerUi:$adSkip:$adTimerRectangle:$adRectangle"
}
