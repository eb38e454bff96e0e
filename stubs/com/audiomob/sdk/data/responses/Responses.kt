/* Stand-in for the AudioMob SDK: an audio ad, and whether ads are available. */
package com.audiomob.sdk.data.responses

class AudioAd(val duration: Float, val estimatedCpm: Float, val estimatedRevenue: Float)

class ADAvailability(val adsAvailable: Boolean, val estimatedCpm: Float)
