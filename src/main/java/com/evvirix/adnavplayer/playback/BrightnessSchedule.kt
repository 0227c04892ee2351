package com.evvirix.adnavplayer.playback

import com.evvirix.adnavplayer.data.BrightnessRuleDto
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Brightness scheduling. No Android APIs: the caller injects the wall-clock
 * timezone, so resolution is deterministic under a fixed clock.
 */
object BrightnessSchedule {

    /** The lowest pct [safePct] yields. */
    const val MIN_PCT = 10

    /** Clamp a pct into the floor/100 range; null stays null. */
    fun safePct(pct: Int?): Int? = pct?.coerceIn(MIN_PCT, 100)

    /** Parse the raw rule DTOs into minute-of-day rules, dropping anything
     *  malformed. */
    fun parseRules(raw: List<BrightnessRuleDto>?): List<BrightnessRule> =
        (raw ?: emptyList()).mapNotNull { rule ->
            val pct = rule.brightnessPct ?: return@mapNotNull null
            // Values outside 0..100 are rejected here rather than clamped. Clamping to MIN_PCT
            // happens separately, in safePct.
            if (pct !in 0..100) return@mapNotNull null
            val startMin = minutes(rule.startsAt) ?: return@mapNotNull null
            val endMin = minutes(rule.endsAt) ?: return@mapNotNull null
            // With equal start and end, a rule cannot be told apart as empty or all-day, so it is
            // dropped.
            if (startMin == endMin) return@mapNotNull null
            val once = rule.repeatKind?.trim()?.lowercase() == "once"
            val date = rule.effectiveDate?.trim()
                ?.takeIf { Regex("""\d{4}-\d{2}-\d{2}""").matches(it) }
            // A one-off rule without a valid yyyy-MM-dd date could never fire, so it is dropped.
            if (once && date == null) return@mapNotNull null
            BrightnessRule(pct, startMin, endMin, once, date)
        }

    /** "HH:MM" (anything after the minutes ignored) → minutes after midnight. */
    fun minutes(raw: String?): Int? {
        // Only the leading "H:MM" or "HH:MM" is read, so "07:30:00" parses as 450.
        val m = Regex("""^(\d{1,2}):(\d{2})""").find(raw?.trim() ?: return null) ?: return null
        val h = m.groupValues[1].toInt()
        val min = m.groupValues[2].toInt()
        if (h > 23 || min > 59) return null
        return h * 60 + min
    }

    /** The pct active at [nowMs] in [timezone], or [base] where no rule
     *  covers the instant. Repeating rules match normally and also catch
     *  their overnight tail when wrapping midnight; one-off rules fire only on
     *  their date. Among active rules a one-off wins over a repeating one,
     *  then the later start on equal kind. */
    fun effectivePct(base: Int?, rules: List<BrightnessRule>, nowMs: Long, timezone: String?): Int? {
        if (rules.isEmpty()) return base
        val cal = Calendar.getInstance(zone(timezone), Locale.US).apply { timeInMillis = nowMs }
        val nowMin = cal[Calendar.HOUR_OF_DAY] * 60 + cal[Calendar.MINUTE]
        val today = ymd(cal)
        // A wrap-midnight one-off rule's tail after midnight belongs to the previous day's date.
        val yesterday = ymd((cal.clone() as Calendar).apply { add(Calendar.DATE, -1) })

        val active = rules.filter { rule ->
            val wrapsMidnight = rule.endMin < rule.startMin
            // The start is inclusive and the end exclusive. For 22:00–06:00, 22:00 through 23:59
            // match here and 00:00 through 05:59 match as the tail.
            val repeatIfToday = if (wrapsMidnight) nowMin >= rule.startMin
                else nowMin >= rule.startMin && nowMin < rule.endMin
            // Today's stretch after midnight is yesterday's wrap-midnight rule still running.
            val overnightTail = wrapsMidnight && nowMin < rule.endMin
            if (!rule.once) repeatIfToday || overnightTail
            else (repeatIfToday && rule.date == today) || (overnightTail && rule.date == yesterday)
        }
        // compareBy sorts ascending; the winner is last.
        val best = active.sortedWith(compareBy({ if (it.once) 1 else 0 }, { it.startMin })).lastOrNull()
        return best?.pct ?: base
    }

    /** Absent or unknown zone ids fall back to the device zone. */
    fun zone(timezone: String?): TimeZone {
        val id = timezone?.trim()
        if (!id.isNullOrEmpty()) {
            val tz = TimeZone.getTimeZone(id)
            // getTimeZone returns GMT for unknown ids, so GMT is accepted only when it was
            // literally asked for.
            if (tz.id != "GMT" || id == "GMT" || id == "UTC") return tz
        }
        return TimeZone.getDefault()
    }

    private fun ymd(c: Calendar): String =
        "%04d-%02d-%02d".format(Locale.US, c[Calendar.YEAR], c[Calendar.MONTH] + 1, c[Calendar.DAY_OF_MONTH])
}
