/*
 * Immutable value for one ad impression: type, placement, mediation source, revenue and timestamp.
 */
package com.mellaVo.admon

data class ImpressionLevelData(
    val adType: Long,
    val gamePlacement: Long,
    val mediationSource: Long,
    val revenue: Double,
    val timeStamp: Long,
)
