/*
 * Carries one ad's unit, network, placement and revenue details as an immutable value that
 * kotlinx.serialization can encode and decode.
 */
package `in`.mellavo.admon.mediation.max

import kotlinx.serialization.Serializable

/**
 * Only the four nullable fields accept null, and revenue is stored without any range check.
 */
@Serializable
data class MaxAdInfo(
    val formatLabel: String?,
    val adUnitId: String,
    val networkName: String,
    val networkPlacement: String,
    val placement: String,
    val waterfallName: String?,
    val encryptedCpm: String?,
    val adReviewCreativeId: String?,
    val revenue: Double
)
