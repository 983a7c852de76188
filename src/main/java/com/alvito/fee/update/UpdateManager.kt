/*
 * Checks a remote manifest for a newer build, downloads the package into the app cache with
 * progress and a SHA-256 check, and hands it to the system installer. All network work runs on one
 * single-thread executor, so checks and downloads queue in call order and never overlap. Every
 * result is posted back to the main looper. SharedPreferences hold the time of the last successful
 * check and the ignored version code, which UpdateFlow uses for its auto-check and prompt
 * decisions. Callers are expected to check, confirm install permission with canInstall or
 * openInstallPermission, download, then install.
 */
package com.alvito.fee.update

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.alvito.fee.Const
import com.alvito.fee.core.UpdateFlow
import com.alvito.fee.core.UpdateInfo
import com.alvito.fee.core.UpdateMeta
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.SSLException

/**
 * 版本更新：查更新源、下安装包到缓存、拉起系统安装器。
 *
 *  - 下载/校验都在后台线程；回调回到主线程。校验靠 SHA-256。
 */
object UpdateManager {

    private const val DIR = "update"

    private const val K_LAST_CHECK = "update_last_check"
    private const val K_IGNORED = "update_ignored_code"
    /**
     * Both timeouts are in milliseconds: 15 s to connect and 30 s for each blocking read, not for
     * the whole transfer.
     */
    internal const val CONNECT_TIMEOUT = 15_000
    internal const val READ_TIMEOUT = 30_000

    /**
     * The daemon flag keeps this worker thread from holding the process open. The single thread
     * means a download requested during a check waits until the check finishes.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "zcst-update").apply { isDaemon = true }
    }
    /**
     * This handler is bound to the main looper, which is how every onDone and onProgress callback
     * reaches the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /** 查更新源。回调在主线程：Failed 也走这里——它不是"已经是最新"。 */
    fun check(context: Context, baseUrl: String, onDone: (CheckResult) -> Unit) {
        // The background task keeps only the application context, so a finished activity is not
        // held while the request runs.
        val appCtx = context.applicationContext
        io.execute {
            val result = try {
                val text = getText(UpdateMeta.manifestUrl(baseUrl))
                val info = UpdateMeta.parse(text)
                val installedCode = PackageInfoCompat.getLongVersionCode(
                    appCtx.packageManager.getPackageInfo(appCtx.packageName, 0)).toInt()
                when {
                    info == null -> CheckResult.Failed("更新源返回的内容读不懂")
                    // A parsed manifest counts as Newer only if UpdateMeta.isNewer accepts it
                    // against the installed version code. Every other parsed manifest is reported
                    // as UpToDate with its versionName.
                    UpdateMeta.isNewer(info, installedCode) -> CheckResult.Newer(info)
                    else -> CheckResult.UpToDate(info.versionName)
                }
            } catch (e: Exception) {
                // Network, HTTP-status and size errors all end up here and become a Failed result
                // carrying user-facing text.
                CheckResult.Failed(explain(e))
            }
            // Only Newer and UpToDate record the check time, so a failed check does not push back
            // the next automatic check.
            if (result !is CheckResult.Failed) markChecked(appCtx)
            main.post { onDone(result) }
        }
    }

    // --- 自动检查策略 ---

    /** 前台打开时要不要自动查（手动查不走这里）。 */
    fun shouldAutoCheck(context: Context, checkedThisSession: Boolean): Boolean =
        UpdateFlow.shouldCheckOnForeground(
            nowMs = System.currentTimeMillis(),
            lastCheckMs = lastCheckedAt(context),
            checkedThisSession = checkedThisSession,
        )

    /** 自动查到更新后要不要弹（忽略过的不重弹；强制更新例外）。 */
    fun shouldPrompt(context: Context, info: UpdateInfo): Boolean =
        UpdateFlow.shouldPrompt(info.versionCode, ignoredCode(context), info.force)

    /**
     * Returns 0 until markChecked has stored a time.
     */
    fun lastCheckedAt(context: Context): Long = prefs(context).getLong(K_LAST_CHECK, 0L)

    private fun markChecked(context: Context) {
        prefs(context).edit().putLong(K_LAST_CHECK, System.currentTimeMillis()).apply()
    }

    fun ignoredCode(context: Context): Int = prefs(context).getInt(K_IGNORED, 0)

    /**
     * Only one code is kept, so ignoring a second version replaces the first.
     */
    fun ignore(context: Context, code: Int) {
        prefs(context).edit().putInt(K_IGNORED, code).apply()
    }

    /**
     * 下载安装包。
     * @param onProgress 0..100 进度（主线程）
     * @param onDone 下好且校验通过 → File；出错 → 文案（主线程）
     */
    fun download(
        context: Context,
        baseUrl: String,
        info: UpdateInfo,
        onProgress: (Int) -> Unit,
        onDone: (File?, String?) -> Unit,
    ) {
        // The application context is used because the cache directory is needed later on the
        // worker thread.
        val appCtx = context.applicationContext
        io.execute {
            val result = try {
                val conn = (URL(UpdateMeta.resolveUrl(baseUrl, info.url))
                    .openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = CONNECT_TIMEOUT
                    readTimeout = READ_TIMEOUT
                    instanceFollowRedirects = true
                    setRequestProperty("Accept", "*/*")
                    setRequestProperty("User-Agent", userAgent())
                }
                try {
                    val code = conn.responseCode
                    // Any status of 400 or above becomes an IOException; its message reaches
                    // onDone through explain's fallback branch.
                    if (code >= 400) throw IOException("更新包取不到（HTTP $code）")
                    // This is -1 when the server sends no length. In that case progress is never
                    // reported and the completeness check below is skipped.
                    val total = conn.contentLengthLong
                    val dir = File(appCtx.cacheDir, DIR).apply { mkdirs() }
                    // The fixed temporary name means each download overwrites the previous partial
                    // file. The versioned file only appears after the hash matches.
                    val tmp = File(dir, "download.part")
                    val apk = File(dir, apkName(info))
                    conn.inputStream.use { input ->
                        tmp.outputStream().use { out ->
                            val buf = ByteArray(64 * 1024)
                            var done = 0L
                            // Starting at -2, which no real percentage can equal, ensures the
                            // first computed value is always posted.
                            var lastPct = -2
                            while (true) {
                                val n = input.read(buf)
                                // read returns -1 at end of stream, which ends the loop.
                                if (n <= 0) break
                                out.write(buf, 0, n)
                                done += n
                                if (total > 0) {
                                    // Multiplying before dividing keeps precision. For example,
                                    // total 5,000,000 and done 65,536 gives 6,553,600 / 5,000,000
                                    // = 1, so 1 is posted once.
                                    val pct = (done * 100 / total).toInt()
                                    if (pct != lastPct) {
                                        lastPct = pct
                                        main.post { onProgress(pct) }
                                    }
                                }
                            }
                            out.flush()
                            // 整包没下全，SHA-256 校验也会拦下，但提前报个更直白的。
                            if (total > 0 && done != total) {
                                throw IOException("只下到 $done/$total 字节")
                            }
                        }
                    }
                    // 一次性读进内存校验：更新包才几兆，省得分块流式算哈希的繁琐。
                    val mismatch = UpdateMeta.verify(tmp.readBytes(), info.sha256)
                    if (mismatch != null) {
                        tmp.delete()
                        throw IOException(mismatch)
                    }
                    // renameTo does not reliably replace an existing file on every platform, so
                    // any older copy with the same name is removed first.
                    if (apk.exists()) apk.delete()
                    if (!tmp.renameTo(apk)) throw IOException("存不下（存储空间不足？）")
                    apk
                } finally {
                    try {
                        conn.disconnect()
                    } catch (_: Exception) {
                    }
                }
            } catch (e: Exception) {
                // The early return stops the success post below, so onDone runs exactly once per
                // download.
                main.post { onDone(null, explain(e)) }
                return@execute
            }
            main.post { onDone(result, null) }
        }
    }

    private fun apkName(info: UpdateInfo): String {
        // A blank versionName falls back to the code. For example, versionCode 42 gives
        // zcst-fee-42.apk.
        val v = info.versionName.ifBlank { info.versionCode.toString() }
        return "zcst-fee-${v}.apk"
    }

    // --- 安装器 ---

    /**
     * 是否已授权"安装未知应用"。
     * 调用方先问这个，没有才去开权限页、授完再下。
     */
    fun canInstall(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    /** 跳到"允许安装未知应用"授权页（回来自己再调一次下载/安装）。 */
    fun openInstallPermission(context: Context): Boolean =
        try {
            // Both intents address this package's own settings entry. NEW_TASK is needed because
            // the context may not be an activity.
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    .setData(Uri.fromParts("package", context.packageName, null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            // true only means an activity was started, not that permission was granted.
            true
        } catch (e: Exception) {
            // 该页打不开时退到应用详情，好歹有个能点的入口。
            try {
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.fromParts("package", context.packageName, null))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                true
            } catch (e2: Exception) {
                false
            }
        }

    /**
     * 拉起系统安装器。返回 null = 已拉起；返回文案 = 因故没拉起（调用方 toast）。
     */
    fun install(context: Context, file: File): String? {
        // The file may have been removed from the cache between download and install, so existence
        // is checked first.
        if (!file.exists()) return "安装包已经不在了，请重新下载"
        if (!canInstall(context)) return "需要先允许本应用安装应用（系统设置里的一个开关）"
        return try {
            // getUriForFile throws IllegalArgumentException when the file is outside the
            // provider's configured paths. That exception is caught below and returned as text.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            // null means the installer was launched; it says nothing about whether installation
            // succeeded.
            null
        } catch (e: Exception) {
            "拉不起安装器：${e.javaClass.simpleName}"
        }
    }

    // --- plumbing ---

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(Const.PREFS, Context.MODE_PRIVATE)

    /**
     * The same agent string is sent on both the manifest and package requests.
     */
    internal fun userAgent(): String =
        "ZcstFee/1.1.11 (Android)"

    private fun getText(url: String): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = CONNECT_TIMEOUT
            readTimeout = READ_TIMEOUT
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", userAgent())
        }
        return try {
            val code = conn.responseCode
            // HTTP error statuses are rejected before any body is read.
            if (code >= 400) throw IOException("更新源返回 HTTP $code")
            // 清单是小文件：超过 64KB 就当异常响应拒掉。
            val bytes = conn.inputStream.use { it.readBytes() }
            // The body is read in full before its size is checked, so the 64 KB limit rejects an
            // oversized response but does not cap how much is read.
            if (bytes.size > 64 * 1024) throw IOException("更新源返回的内容太大")
            // The manifest is always decoded as UTF-8, whatever charset the response header
            // declares.
            String(bytes, Charsets.UTF_8)
        } finally {
            try {
                conn.disconnect()
            } catch (_: Exception) {
            }
        }
    }

    /** 异常 → 用户话：技术黑话别原样甩脸上；有现成消息就用消息。 */
    private fun explain(t: Exception): String = when (t) {
        is UnknownHostException -> "连不上更新源（检查一下网络，或后端地址）"
        is SocketTimeoutException -> "更新源响应超时，稍后再试"
        is SSLException -> "更新源的安全连接没建立起来"
        else -> t.message?.takeIf { it.isNotEmpty() } ?: "检查更新失败（${t.javaClass.simpleName}）"
    }
}
