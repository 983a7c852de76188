package com.alvito.fee

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    // J13: the page opens settings; a bad address is refused on the field, a good one is stored
    // normalized and MainActivity loads its page again on return.
    @Test
    fun settingsValidateStoreAndReload() {
        val main = launchMain()
        try {
            val activity = main.get()
            val web = activity.findViewById<WebView>(R.id.web)
            (shadowOf(web).getJavascriptInterface("ZcstNative") as NativeBridge).openSettings()
            shadowOf(Looper.getMainLooper()).idle()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(SettingsActivity::class.java.name, intent.component?.className)

            main.pause()
            val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
            val field = settings.findViewById<EditText>(R.id.backend_url)
            val before = Backend(settings).baseUrl
            assertEquals(before, field.text.toString())
            field.setText("https://host/path")
            settings.findViewById<View>(R.id.save).performClick()
            assertEquals(Backend.validate("https://host/path"), field.error?.toString())
            assertEquals(before, Backend(settings).baseUrl)
            assertFalse(settings.isFinishing)

            field.setText("host:8080/")
            settings.findViewById<View>(R.id.save).performClick()
            assertEquals("https://host:8080", Backend(settings).baseUrl)
            assertTrue(settings.isFinishing)

            web.loadUrl("about:blank")
            main.resume()
            assertEquals("http://127.0.0.1:${activity.localPort}/", shadowOf(web).lastLoadedUrl)
            assertFalse(SettingsActivity.consumeReloadFlag())
        } finally {
            main.pause().stop().destroy()
        }
    }

    // The field's rules: normalize's scheme and slashes, validate's refusals in order, sidCookie.
    @Test
    fun backendNormalizeValidateAndSid() {
        assertEquals(Const.DEFAULT_BACKEND, Backend.normalize("  "))
        assertEquals("https://a.b", Backend.normalize(" a.b// "))
        assertEquals("HTTP://a.b:1", Backend.normalize("HTTP://a.b:1/"))
        assertNull(Backend.validate("http://fee.lan:8080"))
        assertNull(Backend.validate("my_host-1.lan"))
        assertEquals("不要带查询参数", Backend.validate("a.b?x=1"))
        assertEquals("不能有空格", Backend.validate("a b"))
        assertEquals("不要带用户名密码", Backend.validate("u@a.b"))
        assertEquals("缺少主机名", Backend.validate(":8080"))
        assertEquals("主机名里有非法字符", Backend.validate("a*b"))
        assertEquals("不要带路径（只填到域名或端口）", Backend.validate("a.b/x"))

        val app = RuntimeEnvironment.getApplication()
        Backend(app).sessionCookie = "a=1; zcst_sid=xyz ;b=2"
        assertEquals("zcst_sid=xyz", Backend(app).sidCookie())
        Backend(app).sessionCookie = "a=1"
        assertEquals("", Backend(app).sidCookie())
    }
}
