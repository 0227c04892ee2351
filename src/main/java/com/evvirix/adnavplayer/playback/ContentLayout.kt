package com.evvirix.adnavplayer.playback

/**
 * A screen layout: orientation, the video's fractional rect, the background colour and the widgets.
 */
data class ContentLayout(
    val orientation: String?,
    val video: FractionRect,
    val backgroundArgb: Int,
    val widgets: List<LayoutWidget>,
)
