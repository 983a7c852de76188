/*
 * Keeps the backend address and session cookie in private SharedPreferences, reading them afresh
 * on each property access and writing them asynchronously with apply. Setting baseUrl passes the
 * value through normalize, and validate runs that same normalization before checking what a user
 * typed.
 */
package com.alvito.fee

import android.content.Context
import android.content.SharedPreferences

/**
 * 后端连接配置。
 *
 *  - 用 SharedPreferences 持久化，key 用 `backend_base` / `session_cookie`
 */
class Backend(context: Context) {

    /**
     * The application context avoids holding on to whichever context the caller passed.
     */
    private val sp = context.applicationContext
        .getSharedPreferences(Const.PREFS, Context.MODE_PRIVATE)

    /** 后端 base 前缀；未设置或为空时用 Const.DEFAULT_BACKEND 兜底。 */
    var baseUrl: String
        get() = sp.getString(KEY_BASE, Const.DEFAULT_BACKEND)?.takeIf { it.isNotBlank() }
            ?: Const.DEFAULT_BACKEND
        set(value) { sp.edit().putString(KEY_BASE, normalize(value)).apply() }

    /** 会话 cookie 原始串。 */
    var sessionCookie: String
        get() = sp.getString(KEY_COOKIE, "") ?: ""
        set(value) { sp.edit().putString(KEY_COOKIE, value).apply() }

    /** 从会话 cookie 里取出 `zcst_sid=...` 一段；没有则为空串。 */
    fun sidCookie(): String =
        sessionCookie.split(';')
            .map { it.trim() }
            .firstOrNull { it.startsWith("zcst_sid=") } ?: ""

    companion object {
        const val KEY_BASE = "backend_base"
        const val KEY_COOKIE = "session_cookie"

        /** 去掉尾 `/` 并补 https:// 前缀；空输入返回默认后端。 */
        fun normalize(raw: String): String {
            val t = raw.trim()
            if (t.isEmpty()) return Const.DEFAULT_BACKEND
            val withScheme = if (t.startsWith("http://", true) || t.startsWith("https://", true)) t
                             else "https://$t"
            return withScheme.trimEnd('/')
        }

        /** 给输入框做 lightweight 校验，返回错误信息；null 表示 OK。 */
        fun validate(raw: String): String? {
            val s = normalize(raw)
            val rest = when {
                s.startsWith("https://", true) -> s.substring(8)
                s.startsWith("http://", true)  -> s.substring(7)
                else -> return "要 http:// 或 https:// 开头"
            }
            if (rest.isEmpty()) return "缺少主机名"
            // Any slash found here is inside the address, since normalize already trimmed the
            // trailing ones.
            if (rest.contains('/')) return "不要带路径（只填到域名或端口）"
            if (rest.contains('?')) return "不要带查询参数"
            if (rest.contains(' ')) return "不能有空格"
            if (rest.contains('@')) return "不要带用户名密码"
            // 主机名合法性
            val host = rest.substringBefore(':')
            // The host is the part before the first colon, so ':8080' on its own fails here.
            if (host.isEmpty()) return "缺少主机名"
            host.forEach { c ->
                if (!c.isLetterOrDigit() && c != '.' && c != '-' && c != '_') {
                    // forEach is inline, so this return leaves validate itself.
                    return "主机名里有非法字符"
                }
            }
            // Whatever follows the colon, such as a port, is not checked.
            return null
        }
    }
}
