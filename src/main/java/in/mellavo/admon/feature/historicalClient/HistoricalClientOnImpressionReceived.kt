/*
 * Records a received impression stamped with the current time and counts it for its placement in
 * this session. Ad types 2 and 6 feed different update methods on historicClientModel; any other
 * type replaces the cached full-screen impression and persists it as JSON, and recordAdClick later
 * increments its clicks and re-saves it under the same key.
 */
package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

suspend fun HistoricalClient.recordImpressionReceived(
    adType: Int, gamePlacement: Int, mediationSource: Int,
    revenue: Double, adUnitName: String,
) {
    val timestamp = MediationUtil.getCurrentTimestamp()

    val impressionData = ImpressionData(
        adType = adType.toLong(),
        gamePlacement = gamePlacement.toLong(),
        mediationSource = mediationSource.toLong(),
        revenue = revenue,
        timeStamp = timestamp,
        clicks = 0,
        adUnitName = adUnitName
    )

    // Update impressions count for the current session per placement
    placementImpsCurrSession[gamePlacement] = (placementImpsCurrSession[gamePlacement] ?: 0) + 1

    if (adType == 2) {

        historicClientModel!!.updateForAdImpression(impressionData)

    } else if (adType == 6) {

        // Update impression-level data
        historicClientModel!!.updateImpressionLevelData(impressionData)

    } else {

        // Replacing the cache starts the new full-screen ad with clicks at zero, so clicks from
        // the previous one stop accumulating.
        fullScreenImpressionData = impressionData

        // Handle puzzle interstitial seen
        if (gamePlacement == 1) {
            historicClientModel!!.updateInterstitialSeenOnPuzzleClear()
        }

        // Store the full-screen impression data
        settings!!.putString(
            "FULL_SCREEN_IMPRESSION_DATA_STORE",
            Json.encodeToString(ImpressionData.serializer().nullable, fullScreenImpressionData)
        )
    }
}
