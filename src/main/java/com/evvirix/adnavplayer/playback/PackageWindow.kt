/*
 * Aligns times to hour-long windows and rounds longer offsets up to whole hours.
 */
package com.evvirix.adnavplayer.playback

object PackageWindow {
    const val WINDOW_MS: Long = 60L * 60L * 1000L

    /**
     * floorMod keeps negative times aligned downward, so -1 gives -3600000.
     */
    fun windowStartMs(nowMs: Long, windowMs: Long = WINDOW_MS): Long =
        nowMs - Math.floorMod(nowMs, windowMs)

    fun windowLengthFor(maxEndOffsetMs: Long): Long = when {
        maxEndOffsetMs <= WINDOW_MS -> WINDOW_MS
        else -> ((maxEndOffsetMs + WINDOW_MS - 1) / WINDOW_MS) * WINDOW_MS
    }
}
