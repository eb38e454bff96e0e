/*
 * Ties the rewarded-video features together behind one entry point. It owns one instance of each
 * feature, starts only those whose config flag is on, and passes session data, grant data, puzzle
 * clears and popup dismissals to the features that handle them. A feature that was never
 * initialized keeps its enabled flag false, so its data methods return their input unchanged.
 */
package `in`.mellavo.admon.feature.video

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.video.adSurfacingVideo.AdSurfacingVideo
import `in`.mellavo.admon.feature.video.reducedRewardedVideo.ReducedRewardedVideo
import `in`.mellavo.admon.feature.video.rvAfterReward.RVAfterReward
import `in`.mellavo.admon.feature.video.rvCaching.RVCaching
import `in`.mellavo.admon.feature.video.rvCoolDownPayers.RVCoolDownPayers
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class RewardedVideoFeatureController {

    private val adSurfacingVideo = AdSurfacingVideo()
    val reducedRewardedVideo = ReducedRewardedVideo()
    private val rvAfterReward = RVAfterReward()
    val rvCaching = RVCaching()
    private val rvCoolDownPayers = RVCoolDownPayers()

    /**
     * Each feature object is built at construction but initialized only when its config flag is
     * on, so a disabled feature stays inert.
     */
    fun initialize() {
        if(AdmonMediation.getInstance().admonConfig.featureAdSurfacingVideoEnabled()) {
            adSurfacingVideo.initialize()
        }
        if(AdmonMediation.getInstance().admonConfig.featureReducedRewardedVideoEnabled()) {
            reducedRewardedVideo.initialize()
        }
        if(AdmonMediation.getInstance().admonConfig.featureRVAfterReward()) {
            rvAfterReward.initialize()
        }
        if(AdmonMediation.getInstance().admonConfig.featureRVCachingEnabled()) {
            rvCaching.initialize()
        }
        if(AdmonMediation.getInstance().admonConfig.featureRVCoolDownPayersEnabled()) {
            rvCoolDownPayers.initialize()
        }
    }

    /**
     * Passes the same object through both features in turn. The result gains an "asv" key and an
     * "rvAfterReward" key, each only when that feature is enabled.
     */
    fun getSessionData(data: JsonObject): JsonObject {
        var varData: JsonObject = data
        varData = adSurfacingVideo.getSessionData(varData)
        varData = rvAfterReward.getSessionData(varData)
        return varData
    }

    /**
     * Each call changes RVAfterReward's popup state, including its puzzle gap and meter flags, so
     * every call counts as a new popup decision.
     */
    fun getGrantApprovedData(data: JsonObject): JsonObject {
        return rvAfterReward.getRvAfterRewardData(data)
    }



    fun onPuzzleClear() {
        rvAfterReward.onPuzzleClear()
    }

    fun onPopupDismissed(data: JsonObject) {
        try {
            // A missing popup key gives an empty string. A non-primitive value makes jsonPrimitive
            // throw, and the catch below logs it. Only the exact type "rvAfterReward" is
            // forwarded.
            val popupType = data["popup"]?.jsonPrimitive?.contentOrNull ?: ""
            if (MediationUtil.isValidString(popupType)){

                if (popupType == "rvAfterReward") {
                    rvAfterReward.onPopupDismissed(data)
                }
            }
        } catch (e: Exception){
            Logger.e("Mediation: Max: Feature:",
                "Exception in onPopupDismissed in video feature controller")
        }
    }
}
