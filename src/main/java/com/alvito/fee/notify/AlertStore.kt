/*
 * Wraps one private SharedPreferences file that holds the alert payload JSON, the alarm count from
 * the last reschedule, the last sync time and two kinds of dedup records. Each fee record is one
 * entry per key whose value is "day|reason", so a new day or a different reason no longer matches.
 * Each posted record maps a title hash to the time it was posted and expires after
 * POSTED_WINDOW_MS. All writes use apply().
 */
package com.alvito.fee.notify

import android.content.Context
import android.content.SharedPreferences
import com.alvito.fee.Const
import com.alvito.fee.core.AlertConfig
import com.alvito.fee.core.PushPayload

/**
 * 提醒相关的本地持久化: payload JSON、已排闹钟条数、同步时间与去重登记。
 */
class AlertStore(context: Context) {
    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences(Const.PREFS, Context.MODE_PRIVATE)

    var payloadJson: String
        get() = sp.getString(KEY_PAYLOAD, "") ?: ""
        set(v) { sp.edit().putString(KEY_PAYLOAD, v).apply() }

    /**
     * A blank saved string is passed to AlertConfig.parse as null rather than as an empty string.
     */
    fun payload(): PushPayload = AlertConfig.parse(payloadJson.ifBlank { null })

    /** 最近一次排上的闹钟条数。 */
    var scheduledCount: Int
        get() = sp.getInt(KEY_COUNT, 0)
        set(v) { sp.edit().putInt(KEY_COUNT, v).apply() }

    /** 最近一次同步的时间(ms), 0=从未。 */
    var lastSyncAt: Long
        get() = sp.getLong(KEY_SYNC_AT, 0L)
        set(v) { sp.edit().putLong(KEY_SYNC_AT, v).apply() }

    /** 费用提醒是否已对该 key 在 dayStamp 这天以同一 reason 登记过。 */
    fun feeAlreadyNotifiedToday(key: String, reason: String, dayStamp: String): Boolean =
        (sp.getString(KEY_FEE_PREFIX + key, "") ?: "") == "$dayStamp|$reason"

    /**
     * This overwrites the earlier record for the key, so only the latest day and reason are kept
     * per key; stamp D with reason R is stored as "D|R".
     */
    fun markFeeNotified(key: String, reason: String, dayStamp: String) {
        sp.edit().putString(KEY_FEE_PREFIX + key, "$dayStamp|$reason").apply()
    }

    /** 清光全部费用去重登记。 */
    fun clearFeeNotified() {
        val ed = sp.edit()
        // Keys come from a snapshot of all entries, and the removals are committed together in one
        // editor batch.
        for (key in sp.all.keys) if (key.startsWith(KEY_FEE_PREFIX)) ed.remove(key)
        ed.apply()
    }

    /** 同题提醒是否在 POSTED_WINDOW_MS 内登记过已投出。 */
    fun wasPostedRecently(title: String, now: Long = System.currentTimeMillis()): Boolean =
        isRecent(sp.getLong(keyPosted(title), 0L), now)

    /** 登记同题提醒已投出, 顺带清掉过期的登记。 */
    fun markPosted(title: String, now: Long = System.currentTimeMillis()) {
        val ed = sp.edit()
        for (key in sp.all.keys) {
            // Entries that are expired, future-dated or 0 are pruned on each post, so records for
            // old titles do not pile up.
            if (key.startsWith(KEY_POSTED_PREFIX) && !isRecent(sp.getLong(key, 0L), now)) ed.remove(key)
        }
        ed.putLong(keyPosted(title), now).apply()
    }

    /**
     * The key uses the title's hashCode, so two titles with equal hashes share one record.
     */
    private fun keyPosted(title: String) = KEY_POSTED_PREFIX + title.hashCode()

    companion object {
        const val KEY_PAYLOAD = "alert_payload"
        const val KEY_COUNT = "alert_scheduled_count"
        const val KEY_SYNC_AT = "alert_sync_at"
        const val KEY_FEE_PREFIX = "fee_notified_"
        const val KEY_POSTED_PREFIX = "posted_"
        // 30 分钟
        const val POSTED_WINDOW_MS = 30L * 60_000L

        // With the 30-minute window, an `at` 29 minutes before now returns true and 30 minutes
        // before returns false. An `at` after now makes the difference negative and returns false,
        // and at = 0 also returns false.
        fun isRecent(at: Long, now: Long, windowMs: Long = POSTED_WINDOW_MS): Boolean =
            at > 0 && (now - at) >= 0 && (now - at) < windowMs
    }
}
