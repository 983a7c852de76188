/*
 * Checks the fee alert rules. It covers when a reading triggers an alert and with which reason,
 * the days-left forecast from the week's usage, and the card title and body for each reason. It
 * also checks how Overview pulls fees and the login flag out of backend JSON. The hit helper fixes
 * key, label and unit, so each case varies only value, week, thresholds and the on switch.
 */
package com.alvito.fee.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FeeRulesTest {
    private fun hit(value: Double?, week: List<Double>, min: Double, days: Double, on: Boolean = true) =
        FeeRules.hit("k", "电费", "度", value, week, FeeRule("k", on, min, days))

    // J14 rule: the two thresholds, each disabled by <= 0, and the reason.
    @Test
    fun hitThresholdsAndReason() {
        // A balance equal to min triggers, so the bound is inclusive; 10.1 does not.
        assertEquals("balance", hit(10.0, emptyList(), 10.0, 0.0)?.reason)
        assertNull(hit(10.1, emptyList(), 10.0, 0.0))
        // A threshold of 0 or below turns its check off, so neither threshold can fire here.
        assertNull(hit(0.0, listOf(1.0), 0.0, 0.0))
        assertNull(hit(-6.0, listOf(1.0), -5.0, -5.0))
        // The week averages 3, so 30 / 3 = 10 days, equal to the days threshold, and "days" fires.
        // 31 gives about 10.33 days and does not fire.
        assertEquals("days", hit(30.0, listOf(2.0, 4.0), 0.0, 10.0)?.reason)
        assertNull(hit(31.0, listOf(2.0, 4.0), 0.0, 10.0))
        // When both thresholds match, the reported reason is balance.
        assertEquals("balance", hit(5.0, listOf(2.0, 4.0), 10.0, 10.0)?.reason)
        // Zero or missing usage gives no forecast, so the days rule cannot fire.
        assertNull(hit(1.0, listOf(0.0, 0.0), 0.0, 10.0))
        assertNull(hit(1.0, emptyList(), 0.0, 10.0))
        // A disabled rule, a null value or a missing rule never gives a hit.
        assertNull(hit(1.0, emptyList(), 10.0, 10.0, on = false))
        assertNull(hit(null, listOf(1.0), 10.0, 10.0))
        assertNull(FeeRules.hit("k", "l", "", 1.0, emptyList(), null))
    }

    // J14 rule: days left are the value over the week's average usage.
    @Test
    fun forecastDays() {
        // (2 + 4) / 2 = 3 a day, and 30 / 3 = 10 days.
        assertEquals(10.0, FeeRules.forecast(30.0, listOf(2.0, 4.0)).days!!, 1e-9)
        assertNull(FeeRules.forecast(30.0, emptyList()).days)
        assertNull(FeeRules.forecast(30.0, listOf(0.0, 0.0)).days)
    }

    // J14 rule: card strings per reason, with the unit's "(…)" stripped and days rounded.
    @Test
    fun textPerReason() {
        val bal = FeeHit("k", "电费", "度 (表)", 5.0, 3.46, 7, "balance", 10.0)
        // The unit loses its parenthesised part, the value shows two decimals and the threshold
        // shows as 10. 3.46 days reads 3.5, while 10.26 days under the days reason reads 10.
        assertEquals("电费只剩 5.00 度" to "低于你设的 10 度 · 按最近 7 天用量还能用约 3.5 天", FeeRules.text(bal))
        // Without days, the second line ends after the threshold.
        assertEquals("低于你设的 10 度", FeeRules.text(bal.copy(days = null)).second)
        val days = bal.copy(reason = "days", days = 10.26)
        assertEquals("电费大概还能用 10 天" to "现在 5.00 度 · 按最近 7 天用量还能用约 10 天", FeeRules.text(days))
    }

    // J14 rule: overview parsing of missing, null or odd values and bad input.
    @Test
    fun parseFeesAndNeedLogin() {
        // A missing label falls back to the key. A non-numeric or null value becomes null, and a
        // non-numeric weekly use becomes 0.0. A balance without a matching meter gets an empty
        // week.
        val fees = Overview.parseFees("""{"bindings":{"fee":{"snapshot":{
            "meters":[{"key":"a","week":[{"use":1.5},{"use":"x"}]},{"key":"b","week":[{"use":9}]}],
            "balanceList":[{"key":"a","value":"abc"},{"key":"b","label":"B","unit":"u","value":null},
            {"key":"c"},{"key":"d","value":7.5}]}}}}""")
        assertEquals(listOf("a", "B", "c", "d"), fees.map { it.label })
        assertEquals(listOf(null, null, null, 7.5), fees.map { it.value })
        assertEquals(listOf(listOf(1.5, 0.0), listOf(9.0), emptyList(), emptyList()), fees.map { it.week })
        // A snapshot with no balanceList, or malformed JSON, gives an empty list.
        assertEquals(emptyList<Any>(), Overview.parseFees("""{"bindings":{"fee":{"snapshot":{"meters":[]}}}}"""))
        assertEquals(emptyList<Any>(), Overview.parseFees("{bad"))
        // needLogin is true only when the flag is set; "{}" and malformed JSON give false.
        assertTrue(Overview.needLogin("""{"needLogin":true}"""))
        assertFalse(Overview.needLogin("{}"))
        assertFalse(Overview.needLogin("{bad"))
    }
}
