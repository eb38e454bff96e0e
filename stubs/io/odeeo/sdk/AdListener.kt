/* Stand-in for the Odeeo audio ad SDK: an ad unit's callbacks. */
package io.odeeo.sdk

import io.odeeo.sdk.callbackData.AdData
import io.odeeo.sdk.callbackData.ImpressionData

interface AdListener {
    fun onAvailabilityChanged(value: Boolean, adData: AdData)
    fun onShow()
    fun onShowFailed(placementID: String, reason: AdUnit.ErrorShowReason, message: String?)
    fun onClick()
    fun onClose(closeReason: AdUnit.CloseReason)
    fun onImpression(data: ImpressionData)
    fun onReward(value: Float)
    fun onRewardedPopupAppear()
    fun onRewardedPopupClosed(reason: AdUnit.CloseReason)
    fun onMute(value: Boolean)
    fun onPause(reason: AdUnit.StateChangeReason)
    fun onResume(reason: AdUnit.StateChangeReason)
}
