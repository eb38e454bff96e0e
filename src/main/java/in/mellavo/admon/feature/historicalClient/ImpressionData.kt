/*
 * Serializable record of one ad impression; clicks alone is mutable so later clicks can be added.
 */
package `in`.mellavo.admon.feature.historicalClient

import kotlinx.serialization.Serializable

@Serializable
data class ImpressionData(
    val adType: Long,
    val gamePlacement: Long,
    val mediationSource: Long,
    val revenue: Double,
    val timeStamp: Long,
    var clicks: Long,
    val adUnitName: String
)
