/*
 * Immutable value holding one currency's rate figures; change may be null.
 */
package com.evvirix.adnavplayer.playback

data class CurrencyRate(val code: String, val rate: Double, val nominal: Int, val change: Double?)
