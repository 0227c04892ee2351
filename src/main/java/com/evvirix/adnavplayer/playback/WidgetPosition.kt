package com.evvirix.adnavplayer.playback

/** Край экрана, у которого рисуется виджет. */
enum class WidgetPosition {
    /**
     * Only the exact value "top", ignoring case and spaces, gives TOP.
     */
    TOP,
    /**
     * Any other position value, including null, falls back to BOTTOM.
     */
    BOTTOM,
}
