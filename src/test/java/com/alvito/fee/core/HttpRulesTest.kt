/*
 * Checks the pure HTTP pieces behind the local server. These are mapping request targets to an
 * asset, a proxy or a deny, parsing the request line and headers, reading lines from a stream, and
 * picking a MIME type by extension. Each assertion pins one edge, such as a length bound, a
 * malformed input or a case rule.
 */
package com.alvito.fee.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HttpRulesTest {
    // UrlMap: index, deny rules, proxy with query, percent-decoding.
    @Test
    fun urlMapRoutes() {
        val idx = Route.Asset("index.html")
        // An empty path and a bare slash with a query both serve index.html, so the query is
        // ignored for assets.
        assertEquals(idx, UrlMap.resolve(""))
        assertEquals(idx, UrlMap.resolve("/?v=1"))
        // These are denied: absolute URLs in any case, dot segments even when percent-encoded,
        // backslashes, an encoded NUL, paths starting with an underscore (also encoded), and
        // targets without a leading slash.
        listOf("http://x/a", "HTTPS://x/", "/a/../b", "/%2e%2e/x", "/a\\b", "/a%00b", "/_x/y", "/%5Fx", "a")
            .forEach { assertTrue(it, UrlMap.resolve(it) is Route.Deny) }
        // Proxied targets keep their query and encoding untouched, and /demo and /admin.html go to
        // the backend too.
        assertEquals(Route.Proxy("/api/x?a=1&b=%20"), UrlMap.resolve("/api/x?a=1&b=%20"))
        assertEquals(Route.Proxy("/demo"), UrlMap.resolve("/demo"))
        assertEquals(Route.Proxy("/admin.html?q"), UrlMap.resolve("/admin.html?q"))
        // Asset paths are percent-decoded as UTF-8, so %C3%A9 becomes é, and they lose the query.
        // Malformed escapes are left as written.
        assertEquals(Route.Asset("a b/\u00e9.js"), UrlMap.resolve("/a%20b/%C3%A9.js?v=2"))
        assertEquals(Route.Asset("x%zz%4"), UrlMap.resolve("/x%zz%4"))
    }

    // HttpParse: request line, header split, header lookup and Content-Length.
    @Test
    fun requestLineAndHeaders() {
        // Extra spaces are tolerated, and a missing version becomes HTTP/1.1. Tokens after the
        // version are ignored.
        assertEquals(HttpParse.Line("GET", "/a", "HTTP/1.1"), HttpParse.parseRequestLine("GET  /a"))
        assertEquals("HTTP/1.0", HttpParse.parseRequestLine("POST /a HTTP/1.0 x")?.version)
        // The method must be uppercase letters and at most 16 long, and a target is required.
        listOf("get /", "GET", "G1 /", "A".repeat(17) + " /").forEach { assertNull(it, HttpParse.parseRequestLine(it)) }
        assertEquals("A".repeat(16), HttpParse.parseRequestLine("A".repeat(16) + " /")?.method)
        // Name and value are trimmed. An empty name or a missing colon gives null.
        assertEquals(HttpParse.Head("Host", "a:1"), HttpParse.splitHeader(" Host :  a:1 "))
        assertNull(HttpParse.splitHeader(":x"))
        assertNull(HttpParse.splitHeader("x"))
        fun req(vararg v: String) = HttpParse.Req("GET", "/", "HTTP/1.1", v.map { HttpParse.Head("Content-Length", it) })
        val r = HttpParse.Req("GET", "/", "HTTP/1.1", listOf(HttpParse.Head("x-a", "1"), HttpParse.Head("X-A", "2")))
        // Header lookup ignores case and returns the first match.
        assertEquals("1", r.header("X-a"))
        // Content-Length is trimmed, and negative, non-integer or absent values count as 0.
        assertEquals(12, req(" 12 ").contentLength())
        assertEquals(0, req("-5").contentLength())
        assertEquals(0, req("1e3").contentLength())
        assertEquals(0, req().contentLength())
    }

    // HttpParse.readLine: CRLF stripping, blank line vs EOF, cap.
    @Test
    fun readLineRules() {
        val s = "a\r\n\r\nb\nc".byteInputStream()
        // CRLF and LF both end a line. A blank line gives "" and end of stream gives null, so a
        // caller can tell the end of the headers from EOF.
        assertEquals(listOf("a", "", "b", "c", null), List(5) { HttpParse.readLine(s) })
        val big = "abcdef\n".byteInputStream()
        // With a cap of 3 the read returns "abcd" and leaves the rest of the line for the next
        // read.
        assertEquals("abcd", HttpParse.readLine(big, 3))
        assertEquals("ef", HttpParse.readLine(big))
    }

    // Mime.of: case-insensitive, last dot, default.
    @Test
    fun mimeByLastExtension() {
        // The extension match ignores case and uses the last dot. No extension, or an unknown one,
        // gives Mime.DEFAULT.
        assertEquals("text/html; charset=utf-8", Mime.of("A/INDEX.HTML"))
        assertEquals("application/json; charset=utf-8", Mime.of("a.js.json"))
        assertEquals(Mime.DEFAULT, Mime.of("README"))
        assertEquals(Mime.DEFAULT, Mime.of("x.exe"))
    }
}
