/*
 * Remaining countdown split into days, hours, minutes and seconds; done marks a reached target,
 * with every part zero.
 */
package com.evvirix.adnavplayer.playback

data class CountdownParts(
    val days: Long,
    val hours: Int,
    val minutes: Int,
    val seconds: Int,
    val done: Boolean,
)
