/*
 * Holds one reminder event: delivery time, text, channel, and island fields that stay empty unless
 * allowed.
 */
package com.alvito.fee.core

data class AlertEvent(
    val at: Long,
    val title: String,
    val body: String,
    val channel: String,
    val key: String,
    // 上岛字段（0/空 = 不上岛）。
    val end: Long = 0,
    val sid: String = "",
    // 课程开始时刻与岛阶段。
    val start: Long = 0,
    val phase: String = "",
    // 课程名，用于动态岛标题。
    val name: String = "",
    val quiet: Boolean = false,
)
