/*
 * Runs FeeCheckWorker through the WorkManager test setup against a TestHttp backend that serves
 * /api/overview. setUp points Backend at the server and stores rules with a min of 10 for
 * electricity and cold water, so electricity at 5 triggers and cold water at 50 does not. run
 * enqueues one request, waits for its result and reads back its WorkInfo. The tests then count the
 * requests the server saw and the fee-channel notifications.
 */
package com.alvito.fee.notify

import android.app.NotificationManager
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.alvito.fee.App
import com.alvito.fee.Backend
import com.alvito.fee.TestHttp
import com.alvito.fee.core.FeeRule
import com.alvito.fee.core.FeeRules
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeeCheckWorkerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val http = TestHttp()
    /**
     * The overview fragment has no outer braces, so a test can put fields such as needLogin in
     * front of it.
     */
    private val fees = """"bindings":{"fee":{"snapshot":{"balanceList":[
        {"key":"electricity","label":"电费","unit":"度 (表)","value":5},{"key":"cold_water","value":50}]}}}"""

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        Backend(app).baseUrl = http.url
        AlertStore(app).payloadJson =
            """{"rules":{"electricity":{"on":true,"min":10,"days":0},"cold_water":{"on":true,"min":10,"days":0}}}"""
    }

    @After
    fun tearDown() {
        // isForeground is static and shared across tests, so it is reset here.
        App.isForeground = false
        http.close()
    }

    private fun run(): WorkInfo {
        val req = OneTimeWorkRequest.from(FeeCheckWorker::class.java)
        // Blocks until the enqueue completes, so the work has run before its WorkInfo is read.
        WorkManager.getInstance(app).enqueue(req).result.get()
        return WorkManager.getInstance(app).getWorkInfoById(req.id).get()
    }

    private val nm = app.getSystemService(NotificationManager::class.java)
    private fun feeCards() = shadowOf(nm).allNotifications.filter { it.channelId == "fee" }

    // J14: a balance under its rule's min posts one fee card; a dismissed card stays gone that day.
    @Test
    fun lowBalancePostsOneCardPerDay() {
        http.json("/api/overview", "{$fees}")
        // The cookie holds another pair, but only zcst_sid reaches the backend.
        Backend(app).sessionCookie = "a=1; zcst_sid=s1"
        assertEquals(WorkInfo.State.SUCCEEDED, run().state)
        assertEquals("zcst_sid=s1", http.hits.single().headers["cookie"])
        // The expected card is built with the same rule functions, so the title must match
        // exactly.
        val hit = FeeRules.hit("electricity", "电费", "度 (表)", 5.0, emptyList(), FeeRule("electricity", true, 10.0, 0.0))!!
        assertEquals(listOf(FeeRules.text(hit).first),
            feeCards().map { it.extras.getString("android.title") })
        // After the card is dismissed, a second run fetches again but posts nothing that day.
        nm.cancelAll()
        run()
        assertEquals(2, http.hits.size)
        assertEquals(0, feeCards().size)
    }

    // J14: no session, foreground or needLogin post nothing; a failing backend asks for a retry.
    @Test
    fun skipsAndRetry() {
        // No session cookie is stored yet, so the worker succeeds without making any request.
        http.json("/api/overview", """{"needLogin":true,$fees}""")
        assertEquals(WorkInfo.State.SUCCEEDED, run().state)
        Backend(app).sessionCookie = "zcst_sid=s1"
        // Being in the foreground also skips the fetch.
        App.isForeground = true
        run()
        assertEquals(0, http.hits.size)
        App.isForeground = false
        // A reply with needLogin still succeeds but posts no card.
        assertEquals(WorkInfo.State.SUCCEEDED, run().state)
        assertEquals(1, http.hits.size)
        assertEquals(0, feeCards().size)
        // A 500 leaves the work enqueued for a retry, with one attempt counted.
        http.on("/api/overview") { TestHttp.Reply(500) }
        val info = run()
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        assertEquals(1, info.runAttemptCount)
    }
}
