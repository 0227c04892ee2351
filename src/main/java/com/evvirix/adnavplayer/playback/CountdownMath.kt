package com.evvirix.adnavplayer.playback

/** Countdown remaining time. */
object CountdownMath {
    /** Parts remaining until [targetMs] from [nowMs]; ceil to whole seconds, floor 0. */
    fun parts(targetMs: Long, nowMs: Long): CountdownParts {
        val remainingMs = targetMs - nowMs
        if (remainingMs <= 0L) return CountdownParts(0L, 0, 0, 0, true)
        // Partial seconds round up, so 1 ms left still shows 1 s and zero shows only once the
        // target is reached.
        val totalSeconds = (remainingMs + 999L) / 1000L // ceil
        return CountdownParts(
            days = totalSeconds / 86_400,
            hours = ((totalSeconds % 86_400) / 3_600).toInt(),
            minutes = ((totalSeconds % 3_600) / 60).toInt(),
            seconds = (totalSeconds % 60).toInt(),
            done = false,
        )
    }

    /** Ru plural of [one]/[few]/[many] forms for [n]. */
    fun plural(n: Long, one: String, few: String, many: String): String {
        val mod10 = n % 10
        val mod100 = n % 100
        return when {
            mod10 == 1L && mod100 != 11L -> one
            // Covers 2–4 outside the teens: 22 takes the few form, 12 takes many. Negative n falls
            // through to many.
            mod10 in 2L..4L && (mod100 < 10 || mod100 >= 20) -> few
            else -> many
        }
    }
}
