package com.evvirix.adnavplayer.playback

/** Условие варианта: погода, время и день. */
data class VariantCondition(
    val weather: Set<String>?,
    val fromMin: Int?,
    val toMin: Int?,
    val days: Set<Int>?
)
