/*
 * Pulls fee readings out of an overview JSON string by descending into bindings.fee.snapshot. It
 * first indexes each meter's week usage series by key, then walks balanceList and pairs each entry
 * with the series under the same key. Malformed JSON or any missing container yields an empty list
 * instead of an exception. needLogin separately reads a top-level boolean flag from the same kind
 * of string.
 */
package com.alvito.fee.core

import org.json.JSONObject

/**
 * overview 响应解析。
 *
 * 返回元素的 `value` 保留 Double? 语义：null 表示"无数字读数"，
 * 调用方决定显示为 0 还是抑制显示。
 *
 * 解析为健壮侧：坏 JSON / 字段缺失一律返回空集。
 */
object Overview {

    data class FeeInput(
        val key: String,
        val label: String,
        val unit: String,
        /** 最新读数；null = 无数字读数 */
        val value: Double?,
        /** 来自 snapshot.meters 的 week 用量序列，非有限值记为 0 */
        val week: List<Double>,
    )

    /** 从缓存/响应 json 里抽出 bindings.fee.snapshot.balanceList */
    fun parseFees(json: String?): List<FeeInput> {
        if (json.isNullOrBlank()) return emptyList()
        val root = try { JSONObject(json) } catch (_: Exception) { return emptyList() }
        val fee = root.optJSONObject("bindings")?.optJSONObject("fee") ?: return emptyList()
        val snap = fee.optJSONObject("snapshot") ?: return emptyList()
        // 先把每个表的 week 序列按 key 建表（snapshot.meters），再配对到 balanceList 的最新 value
        val weekBy = HashMap<String, List<Double>>()
        snap.optJSONArray("meters")?.let { arr ->
            for (i in 0 until arr.length()) {
                val m = arr.optJSONObject(i) ?: continue
                val mk = m.optString("key", "")
                if (mk.isEmpty()) continue
                // A meter without a week array is skipped entirely, so its balance entry later
                // gets an empty week list; non-object points are dropped, which shortens the
                // series.
                val wk = m.optJSONArray("week")?.let { wa ->
                    ArrayList<Double>(wa.length()).apply {
                        for (j in 0 until wa.length()) {
                            val p = wa.optJSONObject(j) ?: continue
                            add(p.optDouble("use", Double.NaN).let { x -> if (x.isNaN() || x.isInfinite()) 0.0 else x })
                        }
                    }
                } ?: continue
                // If two meters share a key, the later series overwrites the earlier one.
                weekBy[mk] = wk
            }
        }
        val out = ArrayList<FeeInput>()
        // Even when meters were parsed, a missing balanceList produces no results.
        val arr = snap.optJSONArray("balanceList") ?: return emptyList()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val key = o.optString("key", "")
            if (key.isEmpty()) continue
            // value 字段：null、缺失或非有限值表示"无数字读数"
            val rawV: Double? = if (o.isNull("value") || !o.has("value")) null
                else o.optDouble("value", Double.NaN).let { if (it.isNaN() || it.isInfinite()) null else it }
            // A non-numeric value such as "abc" falls back to NaN and becomes null. The label
            // defaults to the key and the unit to an empty string.
            out.add(FeeInput(
                key = key,
                label = o.optString("label", key),
                unit = o.optString("unit", ""),
                value = rawV,
                week = weekBy[key] ?: emptyList(),
            ))
        }
        return out
    }

    /** 是否有 needLogin 标记（会话过期信号） */
    fun needLogin(json: String?): Boolean {
        if (json.isNullOrBlank()) return false
        // Malformed JSON counts as no login being needed.
        return try { JSONObject(json).optBoolean("needLogin", false) } catch (_: Exception) { false }
    }
}
