package `in`.mellavo.admon

/*
 * The platform factories the shared code calls: each returns the Android implementation.
 */

fun getUtilPlatform(): UtilPlatform = AndroidUtilPlatform()

fun getFeaturePlatform(): FeaturePlatform = AndroidFeaturePlatform()

fun getMaxPlatform(): MaxPlatform = AndroidMaxPlatform()

fun getAudioPlatform(): AudioPlatform = AndroidAudioPlatform()
