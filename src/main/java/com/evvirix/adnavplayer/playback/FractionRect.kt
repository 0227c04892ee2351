package com.evvirix.adnavplayer.playback

/** Прямоугольник, заданный в долях от размера. */
data class FractionRect(val x: Float, val y: Float, val w: Float, val h: Float)
