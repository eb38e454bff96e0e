package com.mellaVo.admon

/**
 * The getLifetime row: revenue, impressions and clicks summed over all days.
 */
data class GetLifetime(
    val revenueSum: Double?,
    val countOfImpressions: Long?,
    val clicks: Long?
)
