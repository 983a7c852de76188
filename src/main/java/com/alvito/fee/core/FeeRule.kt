package com.alvito.fee.core

/**
 * 一条提醒规则：on 为开关，min / days 为两个阈值。
 */
data class FeeRule(
    val key: String,
    val on: Boolean,
    val min: Double,  // 余额不足阈值；<=0 表示不启用余额判定
    val days: Double, // 可用天数不足阈值（天）；<=0 表示不启用天数判定
)
