package com.alvito.fee.core

/**
 * 缩岛条目的节点标记。
 *
 * sid   缩岛条目 id
 * name  课程名
 * start 开始时间戳（ms）
 * end   结束时间戳（ms）
 */
data class IslandTag(
    val sid: String,
    val name: String,
    val start: Long,
    val end: Long,
    /** 条目正文 */
    val body: String,
)
