/*
 * Parses an update manifest JSON string into UpdateInfo and provides the follow-up helpers:
 * versionCode comparison, resolving the download URL against the backend root, SHA-256 checking of
 * downloaded bytes, and size and elapsed-time formatting. Every function is stateless and does no
 * network I/O.
 */
package com.alvito.fee.core

import java.security.MessageDigest
import java.util.Locale

import org.json.JSONObject

/**
 * 更新清单的纯解析层。
 *
 * 把「解析 / 比较 / URL 补全 / 校验 / 显示格式化」集中到这里；不碰 Android、不碰网络。
 */
object UpdateMeta {

    /** 清单的固定路径。 */
    const val PATH = "/update/latest.json"

    /** 清单地址：后端根 + [PATH]。 */
    fun manifestUrl(baseUrl: String): String = baseUrl.trimEnd('/') + PATH

    /** 把清单原文解析成结构化记录。非法 JSON / 缺必要字段 → null。 */
    fun parse(json: String?): UpdateInfo? {
        if (json.isNullOrBlank()) return null
        // Malformed JSON throws in the constructor and becomes null instead of propagating.
        val o = try { JSONObject(json) } catch (e: Exception) { return null }

        // optInt gives 0 for a missing key, so a manifest without versionCode is rejected below.
        val code = o.optInt("versionCode", 0)
        if (code <= 0) return null                 // 没有有效 versionCode → 不是可用清单
        val url = o.optString("url", "").trim()
        if (url.isEmpty()) return null             // url 缺失 → 没法下载
        return UpdateInfo(
            versionCode = code,
            versionName = o.optString("versionName", "").trim().take(32),
            url = url.take(400),
            size = o.optLong("size", 0L).coerceAtLeast(0L),
            sha256 = o.optString("sha256", "").trim().lowercase().take(64),
            notes = o.optString("notes", "").trim().take(1500),
            force = o.optBoolean("force", false),
        )
    }

    /** 远端比当前新吗（**只看 versionCode**，versionName 只用来显示）。 */
    fun isNewer(remote: UpdateInfo, currentCode: Int): Boolean = remote.versionCode > currentCode

    /**
     * 把清单里的 [url] 补成可下载的绝对地址：绝对地址原样；相对路径（如 `/update/x.apk`）
     * 接到后端根上。
     */
    fun resolveUrl(baseUrl: String, url: String): String {
        val u = url.trim()
        if (u.startsWith("https://", true) || u.startsWith("http://", true)) return u
        val b = baseUrl.trimEnd('/')
        return if (u.startsWith("/")) "$b$u" else "$b/$u"
    }

    /**
     * 校验下载好的安装包字节的 sha256。[expectedSha256] 为空 → 不校验（放行）。
     * 返回 null = 通过；返回非 null = 错误文案（描述已通用化，不回显文件内容）。
     */
    fun verify(fileBytes: ByteArray, expectedSha256: String): String? {
        if (expectedSha256.isBlank()) return null
        val actual = try {
            val digest = MessageDigest.getInstance("SHA-256").digest(fileBytes)
            // Each byte becomes two lowercase hex digits, matching the lowercased expected value
            // compared below.
            digest.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            return "算不出校验值"
        }
        return if (actual != expectedSha256.lowercase()) "下载不完整（校验值对不上）。请重试，或换个网络再试一次。" else null
    }

    // -------- 显示 / 格式化（纯函数）--------

    /** 安装包大小的展示文本。仅用于展示，不参与逻辑。 */
    fun humanSize(bytes: Long): String {
        if (bytes <= 0) return ""
        return when {
            // e.g. 1572864 bytes gives "1.5 MB"; Locale.US keeps the decimal separator a dot.
            bytes >= 1024L * 1024L -> String.format(Locale.US, "%.1f MB", bytes / 1024.0 / 1024.0)  // MB
            // Integer division truncates: 1536 bytes gives "1 KB".
            bytes >= 1024L -> "${bytes / 1024} KB"                                                 // KB
            else -> "$bytes B"
        }
    }

    /** 上次检查到现在的间隔：刚刚 / 分钟数 / 小时数 / 天数。 */
    fun humanAgo(nowMs: Long, thenMs: Long): String {
        if (thenMs <= 0) return ""
        // A thenMs in the future makes d negative, which lands in the first branch.
        val d = nowMs - thenMs
        return when {
            d < 60_000L -> "刚刚"
            // Only the bare number is returned, e.g. 150000 ms gives "2"; no unit text is added.
            d < 3_600_000L -> "${d / 60_000L}"
            d < 86_400_000L -> "${d / 3_600_000L}"
            else -> "${d / 86_400_000L}"
        }
    }
}
