/* Stand-in for the Odeeo audio ad SDK: what the callbacks carry. */
package io.odeeo.sdk.callbackData

import io.odeeo.sdk.AdUnit

class AdData(val eCPM: Double)

class ImpressionData(val placementID: String, val placementType: AdUnit.PlacementType, val sessionID: String, val payableAmount: Double)
