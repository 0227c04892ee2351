package com.evvirix.adnavplayer.playback

/** One brightness rule, parsed to minute-of-day. Wrap-midnight rules (endMin < startMin) are
 * allowed. [date] is the zone-local day a one-off rule applies to. */
data class BrightnessRule(
    val pct: Int,
    val startMin: Int,
    val endMin: Int,
    val once: Boolean,
    val date: String?,
)
