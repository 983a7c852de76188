/*
 * Checks the pure rules behind the alert payload: parsing, merging with stored state, picking due
 * events, the island gates and countdown title, and the fee-island request list. It also checks
 * the order in which IslandSupport.decide reports failures. Each test feeds literal JSON or
 * timestamps and asserts the exact result. MAX stands for AlertConfig.MAX_ISLAND_MS, so each bound
 * is tried at MAX and at MAX + 1.
 */
package com.alvito.fee.core

import com.alvito.fee.core.AlertConfig.MAX_ISLAND_MS as MAX
import com.alvito.fee.notify.IslandSupport
import com.alvito.fee.notify.IslandSupport.Verdict
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlertConfigTest {
    /**
     * Each event's title "t<at>" is unique, so picks can be compared by time alone.
     */
    private fun ev(at: Long) = AlertEvent(at, "t$at", "", "course", "")

    // parse drops bad events, maps unknown channels to system and clears island fields it may not keep.
    @Test
    fun parseDrops() {
        // Worked case: the first three entries are dropped because one has no "at", one has a
        // blank title and one is not an object. "sys" has an unknown channel, so it becomes system
        // and loses sid and end. "far" ends one millisecond past MAX, so its sid, end, start and
        // phase are cleared while name stays. "ok" ends exactly at MAX and keeps every field.
        val p = AlertConfig.parse("""{"events":[{"title":"x"},{"at":5,"title":" "},7,
            {"at":1000,"title":"sys","channel":"bogus","sid":"s","end":2000},
            {"at":1000,"title":"far","channel":"course","sid":"s","end":${1000 + MAX + 1},"start":900,"phase":"before","name":"N"},
            {"at":1000,"title":"ok","channel":"course","sid":"s","end":${1000 + MAX},"start":900,"phase":"before"}]}""")
        assertEquals(listOf("sys", "far", "ok"), p.events.map { it.title })
        val (sys, far, ok) = p.events
        assertEquals(listOf("system", "", 0L), listOf(sys.channel, sys.sid, sys.end))
        assertEquals(listOf("", 0L, 0L, "", "N"), listOf(far.sid, far.end, far.start, far.phase, far.name))
        assertEquals(listOf("s", 1000 + MAX, 900L, "before"), listOf(ok.sid, ok.end, ok.start, ok.phase))
        // course comes out true even though the JSON has no "course" key.
        assertTrue(p.course)
        // Unparseable text yields PushPayload.EMPTY instead of throwing.
        assertEquals(PushPayload.EMPTY, AlertConfig.parse("nope"))
    }

    // merge keeps stored events only when the new payload carries no course snapshot; serialize round-trips.
    @Test
    fun mergeAndRoundTrip() {
        // prev fills every AlertEvent field and one fee rule, so the serialize-then-parse round
        // trip must carry all of them.
        val prev = PushPayload(listOf(AlertEvent(1000, "a", "b", "course", "k", 2000, "s", 900, "before", "N", true)),
            mapOf("electricity" to FeeRule("electricity", true, 5.5, 2.0)), 7, true)
        val stored = AlertConfig.serialize(prev)
        assertEquals(prev, AlertConfig.parse(stored))
        // A payload with course true replaces the stored events even when it brings none, so here
        // they are cleared.
        assertEquals(emptyList<AlertEvent>(), AlertConfig.merge(stored, AlertConfig.parse("""{"course":true}""")).events)
        // With course false the stored events survive, but rules and generatedAt come from the new
        // payload: rules become empty and generatedAt becomes 9, not 7.
        val m = AlertConfig.merge(stored, AlertConfig.parse("""{"course":false,"generatedAt":9}"""))
        assertEquals(prev.events, m.events)
        assertEquals(listOf(emptyMap<String, FeeRule>(), 9L), listOf(m.rules, m.generatedAt))
    }

    // pick keeps events strictly after now - stale, ascending, at most max.
    @Test
    fun pickWindowOrderMax() {
        // The input is unsorted on purpose. With now 120000, the event at 60000 is dropped and the
        // one at 60001 is kept, so the cutoff is exclusive.
        val es = listOf(ev(200_000), ev(60_000), ev(60_001), ev(100_000))
        assertEquals(listOf(60_001L, 100_000L, 200_000L), AlertConfig.pick(es, 120_000).map { it.at })
        // max 2 keeps the two earliest after sorting, not the first two in input order.
        assertEquals(listOf(60_001L, 100_000L), AlertConfig.pick(es, 120_000, max = 2).map { it.at })
        // A negative max gives an empty list, not an error.
        assertEquals(0, AlertConfig.pick(es, 120_000, max = -1).size)
    }

    // canIsland's 6h bound and feeIsland's channel/key gate.
    @Test
    fun islandGates() {
        // canIsland accepts an end strictly after now and no later than now + MAX, with a
        // non-blank sid; the course channel passes and wake does not. Each assert below breaks
        // exactly one of these conditions.
        val now = 1_000L
        assertTrue(AlertConfig.canIsland("course", "s", now + MAX, now))
        assertFalse(AlertConfig.canIsland("course", "s", now + MAX + 1, now))
        assertFalse(AlertConfig.canIsland("course", "s", now, now))
        assertFalse(AlertConfig.canIsland("wake", "s", now + 1, now))
        assertFalse(AlertConfig.canIsland("course", " ", now + 1, now))
        // feeIsland joins channel and key as "fee|key" and ends at now + MAX. electricity is
        // accepted and gas is not, and any channel other than fee gives null.
        assertEquals("fee|electricity" to now + MAX, AlertConfig.feeIsland("fee", "electricity", now))
        assertNull(AlertConfig.feeIsland("course", "electricity", now))
        assertNull(AlertConfig.feeIsland("fee", "gas", now))
    }

    // islandTitle counts ceil minutes to start, then to end, else falls back to the title.
    @Test
    fun islandTitleCountdown() {
        // Start is 100000 and end is 200000. Minutes round up, so 60001 ms before start reads 2
        // minutes and 1 ms before start reads 1.
        fun t(phase: String, name: String, now: Long) = AlertConfig.islandTitle("T", phase, name, 100_000, 200_000, now)
        assertEquals("还有 2 分钟上课 · N", t("before", "N", 100_000 - 60_001))
        assertEquals("还有 1 分钟上课 · N", t("before", "N", 99_999))
        // At 140000 during the class, 60000 ms remain to the end, which is exactly 1 minute.
        assertEquals("还有 1 分钟下课 · N", t("during", "N", 140_000))
        // The plain title comes back at the end instant, with an empty phase, or with a blank
        // name.
        assertEquals("T", t("during", "N", 200_000))
        assertEquals("T", t("", "N", 0))
        assertEquals("T", t("during", " ", 0))
    }

    // parseFeeIslands: blank/invalid -> null, [] -> empty, all skipped -> null.
    @Test
    fun parseFeeIslands() {
        // "{}" is not an array. The last input holds only a number and an element with a blank
        // key, so every element is skipped and the result is null, not an empty list.
        for (s in listOf(null, "  ", "{}", "[1,{\"key\":\" \"}]")) assertNull(AlertConfig.parseFeeIslands(s))
        assertEquals(emptyList<FeeIslandReq>(), AlertConfig.parseFeeIslands("[]"))
        // The key and title are trimmed, and the third field is empty when the JSON gives none.
        assertEquals(listOf(FeeIslandReq("cold_water", "t", "")),
            AlertConfig.parseFeeIslands("""[2,{"key":" cold_water ","title":"t "}]"""))
    }

    // IslandSupport.decide reports the first failing check in its order.
    @Test
    fun decideOrder() {
        // Each row satisfies the earlier checks and breaks the next one. The failures come in this
        // order: API level 35, second argument false, fourth argument false, third argument false
        // (null passes), and a channel value of "off"; "silent" passes.
        val d = IslandSupport::decide
        assertEquals(Verdict.OS_TOO_OLD, d(35, false, false, false, "off"))
        assertEquals(Verdict.OS_NO_QPR, d(36, false, false, false, "off"))
        assertEquals(Verdict.NO_PERMISSION, d(36, true, false, false, "off"))
        assertEquals(Verdict.USER_DISABLED, d(36, true, false, true, "off"))
        assertEquals(Verdict.CHANNEL_OFF, d(36, true, null, true, "off"))
        assertEquals(Verdict.OK, d(36, true, null, true, "silent"))
    }
}
