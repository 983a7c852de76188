/*
 * Turns a pushed JSON payload into reminder events and fee threshold rules, and decides which
 * events may show as a timed island. parse reads the root and hands each events element to
 * parseEvent and the rules object to parseRules. serialize writes the same fields back so a stored
 * string can be parsed again, and merge reuses the course events of a stored payload when the new
 * one has none. canIsland is the single gate behind parseEvent, feeIsland and welcomeIsland, and
 * pick then drops stale events and orders the rest. No state is held between calls.
 */
package com.alvito.fee.core

import org.json.JSONArray
import org.json.JSONObject

object AlertConfig {
    const val CH_COURSE = "course"
    const val CH_FEE = "fee"
    const val CH_WAKE = "wake"
    const val CH_SYSTEM = "system"
    const val CH_ISLAND = "island"
    const val CH_WELCOME = "welcome"

    /**
     * normalizeChannel maps any channel missing from this list to CH_SYSTEM.
     */
    val CHANNELS: List<String> = listOf(CH_COURSE, CH_FEE, CH_WAKE, CH_SYSTEM, CH_ISLAND, CH_WELCOME)

    // 上岛最长有效期：6h。
    const val MAX_ISLAND_MS = 6 * 60 * 60 * 1000L
    // 欢迎岛保活时长。
    const val WELCOME_ISLAND_MS = 90_000L
    const val WELCOME_ISLAND_SID = "welcome"

    // 待提醒窗口：at 早于 now - STALE 的按"错过"丢弃。
    const val STALE_MS = 60_000L
    /**
     * This is the default cap on how many events pick returns.
     */
    const val MAX_EVENTS = 200

    // 岛阶段取值。
    const val PHASE_DURING = "during"
    const val PHASE_BEFORE = "before"
    /** 电费进度岛的持有时长。 */
    const val FEE_ISLAND_HOLD_MS = MAX_ISLAND_MS

    /**
     * Only these channels can pass canIsland, so wake and system events never keep island fields.
     */
    val ISLAND_CHANNELS: List<String> = listOf(CH_COURSE, CH_FEE, CH_WELCOME)

    fun normalizeChannel(raw: String?): String =
        if (raw != null && raw in CHANNELS) raw else CH_SYSTEM

    /** 仅 course/fee/welcome 且有 sid 的事件能上岛；要求 end>now 且 end-now ≤6h。 */
    fun canIsland(channel: String, sid: String, end: Long, now: Long): Boolean =
        channel in ISLAND_CHANNELS && sid.isNotBlank() && end > now && end - now <= MAX_ISLAND_MS

    /**
     * 听课岛动态标题：距上下课取整到"分钟"（ceil，最少 1 分钟）。
     * 课程未开始/未结束才有倒数；已过 end 或无课程名返回 null。
     */
    fun courseIslandTitle(name: String, start: Long, end: Long, now: Long): String? {
        if (name.isBlank()) return null
        // Before start the countdown targets start, and between start and end it targets end; a
        // zero start goes straight to the end countdown. Example: start = now + 90_001 gives
        // minutesLeft 2, which yields "还有 2 分钟上课 · name".
        return when {
            start > 0 && now < start -> "还有 ${minutesLeft(start - now)} 分钟上课 · $name"
            end > 0 && now < end -> "还有 ${minutesLeft(end - now)} 分钟下课 · $name"
            else -> null
        }
    }

    /**
     * 岛标题统一出口：带 phase 的事件按 now 算课程倒数；
     * 无 phase 或算不出倒数时返回原标题。
     */
    fun islandTitle(title: String, phase: String, name: String, start: Long, end: Long, now: Long): String {
        // Phase only has to be non-empty and is not compared with PHASE_DURING or PHASE_BEFORE. A
        // null from courseIslandTitle, caused by a blank name or a passed end, falls back to the
        // stored title.
        if (phase.isNotEmpty()) courseIslandTitle(name, start, end, now)?.let { return it }
        return title
    }

    fun islandTitle(e: AlertEvent, now: Long): String = islandTitle(e.title, e.phase, e.name, e.start, e.end, now)

    /** 剩余毫秒 → 分钟，ceil 且至少 1（余 1ms 也算 1 分钟）。 */
    internal fun minutesLeft(ms: Long): Long = if (ms <= 0) 1L else (ms + 59_999L) / 60_000L

    /** 阈值轮询规则键：充电费 + 寝室冷热水。 */
    val FEE_RULE_KEYS = listOf("electricity", "cold_water", "hot_water")

    /** 进度岛 sid：`fee|<规则键>`。 */
    fun feeIslandSid(key: String) = "fee|$key"

    /**
     * 单槽进度岛：仅 fee 通道且规则键合法时给出 (sid, end)。
     */
    fun feeIsland(channel: String, key: String, now: Long): Pair<String, Long>? {
        // The key is checked against FEE_RULE_KEYS. Example: "electricity" gives sid
        // "fee|electricity" and end = now + 6h, which still passes because canIsland allows end -
        // now equal to MAX_ISLAND_MS.
        if (channel != CH_FEE || key !in FEE_RULE_KEYS) return null
        val sid = feeIslandSid(key)
        val end = now + FEE_ISLAND_HOLD_MS
        return if (canIsland(channel, sid, end, now)) sid to end else null
    }

    /** 欢迎岛 sid/end；end = now + WELCOME_ISLAND_MS。 */
    fun welcomeIsland(now: Long): Pair<String, Long>? {
        val end = now + WELCOME_ISLAND_MS
        // The fixed sid and the 90 s hold go through the same canIsland gate as every other
        // island.
        return if (canIsland(CH_WELCOME, WELCOME_ISLAND_SID, end, now)) WELCOME_ISLAND_SID to end else null
    }

    /**
     * 多岛回包 → 多岛请求。
     * 空输入或解析失败 = null；显式空数组 = emptyList。
     */
    fun parseFeeIslands(json: String?): List<FeeIslandReq>? {
        val s = json?.trim() ?: ""
        // Null and whitespace-only input both return null here, which keeps them distinct from an
        // explicit "[]".
        if (s.isEmpty()) return null
        // Any text that is not a JSON array, including a JSON object, returns null.
        val arr = try { JSONArray(s) } catch (e: Exception) { return null }
        if (arr.length() == 0) return emptyList()
        val out = ArrayList<FeeIslandReq>(FEE_RULE_KEYS.size)
        for (i in 0 until arr.length()) {
            // Non-object elements and blank keys are skipped, and title and body default to empty.
            // Keys are not checked against FEE_RULE_KEYS at this point.
            val o = arr.optJSONObject(i) ?: continue
            // 长度截尾仅防御内存。
            val key = o.optString("key", "").trim().take(64)
            if (key.isEmpty()) continue
            out.add(FeeIslandReq(key, o.optString("title", "").trim().take(120), o.optString("body", "").trim().take(400)))
        }
        // 有元素却全被跳过 → 当作解析失败。
        return if (out.isEmpty()) null else out
    }

    /**
     * 解析推送回包为 payload 对象。
     * 解析异常/空输入都返回 [PushPayload.EMPTY]（不抛）。
     */
    fun parse(json: String?): PushPayload {
        if (json.isNullOrBlank()) return PushPayload.EMPTY
        val root = try {
            JSONObject(json)
        } catch (e: Exception) {
            return PushPayload.EMPTY
        }
        val events = mutableListOf<AlertEvent>()
        // A missing "events" array leaves the list empty. Elements that are not objects, or that
        // parseEvent rejects, are dropped without error.
        val arr = root.optJSONArray("events")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                parseEvent(o)?.let { events += it }
            }
        }
        val rules = parseRules(root.optJSONObject("rules"))
        return PushPayload(
            events = events,
            rules = rules,
            generatedAt = root.optLong("generatedAt", 0),
            // 不带 course 字段时回落为"events 非空"。
            course = root.optBoolean("course", events.isNotEmpty())
        )
    }

    /**
     * 合并：next 带课程快照 → 原样用；否则延用 prevJson 里的课程事件（其余字段取 next）。
     */
    fun merge(prevJson: String?, next: PushPayload): PushPayload {
        // Example: if next.course is false and prev holds 3 events, the result keeps next's rules
        // and generatedAt but uses prev's 3 events. If next.course is true, next is used as is,
        // even when its event list is empty.
        if (next.course) return next
        val prev = parse(prevJson)
        if (prev.events.isEmpty()) return next
        return next.copy(events = prev.events)
    }

    /** 序列化 payload 为 JSON 字符串（与 [parse] 对称）。 */
    fun serialize(p: PushPayload): String {
        // Island fields are written as stored. Because parseEvent measures them against at, a
        // round trip keeps them only while end - at stays within six hours.
        val obj = JSONObject()
        obj.put("generatedAt", p.generatedAt)
        obj.put("course", p.course)
        val arr = JSONArray()
        for (e in p.events) {
            val eo = JSONObject()
            eo.put("at", e.at)
            eo.put("title", e.title)
            eo.put("body", e.body)
            eo.put("channel", e.channel)
            eo.put("key", e.key)
            eo.put("end", e.end)
            eo.put("sid", e.sid)
            eo.put("start", e.start)
            eo.put("phase", e.phase)
            eo.put("name", e.name)
            eo.put("quiet", e.quiet)
            arr.put(eo)
        }
        obj.put("events", arr)
        val rulesObj = JSONObject()
        // Every map key is written out, but parseRules reads back only the keys in FEE_RULE_KEYS.
        for ((k, r) in p.rules) {
            val ruleObj = JSONObject()
            ruleObj.put("on", r.on)
            ruleObj.put("min", r.min)
            ruleObj.put("days", r.days)
            rulesObj.put(k, ruleObj)
        }
        obj.put("rules", rulesObj)
        return obj.toString()
    }

    /** 解析单个事件；缺 at 或 title 视为脏数据返回 null。 */
    fun parseEvent(o: JSONObject): AlertEvent? {
        val at = o.optLong("at", 0)
        // A missing, zero or negative at rejects the event.
        if (at <= 0) return null
        val title = o.optString("title", "")
        if (title.isBlank()) return null
        // 未知 channel 降级进 system；不能上岛的事件清空岛字段。
        val rawEnd = o.optLong("end", 0)
        val rawSid = o.optString("sid", "").trim().take(64)
        val channel = normalizeChannel(o.optString("channel", ""))
        // The event's own at stands in for now. Example: at = 1000 with end = 1000 + 7h fails the
        // check, so end, sid, start and phase are cleared while name and quiet are kept.
        val onIsland = canIsland(channel, rawSid, rawEnd, at)
        return AlertEvent(
            at = at,
            title = title.trim().take(120),
            body = o.optString("body", "").trim().take(400),
            channel = channel,
            key = o.optString("key", "").trim().take(64),
            end = if (onIsland) rawEnd else 0L,
            sid = if (onIsland) rawSid else "",
            start = if (onIsland) o.optLong("start", 0) else 0L,
            // phase 只对上岛事件保留。
            phase = if (onIsland) o.optString("phase", "").trim().take(16) else "",
            name = o.optString("name", "").trim().take(120),
            quiet = o.optBoolean("quiet", false),
        )
    }

    /** 解析 rules map；非法数字统一规整为 0.0。 */
    fun parseRules(o: JSONObject?): Map<String, FeeRule> {
        if (o == null) return emptyMap()
        val out = mutableMapOf<String, FeeRule>()
        // 只解析已知的规则键。
        for (key in FEE_RULE_KEYS) {
            val rule = o.optJSONObject(key) ?: continue
            val on = rule.optBoolean("on", false)
            // Non-finite values are reset to 0.0 so threshold comparisons stay defined.
            val min = rule.optDouble("min", 0.0).let { if (it.isInfinite() || it.isNaN()) 0.0 else it }
            val days = rule.optDouble("days", 0.0).let { if (it.isInfinite() || it.isNaN()) 0.0 else it }
            out[key] = FeeRule(key = key, on = on, min = min, days = days)
        }
        return out
    }

    /**
     * 取 at 晚于 now - [staleMs] 的事件，更早的按错过丢。
     * 按 [at] 升序返回，最多 [max] 条。
     */
    fun pick(
        events: List<AlertEvent>,
        now: Long,
        max: Int = MAX_EVENTS,
        staleMs: Long = STALE_MS,
    ): List<AlertEvent> {
        // The filter is strictly after the window start. With now = 120_000 and staleMs = 60_000,
        // an event at 60_000 is dropped and one at 60_001 is kept. A negative max gives an empty
        // list, and the stable sort keeps input order for equal at.
        val windowStart = now - staleMs
        return events
            .filter { it.at > windowStart }
            .sortedBy { it.at }
            .take(max.coerceAtLeast(0))
    }

    /** 人读摘要：例 "3 条待提醒，阈值 2 项开着"。 */
    fun describe(p: PushPayload): String {
        val n = p.events.size
        // A rule is counted whenever on is true, whatever its min or days.
        val enabledCount = p.rules.values.count { it.on }
        return "$n 条待提醒，阈值 $enabledCount 项开着"
    }
}
