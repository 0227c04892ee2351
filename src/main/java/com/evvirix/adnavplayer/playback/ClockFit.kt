package com.evvirix.adnavplayer.playback

/** The px sizes that make a clock layout fit its box. */
data class ClockFit(
    val timePx: Float,
    val datePx: Float,
    /** Whether the date is drawn in its short form. */
    val shortDate: Boolean,
    /** Gap between time and date. */
    val gapPx: Float = 0f,
)
