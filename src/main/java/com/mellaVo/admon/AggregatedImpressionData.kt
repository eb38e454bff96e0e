/*
 * Immutable value pairing revenue sum, impression count and clicks with a midnight timestamp and
 * ad identifiers.
 */
package com.mellaVo.admon

data class AggregatedImpressionData(
    val midNightTimeStamp:Long,
    val adType: Long,
    val gamePlacement: Long,
    val mediationSource: Long,
    val adUnitName: String,
    val revenueSum: Double,
    val countOfImpressions: Long,
    val clicks: Long
)
