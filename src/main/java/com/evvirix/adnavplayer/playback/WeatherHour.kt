/*
 * One hourly forecast point, whose millisecond timestamp may be null.
 */
package com.evvirix.adnavplayer.playback

data class WeatherHour(
    val atMs: Long?,
    val label: String,
    val tempC: Double,
    val condition: WeatherCondition
)
