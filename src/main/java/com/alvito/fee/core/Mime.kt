/*
 * Maps a file path to a Content-Type by its final extension, ignoring case, and falls back to
 * DEFAULT when there is no dot or the extension is not in the table.
 */
package com.alvito.fee.core

/** 扩展名 → Content-Type */
object Mime {

    const val DEFAULT = "application/octet-stream"

    private val MAP: Map<String, String> = mapOf(
        "html" to "text/html; charset=utf-8",
        "htm" to "text/html; charset=utf-8",
        "js" to "application/javascript; charset=utf-8",
        "mjs" to "application/javascript; charset=utf-8",
        "css" to "text/css; charset=utf-8",
        "json" to "application/json; charset=utf-8",
        "map" to "application/json; charset=utf-8",
        "txt" to "text/plain; charset=utf-8",
        "svg" to "image/svg+xml",
        "png" to "image/png",
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "gif" to "image/gif",
        "webp" to "image/webp",
        "ico" to "image/x-icon",
        "woff" to "font/woff",
        "woff2" to "font/woff2",
        "ttf" to "font/ttf",
        "webmanifest" to "application/manifest+json",
        "ics" to "text/calendar; charset=utf-8",
    )

    fun of(path: String): String {
        val i = path.lastIndexOf('.')
        if (i < 0) return DEFAULT
        // Takes everything after the last dot, so "app.min.JS" gives "js", while "dir.v2/file"
        // gives "v2/file", which misses the table and returns DEFAULT.
        val ext = path.substring(i + 1).lowercase()
        return MAP[ext] ?: DEFAULT
    }
}
