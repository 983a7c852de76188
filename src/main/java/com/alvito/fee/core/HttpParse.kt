/*
 * Parses minimal HTTP/1.1 input read one byte at a time from an InputStream. readLine yields raw
 * lines capped at MAX_LINE, and parseRequestLine and splitHeader turn request and header lines
 * into Line and Head values. Req bundles the request fields with the Head list and answers
 * case-insensitive header lookups and the body length. None of these functions keeps state between
 * calls.
 */
package com.alvito.fee.core

import java.io.InputStream

/**
 * 最小 HTTP/1.1 解析：请求行、头部行与逐字节读行。
 */
object HttpParse {

    /** 请求行各字段。 */
    data class Line(val method: String, val target: String, val version: String)

    /**
     * 把 "<method> <target> [version]" 解析为请求行：字段不足两个，或 method 为空、
     * 超过 16 字符、含非大写 ASCII 字母时返回 null；缺省 version 取 "HTTP/1.1"。
     */
    fun parseRequestLine(requestLine: String): Line? {
        // Dropping empty pieces lets runs of spaces separate fields, and fields after the third
        // are ignored.
        val parts = requestLine.split(' ').filter { it.isNotEmpty() }
        if (parts.size < 2) return null
        val method = parts[0]
        if (method.isEmpty() || method.length > 16 ||
            !method.all { it in 'A'..'Z' }
        ) return null
        val version = parts.getOrElse(2) { "HTTP/1.1" }
        return Line(method, parts[1], version)
    }

    /** 最小 HTTP/1.1 请求模型。 */
    data class Req(
        val method: String,
        val target: String,
        val version: String,
        val headers: List<Head>,
    ) {
        /**
         * With duplicate header names, the first one wins.
         */
        fun header(name: String): String? = headers.firstOrNull { it.name.equals(name, true) }?.value
        /**
         * A missing, non-numeric or negative value yields 0; "-5" gives 0.
         */
        fun contentLength(): Int = header("Content-Length")?.trim()?.toIntOrNull()?.coerceAtLeast(0) ?: 0
    }

    data class Head(val name: String, val value: String)

    /**
     * 解析 `key: value` 一行为 [Head]（key 与 value 均 trim）。无冒号或冒号在行首→null。
     */
    fun splitHeader(line: String): Head? {
        val colon = line.indexOf(':')
        // A colon at index 0 would give an empty name, so it is rejected along with a missing
        // colon.
        if (colon <= 0) return null
        return Head(line.substring(0, colon).trim(), line.substring(colon + 1).trim())
    }

    /** 单行上限。 */
    const val MAX_LINE = 8 * 1024

    /** 响应体上限。 */
    const val MAX_BODY = 2 * 1024 * 1024

    /**
     * 从流读一行（LF 终止，剥掉尾部 CR）。一开始即 EOF 返回 null。逐字节累积，
     * 累积超 [max] 即返回已读部分。
     */
    fun readLine(input: InputStream, max: Int = MAX_LINE): String? {
        val sb = StringBuilder(64)
        var b = input.read()
        // Returning null separates an immediate EOF from a blank line, which returns "".
        if (b == -1) return null
        while (b != -1) {
            if (b == '\n'.code) {
                if (sb.isNotEmpty() && sb.last() == '\r') sb.deleteCharAt(sb.length - 1)
                return sb.toString()
            }
            // Each byte becomes one char, so multi-byte UTF-8 sequences are not decoded.
            sb.append((b and 0xFF).toChar())
            // At this point the text holds max + 1 chars, and the rest of the line stays unread in
            // the stream.
            if (sb.length > max) return sb.toString()   // 上限：返回已累积，不再读
            b = input.read()
        }
        // EOF in the middle of a line still returns the partial text.
        return if (sb.isEmpty()) null else sb.toString()  // EOF 收尾
    }

}
