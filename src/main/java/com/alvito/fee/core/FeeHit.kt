package com.alvito.fee.core

/**
 * 一条命中记录。
 */
data class FeeHit(
    val key: String,
    val label: String,
    val unit: String,
    val value: Double,
    val days: Double?,
    val n: Int,
    /** "balance"=余额不足；"days"=可用天数不足 */
    val reason: String,
    val min: Double,
)
