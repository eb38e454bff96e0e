/*
 * Wraps one nullable Double average revenue, which is null when no average exists.
 */
package com.mellaVo.admon

data class GetNImpressionRevenueAverage(
    val average_revenue:Double?
)
