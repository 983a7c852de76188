/*
 * Test helpers: a loopback HTTP server that answers each path from a handler and records what it
 * was sent, a wait that runs the main looper while background work finishes, MainActivity set up
 * with its backend on loopback, and the fire alarms armed so far.
 */
package com.alvito.fee

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import com.alvito.fee.notify.CourseScheduler
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class TestHttp : AutoCloseable {
    data class Hit(val method: String, val target: String, val headers: Map<String, String>, val body: String)
    class Reply(val code: Int = 200, val body: ByteArray = ByteArray(0), val type: String = "application/json",
                val headers: Map<String, String> = emptyMap())

    val hits = CopyOnWriteArrayList<Hit>()
    private val routes = ConcurrentHashMap<String, (Hit) -> Reply>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString("; ") }
            val hit = Hit(ex.requestMethod, ex.requestURI.toString(), headers, String(ex.requestBody.readBytes()))
            hits += hit
            val reply = routes[ex.requestURI.path]?.invoke(hit) ?: Reply(404)
            reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.responseHeaders.set("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            ex.responseBody.use { it.write(reply.body) }
        }
        server.start()
    }

    fun on(path: String, reply: (Hit) -> Reply) { routes[path] = reply }

    fun json(path: String, json: String) = on(path) { Reply(body = json.toByteArray()) }

    override fun close() = server.stop(0)
}

/** Runs the main looper until [done] holds or [timeoutMs] passes; returns whether it held. */
fun awaitMain(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
    val until = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < until) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}

/** Sets MainActivity up as the launcher would, its backend on loopback rather than the default. */
fun launchMain(): ActivityController<MainActivity> {
    val backend = Backend(RuntimeEnvironment.getApplication())
    if (backend.baseUrl == Const.DEFAULT_BACKEND) backend.baseUrl = "http://127.0.0.1:9"
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** The fire alarms that CourseScheduler has armed. */
fun fireAlarms(context: Context) = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
    .filter { shadowOf(it.operation).savedIntent.action == CourseScheduler.ACTION_FIRE }
