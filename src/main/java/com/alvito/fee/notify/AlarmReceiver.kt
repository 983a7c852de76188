/*
 * Receives the three alarm broadcasts that CourseScheduler arms and routes each one by its action.
 * A fire alarm posts the reminder card unless it is quiet and records the post in AlertStore. When
 * AlertConfig allows, it also puts up a live island and arms the first tick. Each tick re-posts
 * the island with a fresh title and arms the next tick, so the chain keeps going only while the
 * island is still showing and its end is still ahead. The end alarm clears the island.
 */
package com.alvito.fee.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.alvito.fee.core.AlertConfig
import com.alvito.fee.core.IslandTag

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action falls through and does nothing.
        when (intent.action) {
            CourseScheduler.ACTION_FIRE -> onFire(context, intent)
            CourseScheduler.ACTION_ISLAND_END -> onIslandEnd(context, intent)
            CourseScheduler.ACTION_ISLAND_TICK -> onIslandTick(context, intent)
        }
    }

    private fun onFire(context: Context, intent: Intent) {
        // A title is required, so a fire intent without one is dropped before any card or island
        // is posted.
        val title = intent.getStringExtra(CourseScheduler.EXTRA_TITLE) ?: return
        val body = intent.getStringExtra(CourseScheduler.EXTRA_BODY) ?: ""
        // The raw extra may be null; the normalized channel is used both for the card and for the
        // island check below.
        val channel = AlertConfig.normalizeChannel(intent.getStringExtra(CourseScheduler.EXTRA_CHANNEL))
        val key = intent.getStringExtra(CourseScheduler.EXTRA_KEY) ?: ""
        // quiet 的提醒不发可见卡片
        val quiet = intent.getBooleanExtra(CourseScheduler.EXTRA_QUIET, false)
        // 仅实际投出了卡片才登记(见 AlertStore.markPosted)
        if (!quiet && Notifier.post(context, channel, Notifier.stableId(key, title), title, body)) {
            AlertStore(context).markPosted(title)
        }

        // 可上岛时即时上岛, 成功后开 tick 续刷
        val end = intent.getLongExtra(CourseScheduler.EXTRA_END, 0L)
        // The sid and end are passed to canIsland as they arrive, even when they fall back to
        // empty and 0.
        val sid = intent.getStringExtra(CourseScheduler.EXTRA_SID) ?: ""
        val now = System.currentTimeMillis()
        if (!AlertConfig.canIsland(channel, sid, end, now)) return
        val start = intent.getLongExtra(CourseScheduler.EXTRA_START, 0L)
        val phase = intent.getStringExtra(CourseScheduler.EXTRA_PHASE) ?: ""
        val name = intent.getStringExtra(CourseScheduler.EXTRA_ISLAND_NAME) ?: ""
        val tag = IslandTag(sid, name, start, end, body)
        // The title is built from now, so it reflects the time left at the moment the alarm fires.
        val islandTitle = AlertConfig.islandTitle(title, phase, name, start, end, now)
        // The tick chain starts only if this post succeeded, so a failed post leaves no follow-up
        // alarm.
        if (Notifier.postIsland(context, sid, islandTitle, body, end, true)) {
            CourseScheduler.armIslandTick(context, tag)
        }
    }

    private fun onIslandEnd(context: Context, intent: Intent) {
        val sid = intent.getStringExtra(CourseScheduler.EXTRA_SID) ?: return
        // Only the island is cleared here; a pending tick stops on its own in onIslandTick once
        // the island is gone or the end has passed.
        Notifier.clearIsland(context, sid)
    }

    // 每分钟课中顶岛
    private fun onIslandTick(context: Context, intent: Intent) {
        val sid = intent.getStringExtra(CourseScheduler.EXTRA_SID) ?: return
        val name = intent.getStringExtra(CourseScheduler.EXTRA_ISLAND_NAME) ?: ""
        // tick intent 把开始时刻放在 EXTRA_ISLAND_START 下(见 CourseScheduler.islandTickIntent)
        val start = intent.getLongExtra(CourseScheduler.EXTRA_ISLAND_START, 0L)
        val end = intent.getLongExtra(CourseScheduler.EXTRA_END, 0L)
        val body = intent.getStringExtra(CourseScheduler.EXTRA_BODY) ?: ""
        // A tick with no sid or a non-positive end carries no usable island, so the chain stops
        // here without re-arming.
        if (sid.isBlank() || end <= 0) return
        val now = System.currentTimeMillis()

        // If Notifier reports no remaining time for this sid, the island is no longer showing and
        // the chain ends instead of posting it again.
        if (Notifier.islandRemainingMs(context, sid) == null) return
        if (now >= end) return

        // A null title from courseIslandTitle also ends the chain, because no next tick gets
        // armed.
        val islandTitle = AlertConfig.courseIslandTitle(name, start, end, now) ?: return
        val tag = IslandTag(sid, name, start, end, body)
        if (Notifier.postIsland(context, sid, islandTitle, body, end, true)) {
            CourseScheduler.armIslandTick(context, tag)
        }
    }
}
