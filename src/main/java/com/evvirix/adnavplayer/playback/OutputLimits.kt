package com.evvirix.adnavplayer.playback

/**
 * Technical caps of the local surface.
 */
data class OutputLimits(
    val maxScreens: Int,
    val maxSegments: Int,
    val maxSegmentsPerScreen: Int,
) {
    /**
     * Each screen draws at most one segment under both presets; LITE draws only the primary.
     */
    companion object {
        /** Up to 4 screens and 4 segments, one segment per screen. */
        val ANDROID = OutputLimits(maxScreens = 4, maxSegments = 4, maxSegmentsPerScreen = 1)

        /** A single screen: one segment. */
        val LITE = OutputLimits(maxScreens = 1, maxSegments = 1, maxSegmentsPerScreen = 1)
    }
}
