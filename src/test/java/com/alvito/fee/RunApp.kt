/*
 * The start under this machine's Android host (Robolectric): not a test, left out of the normal
 * run. Robolectric creates the real App and MainActivity; the backend address is set from
 * -Dfee.backend as the settings screen would; the app stays up for -Dfee.seconds so that the page
 * and the proxy can be used on http://127.0.0.1:<port>/ meanwhile.
 *   mvn -B test -Dtest=RunApp -Dfee.backend=http://127.0.0.1:18999 -Dfee.seconds=120
 */
package com.alvito.fee

import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        System.getProperty("fee.backend")?.let { Backend(RuntimeEnvironment.getApplication()).baseUrl = it }
        val seconds = System.getProperty("fee.seconds", "60").toLong()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val web = controller.get().findViewById<WebView>(R.id.web)
        println("WebView loaded: " + shadowOf(web).lastLoadedUrl)
        println("Backend: " + Backend(controller.get()).baseUrl + "; up for $seconds s")
        val until = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(200)
        }
        controller.pause().stop().destroy()
    }
}
