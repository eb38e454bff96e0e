/*
 * Serializable, mutable record of a user's purchase state: payer and subscriber flags, lifetime
 * IAP revenue, and a map of IAP sums keyed by Long.
 */
package `in`.mellavo.admon.feature.historicalClient

import kotlinx.serialization.Serializable

@Serializable
data class UserData(
    var lastPurchaseTimeStamp: Long,
    var isUserPayer: Boolean,
    var isUserSubscriber: Boolean,
    var lifetimeIapRevenueSum: Double,
    var dayLevelIapSum: MutableMap<Long, Double>,
)
