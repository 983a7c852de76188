/*
 * The page's bridge to native code, exposed to the WebView as window.ZcstNative. Each method hands
 * on to the code that does the job; calls arrive on a WebView thread, so UI work is posted to the
 * UI thread.
 */
package com.alvito.fee

import android.content.Intent
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.alvito.fee.core.AlertConfig
import com.alvito.fee.notify.AlertStore
import com.alvito.fee.notify.CourseScheduler
import com.alvito.fee.notify.IslandSupport
import com.alvito.fee.notify.Notifier
import com.alvito.fee.update.CheckResult
import com.alvito.fee.update.UpdateManager
import com.alvito.fee.update.UpdateUi
import org.json.JSONObject

class NativeBridge(
    private val activity: MainActivity,
    private val store: AlertStore,
    private val backend: Backend,
) {

    /** 同步提醒回包：合并、存盘、重排闹钟；返回摘要。 */
    @JavascriptInterface
    fun syncAlerts(json: String?): String {
        val merged = AlertConfig.merge(store.payloadJson, AlertConfig.parse(json))
        store.payloadJson = AlertConfig.serialize(merged)
        CourseScheduler(activity, store).reschedule()
        store.lastSyncAt = System.currentTimeMillis()
        return AlertConfig.describe(merged)
    }

    /** 退出登录：收岛、撤闹钟、清 payload。 */
    @JavascriptInterface
    fun clearAlerts() {
        CourseScheduler(activity, store).cancelAll()
    }

    /** 费用进度岛；JSON 不可用返回 -1，否则返回收起的岛数。 */
    @JavascriptInterface
    fun syncFeeIslands(json: String?): Int {
        val reqs = AlertConfig.parseFeeIslands(json) ?: return -1
        return Notifier.syncFeeIslands(activity, reqs)
    }

    @JavascriptInterface
    fun alertStatus(): String {
        val channels = JSONObject()
        for (ch in AlertConfig.CHANNELS) channels.put(ch, Notifier.channelLevel(activity, ch))
        return JSONObject()
            .put("summary", AlertConfig.describe(store.payload()))
            .put("scheduledCount", store.scheduledCount)
            .put("lastSyncAt", store.lastSyncAt)
            .put("notificationsAllowed", Notifier.allowed(activity))
            .put("channels", channels)
            .put("exactAlarms", CourseScheduler(activity, store).canExact())
            .toString()
    }

    @JavascriptInterface
    fun islandDiagnose(): String {
        val d = IslandSupport.diagnose(activity)
        return JSONObject()
            .put("osLabel", d.osLabel)
            .put("sdkInt", d.sdkInt)
            .put("capable", d.capable)
            .put("verdict", d.verdict.name)
            .put("reason", d.reason)
            .toString()
    }

    @JavascriptInterface
    fun requestNotificationPermission() = activity.requestNotificationPermission()

    @JavascriptInterface
    fun openNotificationSettings() = activity.runOnUiThread { activity.openSystemNotificationSettings() }

    @JavascriptInterface
    fun setSystemBarColor(hex: String) = activity.runOnUiThread { activity.applySystemBarColor(hex) }

    @JavascriptInterface
    fun openSettings() = activity.runOnUiThread {
        activity.startActivity(Intent(activity, SettingsActivity::class.java))
    }

    /** 手动检查更新：有新版就弹（跳过过的版本也弹），否则 toast。 */
    @JavascriptInterface
    fun checkUpdate() {
        UpdateManager.check(activity, backend.baseUrl) { r ->
            when (r) {
                is CheckResult.Newer -> if (!activity.isFinishing && !activity.isDestroyed) UpdateUi.prompt(activity, r.info)
                is CheckResult.UpToDate -> toast("已经是最新版本（${r.remoteName}）")
                is CheckResult.Failed -> toast(r.reason)
            }
        }
    }

    private fun toast(msg: String) = Toast.makeText(activity.applicationContext, msg, Toast.LENGTH_SHORT).show()
}
