/*
 * The update dialog and the flow behind it, holding the current UpdateFlow.Stage for the whole
 * process. prompt shows the version, notes and size; the update button downloads, verifies and
 * installs through UpdateManager, or first sends the user to the install permission screen, after
 * which resumePending continues or asks again. A flow still at ASKED is dropped when its host
 * activity dies.
 */
package com.alvito.fee.update

import android.app.Activity
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.alvito.fee.Backend
import com.alvito.fee.core.UpdateFlow
import com.alvito.fee.core.UpdateInfo
import com.alvito.fee.core.UpdateNotes

object UpdateUi {

    private var stage = UpdateFlow.Stage.IDLE
    private var info: UpdateInfo? = null
    private var dialog: AlertDialog? = null

    /** 有更新流程在进行（弹窗中 / 等授权 / 下载中）。 */
    val flowActive: Boolean get() = stage != UpdateFlow.Stage.IDLE

    /** 弹更新提示：版本名为题，要点逐行，附大小；强更不可跳过、不可取消。 */
    fun prompt(activity: Activity, info: UpdateInfo) {
        dismissDialog()
        this.info = info
        stage = UpdateFlow.Stage.ASKED
        val message = buildString {
            for (line in UpdateNotes.parse(info.notes)) append("• ").append(line).append('\n')
            if (info.sizeText.isNotEmpty()) append("\n大小：").append(info.sizeText)
        }.trim()
        val builder = AlertDialog.Builder(activity)
            .setTitle("发现新版本 ${info.versionName}")
            .setMessage(message)
            .setCancelable(!info.force)
            .setPositiveButton("更新") { _, _ -> update(activity) }
            .setOnCancelListener { stage = UpdateFlow.Stage.IDLE }
        if (UpdateFlow.canIgnore(info.force)) {
            builder.setNegativeButton("跳过这个版本") { _, _ ->
                UpdateManager.ignore(activity, info.versionCode)
                stage = UpdateFlow.Stage.IDLE
            }
        }
        dialog = builder.show()
    }

    /** 回到前台时续跑：已授权则下载，未授权再问一次。返回是否仍有待续的流程。 */
    fun resumePending(activity: Activity): Boolean {
        when (UpdateFlow.resume(stage, UpdateManager.canInstall(activity))) {
            UpdateFlow.Resume.CONTINUE -> update(activity)
            UpdateFlow.Resume.ASK_PERM -> info?.let { prompt(activity, it) }
            UpdateFlow.Resume.NOTHING -> {}
        }
        return flowActive
    }

    /** 宿主销毁：按 UpdateFlow 决定是否丢弃流程，并收起弹窗。 */
    fun onHostGone() {
        if (UpdateFlow.shouldDropOnHostDestroy(stage)) {
            stage = UpdateFlow.Stage.IDLE
            info = null
        }
        dismissDialog()
    }

    private fun update(activity: Activity) {
        val info = info ?: return
        if (!UpdateManager.canInstall(activity)) {
            stage = UpdateFlow.Stage.WAIT_PERM
            UpdateManager.openInstallPermission(activity)
            return
        }
        stage = UpdateFlow.Stage.DOWNLOADING
        val app = activity.applicationContext
        val progress = AlertDialog.Builder(activity)
            .setTitle("正在下载 ${info.versionName}")
            .setMessage("0%")
            .setCancelable(false)
            .show()
        dialog = progress
        UpdateManager.download(app, Backend(app).baseUrl, info, { pct -> progress.setMessage("$pct%") }) { file, error ->
            if (dialog === progress) dismissDialog()
            stage = UpdateFlow.Stage.IDLE
            val problem = error ?: file?.let { UpdateManager.install(app, it) }
            if (problem != null) Toast.makeText(app, problem, Toast.LENGTH_LONG).show()
        }
    }

    private fun dismissDialog() {
        try { dialog?.dismiss() } catch (_: Exception) { }
        dialog = null
    }
}
