package com.evvirix.adnavplayer.playback

import kotlin.math.abs

/**
 * Compares a media item's real length with its expected duration; a difference beyond
 * [TOLERANCE_MS] counts as a mismatch, which [describe] turns into a readable message.
 */
object DurationCheck {
    const val TOLERANCE_MS = 1_000L

    /** Real-vs-expected mismatch in ms (positive = longer), or null when consistent. */
    fun mismatchMs(expectedMs: Int?, naturalMs: Long): Long? {
        // A missing, zero or negative length on either side means there is nothing to compare, not
        // a mismatch.
        if (expectedMs == null || expectedMs <= 0 || naturalMs <= 0) return null
        val diff = naturalMs - expectedMs
        // A difference of exactly one second is still accepted; 1,001 ms is reported.
        return if (abs(diff) > TOLERANCE_MS) diff else null
    }

    fun describe(expectedMs: Int, naturalMs: Long, diffMs: Long): String =
        "duration_ms=$expectedMs, natural=${naturalMs}ms, diff=${if (diffMs > 0) "+" else ""}${diffMs}ms"
}
