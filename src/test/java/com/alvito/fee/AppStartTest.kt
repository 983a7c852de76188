package com.alvito.fee

import android.app.NotificationManager
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.alvito.fee.core.AlertConfig
import com.alvito.fee.notify.FeeCheckWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    // J1: Robolectric has created App: six channels exist and the fee check is enqueued.
    @Test
    fun appStartCreatesChannelsAndSchedulesFeeCheck() {
        val app = RuntimeEnvironment.getApplication()
        val nm = app.getSystemService(NotificationManager::class.java)
        assertEquals(AlertConfig.CHANNELS.toSet(), nm.notificationChannels.map { it.id }.toSet())
        val infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(FeeCheckWorker.WORK_NAME).get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), infos.map { it.state })
    }

    // J2: the WebView loads the page of the server that MainActivity started.
    @Test
    fun mainScreenLoadsLocalPage() {
        val controller = launchMain()
        try {
            val activity = controller.get()
            assertTrue(activity.localPort > 0)
            val web = activity.findViewById<WebView>(R.id.web)
            assertEquals("http://127.0.0.1:${activity.localPort}/", shadowOf(web).lastLoadedUrl)
            assertTrue(App.isForeground)
            controller.pause().stop()
            assertFalse(App.isForeground)
        } finally {
            controller.destroy()
        }
    }

    // J2: with the port taken the fallback shows; retry loads the page once the port is free.
    @Test
    fun fallbackWhenPortTakenThenRetry() {
        val blocker = ServerSocket(Const.LOCAL_PORT, 50, InetAddress.getByName(Const.LOCAL_HOST))
        val controller = launchMain()
        try {
            val activity = controller.get()
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fallback).visibility)
            assertEquals(activity.getString(R.string.boot_failed_body, Const.LOCAL_PORT),
                activity.findViewById<TextView>(R.id.fallback_body).text.toString())
            blocker.close()
            activity.findViewById<View>(R.id.fallback_retry).performClick()
            assertEquals(View.GONE, activity.findViewById<View>(R.id.fallback).visibility)
            assertEquals("http://127.0.0.1:${Const.LOCAL_PORT}/",
                shadowOf(activity.findViewById<WebView>(R.id.web)).lastLoadedUrl)
        } finally {
            blocker.close()
            controller.pause().stop().destroy()
        }
    }
}
