/*
 * Maps a raw request target from the built-in server to a Route: an asset name, a proxied path, or
 * a denial. resolve splits off the query, rejects absolute URLs, percent-decodes the path and runs
 * its checks in order before choosing a route.
 */
package com.alvito.fee.core

import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * 内置小服务器的 URL 映射与解码。
 *
 * 映射只会落到资源候选名 / 代理 / 拒绝三种结果；绝对 URL、越级路径等一律拒绝。
 * 不依赖 Android。
 */
object UrlMap {

    private val PROXY_EXACT = setOf("/demo", "/admin.html")
    private const val PREFIX_API = "/api/"

    @Throws(IOException::class)
    fun resolve(rawTarget: String): Route {
        // An empty target is served as the index page.
        if (rawTarget.isEmpty()) return Route.Asset("index.html")

        val q = rawTarget.indexOf('?')
        val path = if (q >= 0) rawTarget.substring(0, q) else rawTarget
        val query = if (q >= 0) rawTarget.substring(q) else ""  // 代理转发时保留

        // 绝对 URL 一律拒绝——不能借隧道打开任意站点
        if (path.startsWith("http://", true) || path.startsWith("https://", true)) {
            return Route.Deny("")
        }

        // Checks below see the decoded path, so an encoded "%2e%2e" becomes ".." and is denied.
        val p = percentDecode(path, plusAsSpace = false)
        if (p.isEmpty() || p == "/") return Route.Asset("index.html")
        if (!p.startsWith("/")) return Route.Deny("不是绝对路径")
        if (p.indexOf('\u0000') >= 0) return Route.Deny("")
        if (p.indexOf('\\') >= 0) return Route.Deny("")

        val rest = p.substring(1)
        if (rest.isEmpty()) return Route.Asset("index.html")
        // Any ".." substring is denied, even inside a name such as "a..b".
        if (rest.contains("..")) return Route.Deny("")
        // 首段以「_」开头的一律拒绝
        if (rest.substringBefore('/').startsWith("_")) return Route.Deny("")

        // /api/ 前缀与固定路径走代理转发
        if (p.startsWith(PREFIX_API) || p in PROXY_EXACT) {
            // Forwards the undecoded path plus query, e.g. "/api/x%20y?a=1" unchanged.
            return Route.Proxy(path + query)
        }
        return Route.Asset(rest)
    }

    /** 百分号解码（UTF-8）；遇非法编码原样保留。 */
    @Throws(IOException::class)
    fun percentDecode(input: String, plusAsSpace: Boolean): String {
        // Input with nothing to decode is returned as is.
        if (input.indexOf('%') < 0 && (!plusAsSpace || input.indexOf('+') < 0)) return input
        val out = ByteArrayOutputStream(input.length)
        var i = 0
        while (i < input.length) {
            val c = input[i]
            // An escape needs two following chars; a trailing "%4" is copied literally.
            if (c == '%' && i + 2 < input.length) {
                val hi = hexVal(input[i + 1]); val lo = hexVal(input[i + 2])
                if (hi >= 0 && lo >= 0) {
                    // Raw bytes are buffered so a multi-byte UTF-8 character spread over several
                    // escapes is rebuilt when decoded at the end.
                    out.write((hi shl 4) or lo); i += 3; continue
                }
            }
            if (plusAsSpace && c == '+') out.write(' '.code)
            else if (c.code <= 0xFF) out.write(c.code)
            else out.write(c.toString().toByteArray(Charsets.UTF_8))
            i++
        }
        return String(out.toByteArray(), Charsets.UTF_8)
    }

    private fun hexVal(c: Char): Int = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> -1
    }
}
