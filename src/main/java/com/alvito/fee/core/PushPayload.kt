/*
 * Holds pulled alert events, fee rules keyed by string, a generation timestamp and a course flag;
 * EMPTY is all-empty.
 */
package com.alvito.fee.core

/**
 * 推送拉取结果
 * events: 事件列表
 * rules: key → 规则
 */
data class PushPayload(
    val events: List<AlertEvent>,
    val rules: Map<String, FeeRule>,
    val generatedAt: Long,
    val course: Boolean = false,
) {
    companion object {
        val EMPTY = PushPayload(emptyList(), emptyMap(), 0L, false)
    }
}
