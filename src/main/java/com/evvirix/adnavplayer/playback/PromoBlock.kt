/*
 * Text lines of a promo block drawn at a single pixel size.
 */
package com.evvirix.adnavplayer.playback

data class PromoBlock(val lines: List<String>, val sizePx: Float)
