/*
 * Uses reflection to check whether this device and app can show promoted "island" notifications,
 * and explains the result. capable, apiPresent and canPost all call canPostPromotedNotifications
 * on the NotificationManager, and a null answer means the API is absent. diagnose collects the SDK
 * level, OS label, notification permission, the "welcome" channel level and canPost. It passes
 * them to the pure decide, and the first failing check becomes the verdict that Diag.reason turns
 * into text. inspectPosted finds an already posted notification by Notifier.islandId and reads its
 * promotion state. Each call queries the system afresh, with no cached state.
 */
package com.alvito.fee.notify

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.alvito.fee.core.AlertConfig

/**
 * 上岛（实时活动 / 超级岛）能力探测 —— 新 API 一律走反射，旧版本上没有那些符号也不会出错。
 * 探测不出来一律按 null / false 处理。
 */
object IslandSupport {

    /**
     * Returns null when the target is null, the method is missing, the call throws or the result
     * is not a Boolean, so callers can treat null as "no answer" rather than false.
     */
    private fun callBooleanNoArg(target: Any?, name: String): Boolean? {
        if (target == null) return null
        return try {
            val m = target.javaClass.getMethod(name)
            m.isAccessible = true
            m.invoke(target) as? Boolean
        } catch (e: Throwable) { null }
    }

    /**
     * Reads a public static int field by name and returns null on any failure, so a constant
     * absent on older platforms cannot crash.
     */
    private fun staticInt(cls: Class<*>, name: String): Int? =
        try { cls.getField(name).getInt(null) } catch (e: Throwable) { null }

    /** 上岛须：安卓 16 起 且 系统带 `canPostPromotedNotifications()` API。 */
    fun capable(context: Context): Boolean = capableOf(Build.VERSION.SDK_INT, apiPresent(context))

    /** 这台机有没有 `canPostPromotedNotifications()` API。 */
    fun apiPresent(context: Context): Boolean =
        callBooleanNoArg(notificationManager(context), "canPostPromotedNotifications") != null

    /** 系统是否允许本应用发可提升（上岛）的通知；API 不存在时为 null。 */
    fun canPost(context: Context): Boolean? =
        callBooleanNoArg(notificationManager(context), "canPostPromotedNotifications")

    private fun notificationManager(context: Context): NotificationManager? =
        try { context.getSystemService(NotificationManager::class.java) } catch (e: Throwable) { null }

    // ── 诊断 ─────────────────────────────────────────────────

    /**
     * 一次完整诊断。[Diag.verdict] 取**最前面的那个否决原因**。
     */
    fun diagnose(context: Context): Diag {
        val sdk = Build.VERSION.SDK_INT

        // If the permission cannot be read it counts as disabled, which makes decide report
        // NO_PERMISSION.
        val enabled = try { NotificationManagerCompat.from(context).areNotificationsEnabled() } catch (e: Exception) { false }
        // Any failure reading the channel yields "off", so decide reaches CHANNEL_OFF unless an
        // earlier check already failed.
        val chWelcome = runCatching { Notifier.channelLevel(context, AlertConfig.CH_WELCOME) }.getOrDefault("off")
        val canPostApi = canPost(context)
        // API 在不在，看 canPostPromotedNotifications 有没有给出答案
        val api = canPostApi != null

        return Diag(
            sdkInt = sdk,
            osLabel = osLabel(sdk),
            apiPresent = api,
            canPost = canPostApi,
            notificationsEnabled = enabled,
            channelWelcome = chWelcome,
            verdict = decide(sdk, api, canPostApi, enabled, chWelcome),
        )
    }

    /**
     * 纯函数 —— 无 Android 依赖、好测。
     * 顺序：系统版本够不够 → API 在不在 → 通知权限 → 用户关的超级岛 → 用户关的「欢迎」通道。
     */
    internal fun decide(
        sdk: Int, apiPresent: Boolean, canPost: Boolean?, notificationsEnabled: Boolean, channelWelcome: String,
    ): Verdict = when {
        // Only the first failing branch is returned, so sdk 35 with permission off gives
        // OS_TOO_OLD, never NO_PERMISSION.
        sdk < 36 -> Verdict.OS_TOO_OLD
        !apiPresent -> Verdict.OS_NO_QPR
        !notificationsEnabled -> Verdict.NO_PERMISSION
        // A null canPost passes this check; only an explicit false from the system counts as the
        // user switch being off.
        canPost == false -> Verdict.USER_DISABLED
        channelWelcome == "off" -> Verdict.CHANNEL_OFF
        else -> Verdict.OK
    }

    /** 系统能力判定，不含用户开关：API + 系统版本。 */
    internal fun capableOf(sdk: Int, apiPresent: Boolean): Boolean = sdk >= 36 && apiPresent

    /**
     * 找出真实在状态栏的这条通知 → 看系统有没有把它**晋升**成岛（FLAG_PROMOTED_ONGOING）。
     */
    fun inspectPosted(context: Context, sid: String): Posted {
        val id = Notifier.islandId(sid)
        // Matches on id alone and takes the first active notification with that id; a failure
        // reading the active list is treated as "not found".
        val sbn = try { NotificationManagerCompat.from(context).activeNotifications.firstOrNull { it.id == id } }
            catch (e: Exception) { null }
        // With no matching notification, every probe is null and whenAt is 0.
        val n = sbn?.notification ?: return Posted(present = false, promotable = null, promoted = null, whenAt = 0L)
        val promotable = callBooleanNoArg(n, "hasPromotableCharacteristics")
        // Notification.FLAG_PROMOTED_ONGOING 按反射读，拿不到就报 null 不硬判。
        val promoted = staticInt(Notification::class.java, "FLAG_PROMOTED_ONGOING")?.let { f -> (n.flags and f) != 0 }
        return Posted(true, promotable, promoted, n.`when`)
    }

    /** 人话版本号，优先澎湃 OS 系统版本名，退化到安卓号。 */
    fun osLabel(sdk: Int): String {
        val android = "安卓 $sdk"
        // The first property with a value wins, because systemProp already returns null for blank
        // values.
        val miOs = systemProp("ro.mi.os.version.name")
            ?: systemProp("ro.miui.ui.version.name")
        if (!miOs.isNullOrBlank()) return "澎湃 OS $miOs（$android）"
        // 安卓 release 为空时退回 SDK 号
        val release = Build.VERSION.RELEASE ?: ""
        // With no vendor property and release "16" the label is "安卓 16"; an empty release falls
        // back to the SDK text, e.g. "安卓 36".
        return if (release.isNotEmpty()) "安卓 $release" else android
    }

    private fun systemProp(key: String): String? =
        try {
            val sp = Class.forName("android.os.SystemProperties")
            val v = sp.getMethod("get", String::class.java).invoke(null, key) as? String
            v.takeUnless { it.isNullOrBlank() }
        } catch (e: Throwable) { null }

    /**
     * promotable and promoted are null when the probe could not answer; whenAt holds the
     * notification's `when` timestamp.
     */
    data class Posted(val present: Boolean, val promotable: Boolean?, val promoted: Boolean?, val whenAt: Long)

    /**
     * capable is recomputed from sdkInt and apiPresent, so it can be true while verdict fails on
     * permission, user switch or channel.
     */
    data class Diag(
        val sdkInt: Int,
        val osLabel: String,
        val apiPresent: Boolean,
        val canPost: Boolean?,
        val notificationsEnabled: Boolean,
        val channelWelcome: String,
        val verdict: Verdict,
    ) {
        /** 系统能力：系统版本 + API。 */
        val capable: Boolean get() = capableOf(sdkInt, apiPresent)

        /** 人话版：否决原因 + 怎么修。 */
        val reason: String get() = when (verdict) {
                Verdict.OK -> "这台机器具备上岛能力，通知应该能上岛"
                Verdict.OS_TOO_OLD -> "系统版本不够：上岛需要安卓 16 起（澎湃 OS 3.1 及以上）"
                Verdict.OS_NO_QPR -> "系统是安卓 16，但没带 QPR1 的上岛能力 —— 超级岛要澎湃 OS 3.1 及以上；3.0.x 实测没有（同一份安装包在澎湃 OS 4 的平板上能上岛）"
                Verdict.NO_PERMISSION -> "通知权限没开 —— 连普通通知都弹不出来，更谈不上上岛"
                Verdict.USER_DISABLED -> "系统里本应用的「实时活动 / 超级岛」被关掉了（这一步不归应用管，只能你去系统设置里打开）"
                Verdict.CHANNEL_OFF -> "「欢迎」这条通知渠道被关掉了（在系统通知设置里单独打开它）"
            }
    }

    /**
     * The failing values match the order of the checks in decide; OK means every check passed.
     */
    enum class Verdict { OK, OS_TOO_OLD, OS_NO_QPR, NO_PERMISSION, USER_DISABLED, CHANNEL_OFF }
}
