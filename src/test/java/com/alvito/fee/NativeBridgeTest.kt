package com.alvito.fee

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import androidx.core.view.WindowCompat
import com.alvito.fee.core.AlertConfig
import com.alvito.fee.notify.AlertStore
import com.alvito.fee.notify.IslandSupport
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private const val X = "android.content.pm.extra"

@RunWith(RobolectricTestRunner::class)
class NativeBridgeTest {
    private fun withBridge(body: (MainActivity, NativeBridge) -> Unit) {
        val c = launchMain()
        try {
            val web = c.get().findViewById<WebView>(R.id.web)
            body(c.get(), shadowOf(web).getJavascriptInterface("ZcstNative") as NativeBridge)
        } finally {
            c.pause().stop().destroy()
        }
    }

    // J5 sync arms alarms and keeps stored events on a course-less sync; J9 status; J7 clear.
    @Test
    fun syncStatusClear() = withBridge { a, b ->
        val store = AlertStore(a)
        val t = System.currentTimeMillis() + 3_600_000
        val r = b.syncAlerts("""{"events":[{"at":$t,"title":"A","channel":"course"},{"at":${t + 1},"title":"B"}],
            "rules":{"electricity":{"on":true,"min":5}}}""")
        assertEquals(2, fireAlarms(a).size)
        assertEquals(2, store.scheduledCount)
        assertTrue(store.lastSyncAt > 0)
        assertEquals(AlertConfig.describe(store.payload()), r)
        assertEquals("2 条待提醒，阈值 1 项开着", r)
        val s = JSONObject(b.alertStatus())
        assertEquals(r, s.getString("summary"))
        assertEquals(2, s.getInt("scheduledCount"))
        assertEquals(store.lastSyncAt, s.getLong("lastSyncAt"))
        assertTrue(s.getBoolean("notificationsAllowed"))
        assertFalse(s.getBoolean("exactAlarms"))
        val ch = s.getJSONObject("channels")
        assertEquals(listOf("ok", "ok", "ok", "silent", "silent", "silent"), AlertConfig.CHANNELS.map { ch.getString(it) })
        b.syncAlerts("""{"course":false,"events":[]}""")
        assertEquals(listOf("A", "B"), store.payload().events.map { it.title })
        assertEquals(2, fireAlarms(a).size)
        b.clearAlerts()
        assertEquals(0, fireAlarms(a).size)
        assertEquals(0, store.scheduledCount)
        assertEquals("", store.payloadJson)
    }

    // J8 fee islands, J10 island diagnosis, J12 status bar icons.
    @Test
    fun feeIslandsDiagnoseBarColor() = withBridge { a, b ->
        assertEquals(-1, b.syncFeeIslands("{bad"))
        assertEquals(0, b.syncFeeIslands("""[{"key":"electricity","title":"t","body":"b"}]"""))
        val d = JSONObject(b.islandDiagnose())
        assertEquals(35, d.getInt("sdkInt"))
        assertFalse(d.getBoolean("capable"))
        assertEquals("OS_TOO_OLD", d.getString("verdict"))
        assertEquals(IslandSupport.diagnose(a).reason, d.getString("reason"))
        val bars = { shadowOf(Looper.getMainLooper()).idle(); WindowCompat.getInsetsController(a.window, a.window.decorView).isAppearanceLightStatusBars }
        b.setSystemBarColor("#FFFFFF")
        assertTrue(bars())
        b.setSystemBarColor("#336699")
        assertFalse(bars())
    }

    // J11: a grant reaches the page and clears fee dedupe; settings opens the app's notification page.
    @Test
    fun permissionGrantAndSettings() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        withBridge { a, b ->
            val store = AlertStore(a)
            store.markFeeNotified("electricity", "low", "d1")
            b.requestNotificationPermission()
            shadowOf(Looper.getMainLooper()).idle()
            val req = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent()
                .putExtra("$X.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.POST_NOTIFICATIONS))
                .putExtra("$X.REQUEST_PERMISSIONS_RESULTS", intArrayOf(0)))
            val web = a.findViewById<WebView>(R.id.web)
            assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("__zcstNativePermChanged"))
            assertFalse(store.feeAlreadyNotifiedToday("electricity", "low", "d1"))
            b.openNotificationSettings()
            shadowOf(Looper.getMainLooper()).idle()
            val i = shadowOf(a).nextStartedActivity
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.action)
            assertEquals(a.packageName, i.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        }
    }
}
