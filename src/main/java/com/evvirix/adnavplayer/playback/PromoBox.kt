/*
 * The width and height of a promo box, in pixels.
 */
package com.evvirix.adnavplayer.playback

data class PromoBox(val widthPx: Float, val heightPx: Float)
