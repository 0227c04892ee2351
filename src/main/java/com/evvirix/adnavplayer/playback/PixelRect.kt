/*
 * Holds a pixel rectangle as its top-left corner plus width and height.
 */
package com.evvirix.adnavplayer.playback

data class PixelRect(val left: Int, val top: Int, val width: Int, val height: Int)
