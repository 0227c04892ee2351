package com.evvirix.adnavplayer.playback

/** Размеры строки в пикселях. */
data class LineMetrics(val width: Float, val height: Float)
