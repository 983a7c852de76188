/*
 * Arms alarms through CourseScheduler from a stored payload, fires their PendingIntents directly
 * and checks the notifications that follow. Two events an hour ahead give two fire alarms. After
 * the main looper idles, only the fee event is posted and recorded, and the quiet course event is
 * neither.
 */
package com.alvito.fee.notify

import android.app.NotificationManager
import android.os.Looper
import com.alvito.fee.fireAlarms
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmReceiverTest {
    // J6: firing the alarms CourseScheduler armed posts the card on its channel and records it; quiet posts none.
    @Test
    fun firedAlarmPostsCardUnlessQuiet() {
        val app = RuntimeEnvironment.getApplication()
        val store = AlertStore(app)
        // One hour ahead keeps both events in the future when reschedule runs.
        val t = System.currentTimeMillis() + 3_600_000
        store.payloadJson = """{"events":[{"at":$t,"title":"Low","channel":"fee","key":"electricity"},
            {"at":${t + 1},"title":"Hush","channel":"course","quiet":true}]}"""
        CourseScheduler(app, store).reschedule()
        val fires = fireAlarms(app)
        assertEquals(2, fires.size)
        fires.forEach { it.operation!!.send() }
        // Idling runs the broadcasts that the sends queued before anything is checked.
        shadowOf(Looper.getMainLooper()).idle()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf("fee"), posted.map { it.channelId })
        assertTrue(store.wasPostedRecently("Low"))
        assertFalse(store.wasPostedRecently("Hush"))
    }
}
