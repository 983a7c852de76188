/*
 * Decides whether a fee balance should raise a reminder and builds its two display strings.
 * forecast averages the recent daily usage to estimate the days left, and hit checks a FeeRule's
 * two thresholds against the value and that forecast to produce a FeeHit. text turns a hit into
 * strings using the number formatters. Nothing is stored between calls.
 */
package com.alvito.fee.core

import java.util.Locale
import kotlin.math.abs

object FeeRules {

    fun forecast(value: Double?, week: List<Double>): FeeForecast {
        val n = week.size
        val sum = week.sum()
        val avg = if (n > 0) sum / n else 0.0
        // Days stay null with an empty week or zero average usage; value 30 with week [2, 4] gives
        // avg 3 and days 10.
        val days = if (value != null && avg > 0) value / avg else null
        return FeeForecast(n, sum, avg, days)
    }

    fun hit(
        key: String,
        label: String,
        unit: String,
        value: Double?,
        week: List<Double>,
        rule: FeeRule?,
    ): FeeHit? {
        if (rule == null || !rule.on) return null
        if (value == null) return null
        val f = forecast(value, week)
        val byBalance = rule.min > 0 && value <= rule.min
        // A null forecast never trips the days threshold, however low the balance.
        val byDays = rule.days > 0 && f.days != null && f.days <= rule.days
        if (!byBalance && !byDays) return null
        // When both thresholds fire, the reason is "balance".
        return FeeHit(key, label, unit, value, f.days, f.n, if (byBalance) "balance" else "days", rule.min)
    }

    /**
     * The greedy pattern strips everything from the first parenthesis to the last, so "kWh
     * (meter)" becomes "kWh".
     */
    fun unitPlain(unit: String): String = unit.replace(Regex("\\s*\\(.*\\)"), "")

    fun fmtDays(d: Double): String {
        if (d.isInfinite() || d.isNaN()) return "-"
        // Ten days or more round to whole days (12.4 gives "12"); fewer keep one decimal (3.46
        // gives "3.5").
        return jsNum(if (d >= 10) Math.round(d).toDouble() else Math.round(d * 10) / 10.0)
    }

    /** 复刻 JS `String(number)`：整数无小数点，其余 shortest-roundtrip。 */
    fun jsNum(d: Double): String {
        if (d.isInfinite() || d.isNaN()) return "0"
        // Whole values print without ".0" (5.0 gives "5"), and others print as Kotlin's toString
        // (2.5 gives "2.5").
        return if (d == Math.floor(d) && abs(d) < 1e15) d.toLong().toString() else d.toString()
    }

    fun money(d: Double): String = "%.2f".format(Locale.US, d)

    /** 由一条命中渲染收缩态 primary/secondary 文案。 */
    fun text(h: FeeHit): Pair<String, String> {
        val u = unitPlain(h.unit)
        val primary = "现在 ${money(h.value)} $u"
        val daysText = if (h.days == null) "" else
            "按最近 ${h.n} 天用量还能用约 ${fmtDays(h.days)} 天"
        val detail = if (h.reason == "balance") {
            "低于你设的 ${jsNum(h.min)} $u" + (if (daysText.isNotEmpty()) " · $daysText" else "")
        } else {
            "$primary · $daysText"
        }
        val promo = if (h.reason == "balance")
            "${h.label}只剩 ${money(h.value)} $u"
        else
            "${h.label}大概还能用 ${if (h.days != null) fmtDays(h.days) else "-"} 天"
        // The first string is the short promo, and the second is the detail line.
        return promo to detail
    }
}
