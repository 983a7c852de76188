/*
 * Turns the saved payload into AlarmManager alarms. reschedule picks events through AlertConfig,
 * sweeps the 200 fire and end slots, arms one fire alarm per event by slot index, then one end
 * alarm per distinct island sid. Fire alarms are told apart by request code. End and tick alarms
 * share a fixed request code and are told apart by a per-sid data URI, so arming the same sid
 * again replaces its earlier alarm. The companion functions need only a Context, so AlarmReceiver
 * can arm ticks. Exact alarms are used when allowed; otherwise, or on SecurityException, inexact
 * allow-while-idle alarms are used.
 */
package com.alvito.fee.notify

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.alvito.fee.MainActivity
import com.alvito.fee.core.AlertConfig
import com.alvito.fee.core.AlertEvent
import com.alvito.fee.core.IslandTag

/**
 * 用 AlarmManager 按 AlertConfig 挑出的 AlertEvent 排提醒闹钟,
 * 并管理实况岛的收岛与 tick 闹钟。
 */
class CourseScheduler(private val context: Context, private val store: AlertStore) {
    private val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /** 按最新 payload 重排。返回最终排了几条。 */
    fun reschedule(): Int {
        val now = System.currentTimeMillis()
        val events = AlertConfig.pick(store.payload().events, now)
        // 先清掉 0..199 号提醒槽与收岛槽
        for (i in 0 until AlertConfig.MAX_EVENTS) {
            // The sweep always covers all 200 slots, so alarms left from a longer earlier schedule
            // are removed even when the new list is shorter.
            cancel(i, ACTION_FIRE)
            cancel(i, ACTION_ISLAND_END)
        }
        var n = 0
        for (e in events) {
            // Events past the 200th are dropped, and scheduledCount records only the ones actually
            // armed.
            if (n >= AlertConfig.MAX_EVENTS) break
            scheduleAt(n, e)
            n++
        }
        store.scheduledCount = n
        // 收岛闹钟: 每个岛在结束时刻收起, 按 sid 去重(取首个)
        val armed = HashSet<String>()
        for (e in events) {
            // armed.add returns false for a sid already seen, so only the first event's end is
            // used. An event whose end has passed gets no end alarm.
            if (e.end > now && e.sid.isNotEmpty() && armed.add(e.sid)) armIslandEnd(context, e.sid, e.end)
        }
        // tick 链由 onFire 发起, 这里不排
        return n
    }

    /** 取消全部闹钟 + 清 payload。 */
    fun cancelAll() {
        // 收掉全部事件岛与费用岛
        for (e in store.payload().events) {
            // An event without a sid never had an island, so there is nothing to clear.
            if (e.sid.isEmpty()) continue
            Notifier.clearIsland(context, e.sid)
        }
        // Fee islands are cleared through the sid derived from each fee rule key, whether or not
        // the payload lists them.
        for (k in AlertConfig.FEE_RULE_KEYS) Notifier.clearIsland(context, AlertConfig.feeIslandSid(k))
        for (i in 0 until AlertConfig.MAX_EVENTS) {
            cancel(i, ACTION_FIRE)
            cancel(i, ACTION_ISLAND_END)
        }
        store.scheduledCount = 0
        // With the payload emptied, later payload() calls see no events.
        store.payloadJson = ""
    }

    /**
     * PendingIntent matching ignores extras, so a lookup with e = null finds the alarm armed for
     * the same index and action. With noCreate set, the lookup returns null when none exists.
     * Otherwise FLAG_UPDATE_CURRENT swaps the new extras into an existing one.
     */
    private fun pendingIntent(index: Int, action: String, e: AlertEvent?, noCreate: Boolean): PendingIntent? {
        val intent = Intent(context, AlarmReceiver::class.java).apply {
            this.action = action
            if (e != null) {
                putExtra(EXTRA_TITLE, e.title)
                putExtra(EXTRA_BODY, e.body)
                putExtra(EXTRA_CHANNEL, e.channel)
                putExtra(EXTRA_KEY, e.key)
                putExtra(EXTRA_END, e.end)
                putExtra(EXTRA_SID, e.sid)
                putExtra(EXTRA_START, e.start)
                putExtra(EXTRA_PHASE, e.phase)
                putExtra(EXTRA_ISLAND_NAME, e.name)
                putExtra(EXTRA_QUIET, e.quiet)
            }
        }
        val flags = PendingIntent.FLAG_IMMUTABLE or
                if (noCreate) PendingIntent.FLAG_NO_CREATE else PendingIntent.FLAG_UPDATE_CURRENT
        return PendingIntent.getBroadcast(context, index, intent, flags)
    }

    private fun scheduleAt(index: Int, e: AlertEvent) {
        val pi = pendingIntent(index, ACTION_FIRE, e, false) ?: return
        try {
            // The wake channel uses setAlarmClock, whose show intent opens MainActivity; index +
            // 9100 gives each slot its own activity PendingIntent.
            if (e.channel == AlertConfig.CH_WAKE) {
                val piActivity = PendingIntent.getActivity(
                    context, index + 9100,
                    Intent(context, MainActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    },
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                am.setAlarmClock(AlarmManager.AlarmClockInfo(e.at, piActivity), pi)
            } else if (canExact()) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, e.at, pi)
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, e.at, pi)
            }
        } catch (_: SecurityException) {
            // On SecurityException the alarm falls back to an inexact one, and any failure of that
            // fallback is swallowed so one event cannot stop the loop in reschedule.
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, e.at, pi) } catch (_: Exception) {}
        }
    }

    private fun cancel(index: Int, action: String) {
        // The lookup never creates a PendingIntent, so an empty slot is skipped. The alarm is
        // cancelled and then the PendingIntent itself.
        val pi = pendingIntent(index, action, null, true) ?: return
        am.cancel(pi)
        pi.cancel()
    }

    /** 精确闹钟权限(Android 12+ 需检查)。 */
    fun canExact(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.canScheduleExactAlarms() else true

    companion object {
        const val ACTION_FIRE = "com.alvito.fee.ALARM_FIRE"

        // 收岛闹钟: 排在实况岛结束时刻
        const val ACTION_ISLAND_END = "com.alvito.fee.ISLAND_END"

        // tick 链: 课中定时刷新实况岛(见 AlarmReceiver.onIslandTick)
        const val ACTION_ISLAND_TICK = "com.alvito.fee.ISLAND_TICK"

        // 固定请求码; 不同 sid 靠 intent 的 data URI 区分
        private const val ISLAND_END_REQ = 0
        /**
         * Tick interval: one minute between island refreshes.
         */
        const val ISLAND_TICK_MS = 60_000L
        private const val ISLAND_TICK_REQ = 1

        private fun am(context: Context): AlarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        private fun canExact(context: Context): Boolean =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am(context).canScheduleExactAlarms() else true

        private fun islandEndIntent(context: Context, sid: String): Intent =
            Intent(context, AlarmReceiver::class.java).apply {
                action = ACTION_ISLAND_END
                // Uri.encode keeps the whole sid in one path segment, and the data URI gives each
                // sid its own PendingIntent under the shared request code.
                data = Uri.parse("zcst://island/" + Uri.encode(sid))
                putExtra(EXTRA_SID, sid)
            }

        /** 排一发收岛闹钟。end 已过或 sid 空则跳过。 */
        fun armIslandEnd(context: Context, sid: String, end: Long) {
            if (sid.isEmpty() || end <= System.currentTimeMillis()) return
            // Any failure while arming is swallowed, so callers in the receiver never see an
            // exception.
            try {
                val pi = PendingIntent.getBroadcast(context, ISLAND_END_REQ,
                    islandEndIntent(context, sid), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                val mgr = am(context)
                try {
                    if (canExact(context)) mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, end, pi)
                    else mgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, end, pi)
                } catch (_: SecurityException) {
                    mgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, end, pi)
                }
            } catch (_: Exception) {
            }
        }

        /** 取消某 sid 的收岛闹钟(NO_CREATE 取不到则无操作)。 */
        fun disarmIslandEnd(context: Context, sid: String) {
            if (sid.isEmpty()) return
            // Matching needs the same action, data URI and component, which islandEndIntent
            // rebuilds from the sid alone.
            val pi = PendingIntent.getBroadcast(context, ISLAND_END_REQ,
                islandEndIntent(context, sid), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE) ?: return
            am(context).cancel(pi)
            pi.cancel()
        }

        private fun islandTickIntent(
            context: Context,
            sid: String,
            name: String = "",
            start: Long = 0L,
            end: Long = 0L,
            body: String = "",
        ): Intent {
            return Intent(context, AlarmReceiver::class.java).apply {
                action = ACTION_ISLAND_TICK
                // The tick URI differs from the end URI, so a sid's tick and end alarms never
                // replace each other.
                data = Uri.parse("zcst://island-tick/" + Uri.encode(sid))
                putExtra(EXTRA_SID, sid)
                putExtra(EXTRA_ISLAND_NAME, name)
                putExtra(EXTRA_ISLAND_START, start)
                putExtra(EXTRA_END, end)
                putExtra(EXTRA_BODY, body)
            }
        }

        /** 请求 delayMs(至少 1 秒)后回调同一实况岛。 */
        fun armIslandTick(context: Context, tag: IslandTag, delayMs: Long = ISLAND_TICK_MS) {
            if (tag.sid.isBlank()) return
            val now = System.currentTimeMillis()
            // 已过结束时刻不再排
            if (tag.end <= now) return
            try {
                val pi = PendingIntent.getBroadcast(context, ISLAND_TICK_REQ,
                    islandTickIntent(context, tag.sid, tag.name, tag.start, tag.end, tag.body),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                // For example, delayMs = 0 is raised to 1 000, so the tick fires at now + 1 s.
                val at = now + delayMs.coerceAtLeast(1_000L)
                val mgr = am(context)
                // allowWhileIdle: 休眠中也能触发
                try {
                    if (canExact(context)) mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
                    else mgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
                } catch (_: SecurityException) {
                    mgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi) // 无精确权限 → 降级非精确
                }
            } catch (_: Exception) {
            }
        }

        /** 取消某 sid 的 tick。 */
        fun disarmIslandTick(context: Context, sid: String) {
            if (sid.isEmpty()) return
            // Only the sid is passed, which still matches the armed tick, because the other values
            // are extras and extras are ignored in matching.
            val pi = PendingIntent.getBroadcast(context, ISLAND_TICK_REQ,
                islandTickIntent(context, sid), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE) ?: return
            am(context).cancel(pi)
            pi.cancel()
        }

        const val EXTRA_TITLE = "title"
        const val EXTRA_BODY = "body"
        const val EXTRA_CHANNEL = "channel"
        const val EXTRA_KEY = "key"
        const val EXTRA_END = "end"
        const val EXTRA_SID = "sid"
        const val EXTRA_ISLAND_NAME = "islandName"
        const val EXTRA_QUIET = "quiet"
        const val EXTRA_START = "start"
        const val EXTRA_ISLAND_START = "islandStart"
        const val EXTRA_PHASE = "phase"
    }
}
