/*
 * The periodic fee check. While the app is in the background and a session exists, it fetches the
 * backend's overview, checks each fee reading against the stored rules, posts one "fee" card per
 * key, day and reason, and syncs the fee islands with the current hits.
 */
package com.alvito.fee.notify

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.alvito.fee.App
import com.alvito.fee.Backend
import com.alvito.fee.core.AlertConfig
import com.alvito.fee.core.FeeIslandReq
import com.alvito.fee.core.FeeRules
import com.alvito.fee.core.Overview
import com.alvito.fee.update.UpdateManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class FeeCheckWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // 前台时页面自己会展示同样的数据。
        if (App.isForeground) return Result.success()
        val backend = Backend(applicationContext)
        val sid = backend.sidCookie()
        if (sid.isEmpty()) return Result.success()
        val json = try {
            fetch(backend.baseUrl + "/api/overview", sid)
        } catch (e: IOException) {
            return Result.retry()
        }
        if (Overview.needLogin(json)) return Result.success()

        val store = AlertStore(applicationContext)
        val rules = store.payload().rules
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val islands = ArrayList<FeeIslandReq>()
        for (fee in Overview.parseFees(json)) {
            val hit = FeeRules.hit(fee.key, fee.label, fee.unit, fee.value, fee.week, rules[fee.key]) ?: continue
            val (title, body) = FeeRules.text(hit)
            if (!store.feeAlreadyNotifiedToday(hit.key, hit.reason, day)) {
                Notifier.post(applicationContext, AlertConfig.CH_FEE, Notifier.stableId(hit.key, title), title, body)
                store.markFeeNotified(hit.key, hit.reason, day)
            }
            islands += FeeIslandReq(hit.key, title, body)
        }
        Notifier.syncFeeIslands(applicationContext, islands)
        return Result.success()
    }

    private fun fetch(url: String, cookie: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = UpdateManager.CONNECT_TIMEOUT
            conn.readTimeout = UpdateManager.READ_TIMEOUT
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", UpdateManager.userAgent())
            conn.setRequestProperty("Cookie", cookie)
            val code = conn.responseCode
            if (code >= 400) throw IOException("overview HTTP $code")
            return conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        const val WORK_NAME = "fee-check"

        /** 排周期检查（已排则保留），需要联网。 */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(FeeCheckWorker::class.java, 1, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
