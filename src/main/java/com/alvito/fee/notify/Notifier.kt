/*
 * Builds and posts the app's notifications: it registers six channels, posts one-off alerts, and
 * manages ongoing "island" notifications that ask the system for promotion. Each island is keyed
 * by a sid, which is hashed into a notification id, so posting again for the same sid replaces the
 * earlier island. postIsland checks the phone's capability and the app's permission, posts, then
 * arms an end alarm through CourseScheduler, while clearIsland cancels the notification and
 * disarms both alarms. The only state shared between calls is the system's list of active
 * notifications, which islandRemainingMs reads back.
 */
package com.alvito.fee.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.alvito.fee.Const
import com.alvito.fee.MainActivity
import com.alvito.fee.R
import com.alvito.fee.core.AlertConfig
import com.alvito.fee.core.FeeIslandReq

object Notifier {

    /**
     * Serves twice: as the modulus in stableId, so its results fall in 0..99999, and as the offset
     * in islandId, so island ids fall in 100000..199999.
     */
    private const val ISLAND_ID_BASE = 100000

    /**
     * Every notification uses request code 0 with FLAG_UPDATE_CURRENT, so they all share one
     * PendingIntent, refreshed on each call.
     */
    private fun tapIntent(context: Context): PendingIntent {
        val open = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        return PendingIntent.getActivity(
            context, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Sound and vibration must be set before the channel is created, because the app can't change
     * them on an existing channel.
     */
    private fun loud(ch: NotificationChannel): NotificationChannel = ch.apply {
        enableVibration(true)
        // If no default sound can be resolved, setSound is skipped and the channel keeps its
        // built-in default.
        defaultNotificationSound()?.let { uri ->
            setSound(
                uri,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
        }
    }

    /**
     * Clears both sound and vibration, so channelLevel reports these channels as "silent" unless
     * the user changes them.
     */
    private fun quiet(ch: NotificationChannel): NotificationChannel = ch.apply {
        enableVibration(false)
        setSound(null, null)
    }

    /**
     * Any failure in the lookup becomes null, which makes loud skip setSound instead of throwing.
     */
    private fun defaultNotificationSound(): Uri? = try {
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    } catch (e: Exception) {
        null
    }

    /** Idempotent: only channels that don't exist yet are created. */
    fun ensureChannels(context: Context) {
        // Without a NotificationManager, no channels are created and the method returns quietly.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // The filter keeps only missing ids, so settings changed here never reach a channel that
        // already exists on the phone.
        val list = listOf(
            loud(
                NotificationChannel(AlertConfig.CH_COURSE, context.getString(R.string.ch_course),
                    NotificationManager.IMPORTANCE_HIGH)
                    .apply { description = context.getString(R.string.ch_course_desc); lockscreenVisibility = Notification.VISIBILITY_PUBLIC },
            ),
            loud(
                NotificationChannel(AlertConfig.CH_FEE, context.getString(R.string.ch_fee),
                    NotificationManager.IMPORTANCE_HIGH)
                    .apply { description = context.getString(R.string.ch_fee_desc); lockscreenVisibility = Notification.VISIBILITY_PUBLIC },
            ),
            loud(
                NotificationChannel(AlertConfig.CH_WAKE, context.getString(R.string.ch_wake),
                    NotificationManager.IMPORTANCE_HIGH)
                    .apply { description = context.getString(R.string.ch_wake_desc); lockscreenVisibility = Notification.VISIBILITY_PUBLIC },
            ),
            quiet(
                NotificationChannel(AlertConfig.CH_SYSTEM, context.getString(R.string.ch_system),
                    NotificationManager.IMPORTANCE_LOW)
                    .apply { description = context.getString(R.string.ch_system_desc) },
            ),
            quiet(
                NotificationChannel(AlertConfig.CH_ISLAND, context.getString(R.string.ch_island),
                    NotificationManager.IMPORTANCE_LOW)
                    .apply { description = context.getString(R.string.ch_island_desc); lockscreenVisibility = Notification.VISIBILITY_PUBLIC },
            ),
            quiet(
                NotificationChannel(AlertConfig.CH_WELCOME, context.getString(R.string.ch_welcome),
                    NotificationManager.IMPORTANCE_LOW)
                    .apply { description = context.getString(R.string.ch_welcome_desc); lockscreenVisibility = Notification.VISIBILITY_PUBLIC },
            ),
        ).filter { nm.getNotificationChannel(it.id) == null }
        // Calls the manager only when something is missing, which lets callers invoke this method
        // before every post.
        if (list.isNotEmpty()) nm.createNotificationChannels(list)
    }

    /**
     * Hashes the key, or the title when the key is empty, then masks the sign bit so the value is
     * non-negative. For example, a hash of -5 becomes 2147483643, and 2147483643 % 100000 = 83643.
     * Different keys can land on the same id.
     */
    fun stableId(key: String, title: String): Int =
        ((key.ifEmpty { title }).hashCode() and 0x7fffffff) % ISLAND_ID_BASE

    /**
     * The "island|" prefix means the key is never empty, so the empty title is never used.
     */
    fun islandId(sid: String): Int = ISLAND_ID_BASE + stableId("island|$sid", "")

    /** Whether this phone can show Dynamic Island with the current settings. */
    fun islandSupported(context: Context): Boolean =
        IslandSupport.capable(context)

    /**
     * Posts an ongoing, promotion-requested notification on the "island" channel
     * for [sid] that ends at [end]. Returns false when [sid] is blank, [end] has
     * already passed, the phone isn't capable, notifications are off, or posting
     * is refused.
     */
    fun postIsland(
        context: Context,
        sid: String,
        title: String,
        body: String,
        end: Long,
        countdown: Boolean = false,
    ): Boolean {
        // The cheap argument checks come first. An end time at or before now is refused, so no
        // island is posted that is already over.
        if (sid.isBlank() || end <= System.currentTimeMillis()) return false
        if (!islandSupported(context)) return false
        // Makes sure the "island" channel exists before the builder posts on it.
        ensureChannels(context)
        if (!allowed(context)) return false
        val builder = NotificationCompat.Builder(context, AlertConfig.CH_ISLAND)
            .setSmallIcon(R.drawable.ic_notify_bell)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(tapIntent(context))
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)  // don't re-buzz when we set a new when
            .setShowWhen(true)
            .setWhen(end)

        // With when set to the end time, a chronometer counting down shows the time remaining
        // until the end.
        if (countdown) {
            // Show a running countdown to the end time instead of a timestamp.
            builder.setUsesChronometer(true)
            builder.setChronometerCountDown(true)
        }

        // The extras flag is added to the built Notification, after build().
        val notification = builder
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // Ask the system to promote this ongoing notification.
        notification.extras.putBoolean(Const.EXTRA_REQUEST_PROMOTED_ONGOING, true)
        // The end alarm is armed only after notify succeeds. If permission is missing, notify
        // throws SecurityException, the method returns false, and no alarm is armed.
        return try {
            NotificationManagerCompat.from(context).notify(islandId(sid), notification)
            // Schedule the island's removal at its end time.
            CourseScheduler.armIslandEnd(context, sid, end)
            true
        } catch (e: SecurityException) { false }
    }

    /**
     * Dismiss the island for [sid] and disarm its end and tick alarms.
     * Returns true if one was actually up.
     */
    fun clearIsland(context: Context, sid: String): Boolean {
        if (sid.isEmpty()) return false
        // This has to be read before cancel, because once the notification is cancelled it is no
        // longer active.
        val wasUp = islandRemainingMs(context, sid) != null
        NotificationManagerCompat.from(context).cancel(islandId(sid))
        // Both alarms are disarmed even when no island was up, so stale alarms are cleared as
        // well.
        CourseScheduler.disarmIslandEnd(context, sid)
        CourseScheduler.disarmIslandTick(context, sid)
        return wasUp
    }

    /** Milliseconds left on this island, or null if it isn't up. */
    fun islandRemainingMs(context: Context, sid: String): Long? = try {
        // Reads the when of the active island (its end time) and subtracts now. The result can be
        // negative if the island is still showing after its end; any exception is treated as "not
        // up".
        val id = islandId(sid)
        NotificationManagerCompat.from(context).activeNotifications
            .firstOrNull { it.id == id }?.notification?.`when`
            ?.minus(System.currentTimeMillis())
    } catch (e: Exception) { null }

    /** Posts the fee island for [key], unless one is already up with more than
     *  three hours left. */
    private fun ensureFeeIsland(context: Context, key: String, title: String, body: String) {
        // An empty title posts nothing.
        if (title.isEmpty()) return
        val now = System.currentTimeMillis()
        // When AlertConfig has no island for this key at this moment, nothing is posted.
        val (sid, end) = AlertConfig.feeIsland(AlertConfig.CH_FEE, key, now) ?: return
        val remaining = islandRemainingMs(context, sid)
        // 10_800_000 ms is three hours. With four hours left the island is kept as is; with two
        // hours left it is reposted under the same id, replacing the old one.
        if (remaining != null && remaining > 10_800_000L) return
        postIsland(context, sid, title, body, end)
    }

    /** Shows the fee island of every rule key present in [on] and clears the
     *  islands of the other keys. Returns how many islands were cleared. */
    fun syncFeeIslands(context: Context, on: List<FeeIslandReq>): Int {
        // Counts only islands that were actually showing, since clearIsland returns false
        // otherwise.
        var cleared = 0
        for (key in AlertConfig.FEE_RULE_KEYS) {
            // Only keys in FEE_RULE_KEYS are handled. Requests with other keys are ignored, and if
            // a key appears more than once the first request wins.
            val req = on.firstOrNull { it.key == key }
            if (req == null) {
                if (clearIsland(context, AlertConfig.feeIslandSid(key))) cleared++
            } else {
                ensureFeeIsland(context, key, req.title, req.body)
            }
        }
        return cleared
    }

    /** Shows the welcome island. Returns whether it was posted; false when the
     *  phone isn't capable, the welcome channel or notifications are off, or no
     *  welcome island is due. */
    fun postWelcomeIsland(context: Context, now: Long = System.currentTimeMillis()): Boolean {
        // The channels are created first so the channelEnabled check below can find "welcome"; a
        // missing channel counts as disabled.
        ensureChannels(context)
        if (!islandSupported(context)) return false
        if (!channelEnabled(context, AlertConfig.CH_WELCOME)) return false
        if (!allowed(context)) return false
        val (sid, end) = AlertConfig.welcomeIsland(now) ?: return false
        // The island itself goes on the "island" channel; the "welcome" channel only acts as an
        // on/off switch. postIsland repeats the capability and permission checks.
        return postIsland(
            context, sid,
            context.getString(R.string.welcome_island_title),
            context.getString(R.string.welcome_island_body),
            end,
        )
    }

    /** Posts a one-off notification; the same [id] replaces the earlier one. */
    fun post(context: Context, channel: String, id: Int, title: String, body: String): Boolean {
        ensureChannels(context)
        if (!allowed(context)) return false
        // The category is "alarm" for the wake channel and "reminder" for all others. High
        // priority matters where channels don't exist.
        val builder = NotificationCompat.Builder(context, channel)
            .setSmallIcon(smallIcon(channel))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(tapIntent(context))
            .setAutoCancel(true)
            .setCategory(if (channel == AlertConfig.CH_WAKE) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
        return try {
            // Posting with the same id replaces the earlier notification, and auto-cancel removes
            // it when tapped.
            NotificationManagerCompat.from(context).notify(id, builder.build())
            true
        } catch (e: SecurityException) { false }
    }

    private fun smallIcon(channel: String): Int = when (channel) {
        AlertConfig.CH_FEE -> R.drawable.ic_notify_drop  // Water drop for fee
        else -> R.drawable.ic_notify_bell  // Notification bell icon
    }

    /**
     * This is the app-wide switch only; it says nothing about individual channels.
     */
    fun allowed(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** Level of one channel: "ok" / "silent" (on but with neither sound nor
     *  vibration) / "off". A channel that is missing or can't be read counts
     *  as "off". */
    fun channelLevel(context: Context, channel: String): String {
        // A missing manager, a missing channel, or any exception all lead to null, which is
        // reported as "off".
        val ch = try {
            val nm = context.getSystemService(NotificationManager::class.java)
            nm?.getNotificationChannel(channel)
        } catch (e: Exception) {
            null
        }
        return when {
            ch == null || ch.importance == NotificationManager.IMPORTANCE_NONE -> "off"
            // Reports "silent" only when there is neither sound nor vibration; a channel with just
            // one of them counts as "ok".
            ch.sound == null && !ch.shouldVibrate() -> "silent"
            else -> "ok"
        }
    }

    fun channelEnabled(context: Context, channelId: String): Boolean {
        // A missing manager or channel means false; any importance above NONE counts as enabled.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return false
        val ch = nm.getNotificationChannel(channelId) ?: return false
        return ch.importance != NotificationManager.IMPORTANCE_NONE
    }
}
