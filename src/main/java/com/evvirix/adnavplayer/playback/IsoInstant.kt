/*
 * Converts a strict ISO-8601 date-time with a required Z or numeric offset into UTC epoch
 * milliseconds, returning null when the pattern fails or month, day, hour or minute is out of
 * range.
 */
package com.evvirix.adnavplayer.playback

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** Парсинг ISO-8601 в миллисекунды эпохи; null, если строка не распознана. */
object IsoInstant {
    // YYYY-MM-DD[T ]HH:mm[:ss[.f+]](Z|±HH:?MM)
    private val RE = Regex("""^(\d{4})-(\d{2})-(\d{2})[T ](\d{2}):(\d{2})(?::(\d{2})(?:\.(\d{1,9}))?)?(Z|[+-]\d{2}:?\d{2})$""")

    fun parseEpochMs(raw: String?): Long? {
        val m = RE.matchEntire(raw?.trim() ?: return null) ?: return null
        val v = m.groupValues
        val offsetMs: Long = if (v[8] == "Z") {
            0L
        } else {
            val sign = if (v[8][0] == '-') -1 else 1
            val hhmm = v[8].substring(1).replace(":", "")
            // For example, "+05:30" gives "0530", so 5·3 600 000 + 30·60 000 = 19 800 000 ms,
            // which is subtracted to reach UTC.
            sign * (hhmm.substring(0, 2).toInt() * 3_600_000L + hhmm.substring(2, 4).toInt() * 60_000L)
        }
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US)
        // Clearing drops the current time getInstance filled in, so unset fields such as
        // milliseconds start at zero.
        cal.clear()
        val mo = v[2].toInt()
        val d = v[3].toInt()
        val h = v[4].toInt()
        val mi = v[5].toInt()
        if (mo !in 1..12 || d !in 1..31 || h > 23 || mi > 59) return null
        cal.set(v[1].toInt(), mo - 1, d, h, mi, v[6].ifEmpty { "0" }.toInt())
        // Fractions become milliseconds: ".5" becomes 500, and ".123456" is cut to 123.
        val ms = if (v[7].isEmpty()) 0 else (v[7].padEnd(3, '0').substring(0, 3).toInt())
        return cal.timeInMillis + ms - offsetMs
    }
}
