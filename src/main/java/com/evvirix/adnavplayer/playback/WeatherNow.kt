/*
 * Current weather: temperature and category are required, other readings nullable.
 */
package com.evvirix.adnavplayer.playback

data class WeatherNow(
    val tempC: Double,
    val feelsC: Double?,
    val condition: WeatherCondition,
    val windMs: Double?,
    val humidity: Int?
)
