/*
 * Immutable value pairing puzzle count, clear time and wallet balance with a midnight timestamp.
 */
package com.mellaVo.admon

data class AggregatedGameData(
    val midNightTimeStamp:Long,
    val puzzleCount: Long,
    val puzzleClearTime: Long,
    val walletBalance: Long
)
