/*
 * Records an ad click. For ad type 2 it builds an impression stamped with
 * MediationUtil.getMidnightTimestamp() and adds the click to historicClientModel's aggregates; any
 * other type increments clicks on the cached full-screen impression and re-saves it as JSON.
 */
package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.Json

suspend fun HistoricalClient.recordAdClick(adType: Int, gamePlacement: Int, mediationSource: Int, adUnitName: String) {

    if (adType == 2) {
        val impressionData = ImpressionData(
            adType = adType.toLong(),
            gamePlacement = gamePlacement.toLong(),
            mediationSource = mediationSource.toLong(),
            revenue = 0.0,
            timeStamp = MediationUtil.getMidnightTimestamp(),
            clicks = 0,
            adUnitName = adUnitName
        )

        // Count one click, no revenue and no impression
        historicClientModel!!.updateAggregatedValuesForImpression(impressionData, 0.0, 0L, 1L)
    } else {
        // Handle full-screen impressions
        fullScreenImpressionData?.apply {
            // Skipped entirely when no full-screen impression is cached.
            clicks++
            settings!!.putString("FULL_SCREEN_IMPRESSION_DATA_STORE", Json.encodeToString(ImpressionData.serializer(), this))
        }
    }
}
