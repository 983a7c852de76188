/*
 * Plain value holder for a count, sum, average and optional days.
 */
package com.alvito.fee.core

data class FeeForecast(
    val n: Int,
    val sum: Double,
    val avg: Double,
    val days: Double?,
)
