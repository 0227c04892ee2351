/*
 * Number formatting for display, using a true minus sign and a comma as decimal separator.
 */
package com.evvirix.adnavplayer.lite

internal object Fmt {
    fun temperature(c: Double): String {
        val r = Math.round(c).toInt()
        return when {
            r > 0 -> "+$r°"
            r < 0 -> "−${-r}°"
            else -> "0°"
        }
    }

    fun rate(v: Double): String {
        // Rates keep up to four decimals but at least two: 1.5 becomes "1.5000", is trimmed to
        // "1.50", then shown as "1,50".
        var s = String.format(java.util.Locale.US, "%.4f", v)
        while (s.endsWith("0") && s.substringAfter('.').length > 2) s = s.dropLast(1)
        return s.replace('.', ',')
    }

    fun change(v: Double): String {
        val a = rate(kotlin.math.abs(v))
        return when {
            v > 0 -> "+$a"
            v < 0 -> "−$a"
            else -> a
        }
    }
}
