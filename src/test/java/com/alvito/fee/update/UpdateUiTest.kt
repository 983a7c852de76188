/*
 * Exercises the whole update flow through a launched MainActivity. It covers the manifest fetch,
 * the prompt dialog, manual checks through the page bridge, download, checksum, installer start
 * and the install-permission round trip. TestHttp serves the manifest and a 3000-byte package
 * whose SHA-256 is computed here. setUp clears the stored check time and ignored version and
 * denies install permission, so each test starts fresh. start records every controller for
 * tearDown, and until polls the main looper for up to 20 s while the background work finishes.
 */
package com.alvito.fee.update

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.alvito.fee.Backend
import com.alvito.fee.Const
import com.alvito.fee.MainActivity
import com.alvito.fee.NativeBridge
import com.alvito.fee.R
import com.alvito.fee.TestHttp
import com.alvito.fee.launchMain
import com.alvito.fee.awaitMain
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class UpdateUiTest {
    private val app = RuntimeEnvironment.getApplication()
    private val http = TestHttp()
    /**
     * The manifest gives this size as 3000, which the prompt shows as 2 KB.
     */
    private val apk = ByteArray(3000) { it.toByte() }
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private val started = mutableListOf<ActivityController<MainActivity>>()

    /**
     * url is relative, so it resolves against the backend. The notes mix CRLF, "-", "*" and bold
     * markers to test the cleanup shown in the dialog.
     */
    private fun manifest(code: Int, sha: String = this.sha, force: Boolean = false) = http.json("/update/latest.json",
        """{"force":$force,"versionCode":$code,"versionName":"9.$code","url":"update/app.apk","size":3000,"sha256":"$sha","notes":"- fix A\r\n* **new** B"}""")

    private fun start() = launchMain().also { started += it }.get()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?
    private fun until(done: () -> Boolean) = assertTrue(awaitMain(20_000, done))
    private fun clickUpdate() {
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * Takes the next activity the app started off Robolectric's queue, so each started activity is
     * seen once.
     */
    private fun installer() = shadowOf(app).nextStartedActivity

    @Before fun setUp() {
        // commit rather than apply, so the values are gone before the activity reads them.
        app.getSharedPreferences(Const.PREFS, 0).edit().remove("update_last_check").remove("update_ignored_code").commit()
        Backend(app).baseUrl = http.url
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        http.on("/update/app.apk") { TestHttp.Reply(body = apk) }
    }

    @After fun tearDown() {
        started.forEach { runCatching { it.pause().stop().destroy() } }
        http.close()
    }

    // J15: the foreground check shows version, bullet notes and size; skip records the ignored version.
    @Test fun autoCheckPromptsNewerVersion() {
        manifest(24)
        start()
        // Launching alone runs the foreground check, since the last check time was cleared.
        until { dialog()?.isShowing == true }
        assertTrue(dialog()!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.contains("9.24"))
        val msg = dialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The notes become "• " bullets in order with the bold removed, followed by the size text.
        assertTrue(msg, msg.startsWith("• fix A\n• new B\n") && msg.contains("2 KB"))
        // The negative button records 24 as ignored and ends the flow.
        dialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(24, UpdateManager.ignoredCode(app))
        assertFalse(UpdateUi.flowActive)
    }

    // J15 + J16 + J17: an ignored version is only prompted by the manual check; host death drops it at ASKED.
    @Test fun ignoredVersionOnlyPromptedOnManualCheck() {
        manifest(24)
        UpdateManager.ignore(app, 24)
        val activity = start()
        var done: CheckResult? = null
        // A direct check still reports the ignored 24 as Newer, but neither it nor the launch
        // check opens a dialog.
        UpdateManager.check(app, http.url) { done = it }
        until { done != null }
        assertTrue(done is CheckResult.Newer)
        assertNull(dialog())
        // The manual bridge check prompts despite the ignore.
        bridge(activity).checkUpdate()
        until { dialog()?.isShowing == true }
        // Destroying the host while the dialog is at ASKED drops the flow.
        started.removeAt(0).pause().stop().destroy()
        assertFalse(UpdateUi.flowActive)
    }

    // J16: manual check: up to date (against the installed version) and failures end in a toast.
    @Test fun manualCheckToasts() {
        manifest(23)
        val b = bridge(start())
        b.checkUpdate()
        until { ShadowToast.getTextOfLatestToast() == "已经是最新版本（9.23）" }
        // Raising the installed versionCode to 24 makes a manifest of 24 count as up to date too,
        // so the comparison is against the installed code.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 24
        manifest(24)
        b.checkUpdate()
        until { ShadowToast.getTextOfLatestToast() == "已经是最新版本（9.24）" }
        // A 500 reply and then unreadable JSON each end in their own toast, and no dialog appears.
        http.on("/update/latest.json") { TestHttp.Reply(500) }
        b.checkUpdate()
        until { ShadowToast.getTextOfLatestToast() == "更新源返回 HTTP 500" }
        http.json("/update/latest.json", "{bad")
        b.checkUpdate()
        until { ShadowToast.getTextOfLatestToast() == "更新源返回的内容读不懂" }
        assertNull(dialog())
    }

    // J17: update button downloads, verifies and starts the installer; a bad checksum stops it.
    @Test fun updateDownloadsVerifiesAndInstalls() {
        // With permission granted, the download runs straight through to the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        manifest(24)
        start()
        until { dialog()?.isShowing == true }
        clickUpdate()
        var i: Intent? = null
        // The installer intent is a VIEW of the package MIME type, using a content URI under the
        // app's FileProvider authority.
        until { installer()?.also { i = it } != null }
        assertEquals(Intent.ACTION_VIEW, i!!.action)
        assertEquals("application/vnd.android.package-archive", i!!.type)
        assertEquals("content", i!!.data!!.scheme)
        assertEquals("com.alvito.fee.files", i!!.data!!.authority)
        assertFalse(UpdateUi.flowActive)

        // A forced version 25 with a wrong hash hides the skip button, and the download stops at
        // the checksum with a toast and no installer.
        manifest(25, "ab".repeat(32), true)
        bridge(started[0].get()).checkUpdate()
        until { dialog()?.isShowing == true && dialog()!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.contains("9.25") }
        assertEquals(View.GONE, dialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        clickUpdate()
        until { ShadowToast.getTextOfLatestToast()?.contains("校验值对不上") == true }
        assertNull(installer())
    }

    // J17: without install permission: settings screen, asked again on return, kept over host death, then resumed.
    @Test fun permissionRoundTripResumesDownload() {
        manifest(24)
        start()
        until { dialog()?.isShowing == true }
        clickUpdate()
        // Without permission, the update button opens the unknown-sources settings instead of
        // downloading.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, installer()?.action)
        // Coming back with permission still missing shows the dialog again.
        started[0].pause().resume()
        assertTrue(dialog()!!.isShowing)
        clickUpdate()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, installer()?.action)
        // Destroying the host while waiting for permission keeps the flow active, unlike at ASKED.
        started[0].pause().stop().destroy()
        started.clear()
        assertTrue(UpdateUi.flowActive)
        // After permission is granted, a fresh activity resumes the download and reaches the
        // installer without another click.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        start()
        until { installer()?.action == Intent.ACTION_VIEW }
        assertFalse(UpdateUi.flowActive)
    }

    /**
     * The NativeBridge that the activity registered on its WebView as ZcstNative, so tests can
     * call its methods directly.
     */
    private fun bridge(a: MainActivity) =
        shadowOf(a.findViewById<WebView>(R.id.web)).getJavascriptInterface("ZcstNative") as NativeBridge
}
