/*
 * Wraps a single nullable Long named MAX, where null marks no value.
 */
package com.mellaVo.admon

data class GetMaxTimeStamp(
    val MAX:Long?
)
