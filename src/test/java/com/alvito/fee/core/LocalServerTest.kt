/*
 * Drives the app's loopback server end to end through a launched MainActivity, writing raw HTTP
 * over a socket and reading the whole reply. withServer hands the activity's localPort to the test
 * and always tears the activity down afterwards. One test checks the page, deny and bad-request
 * codes. The other points Backend at a TestHttp and checks what the proxy forwards and returns,
 * and the 502 once that backend is closed.
 */
package com.alvito.fee.core

import android.webkit.JavascriptInterface
import com.alvito.fee.Backend
import com.alvito.fee.MainActivity
import com.alvito.fee.NativeBridge
import com.alvito.fee.TestHttp
import com.alvito.fee.launchMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class LocalServerTest {
    /**
     * Sets the base URL and session cookie that the proxy reads.
     */
    private val be = Backend(RuntimeEnvironment.getApplication())

    private fun withServer(block: (Int) -> Unit) {
        val c = launchMain()
        try { block(c.get().localPort) } finally { c.pause().stop().destroy() }
    }

    /**
     * Reads until the server closes the connection, so each request needs its own socket.
     */
    private fun raw(port: Int, req: String): String = Socket("127.0.0.1", port).use {
        it.getOutputStream().write(req.toByteArray())
        String(it.getInputStream().readBytes())
    }

    /**
     * Characters 9 to 11 of a status line such as "HTTP/1.1 403 ..." are the status code.
     */
    private fun code(port: Int, line: String) = raw(port, "$line\r\n\r\n").substring(9, 12)

    // J3 assets/deny/400 and J4: the page at / names every hook and bridge method.
    @Test
    fun servesPageDeniesAndRejects() = withServer { port ->
        val home = raw(port, "GET / HTTP/1.1\r\n\r\n")
        assertTrue(home.startsWith("HTTP/1.1 200") && "Content-Type: text/html" in home)
        listOf("__zcstNativeReady", "__zcstNativePermChanged", "ZcstBack")
            .forEach { assertTrue(it, "window.$it =" in home) }
        // Every NativeBridge method marked @JavascriptInterface must be called as N.name( in the
        // page, and the count pins the bridge at 10 methods.
        val bridge = NativeBridge::class.java.declaredMethods
            .filter { it.isAnnotationPresent(JavascriptInterface::class.java) }.map { it.name }
        assertEquals(10, bridge.size)
        bridge.forEach { assertTrue(it, "N.$it(" in home) }
        assertEquals("403", code(port, "GET /_x HTTP/1.1"))
        assertEquals("403", code(port, "GET /a/../b HTTP/1.1"))
        assertEquals("404", code(port, "GET /nope.js HTTP/1.1"))
        // A lowercase method fails request-line parsing and gets 400.
        assertEquals("400", code(port, "get / HTTP/1.1"))
    }

    // J3 proxy: cookie, body, type and query go out; status, type, body and Set-Cookie come back; 502 once gone.
    @Test
    fun proxiesToBackendThenAnswers502() {
        val http = TestHttp()
        http.on("/api/x") {
            // The backend replies with 409, its own type and a new session cookie, so the test can
            // check that status, type, body and Set-Cookie pass back through.
            TestHttp.Reply(409, "nope".toByteArray(), "text/x", mapOf("Set-Cookie" to "zcst_sid=new; Path=/"))
        }
        be.baseUrl = http.url
        // Two cookie pairs let the test see the sid replaced while lang stays.
        be.sessionCookie = "zcst_sid=abc; lang=zh"
        withServer { port ->
            val r = raw(port, "POST /api/x?a=1 HTTP/1.1\r\nContent-Type: text/plain\r\nContent-Length: 2\r\n\r\nhi")
            assertTrue(r, r.startsWith("HTTP/1.1 409") && "Content-Type: text/x\r\n" in r && r.endsWith("\r\n\r\nnope"))
            val hit = http.hits.single { it.target.startsWith("/api/") }
            assertEquals(listOf("POST", "/api/x?a=1", "zcst_sid=abc; lang=zh", "text/plain", "hi"),
                listOf(hit.method, hit.target, hit.headers["cookie"], hit.headers["content-type"], hit.body))
            // The Set-Cookie value replaces zcst_sid inside the stored cookie string and keeps the
            // other pairs; sidCookie returns only the sid pair.
            assertEquals("zcst_sid=new; lang=zh", be.sessionCookie)
            assertEquals("zcst_sid=new", be.sidCookie())
            // Once the backend is closed, the next proxied request is answered with 502.
            http.close()
            assertEquals("502", code(port, "GET /api/x HTTP/1.1"))
        }
    }
}
