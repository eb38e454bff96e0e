package com.mellaVo.admon

/**
 * One AdUnitData row: an ad unit's requests, loads and load failures on one day.
 */
data class AdUnitData(
    val adUnitName: String,
    val midNightTimeStamp: Long,
    val requestCount: Long,
    val loadCount: Long,
    val loadFailCount: Long
)
