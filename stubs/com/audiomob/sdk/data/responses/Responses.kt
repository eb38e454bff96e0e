/* Stand-in for the AudioMob SDK: an audio ad, and whether ads are available. */
package com.audiomob.sdk.data.responses

class AudioAd(val duration: Double, val estimatedCpm: Double, val estimatedRevenue: Double)

class ADAvailability(val adsAvailable: Boolean, val estimatedCpm: Double)
