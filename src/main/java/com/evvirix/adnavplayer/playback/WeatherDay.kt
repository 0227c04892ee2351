/*
 * One day's forecast: Celsius temperature range and a weather category.
 */
package com.evvirix.adnavplayer.playback

data class WeatherDay(
    val date: String,
    val minC: Double,
    val maxC: Double,
    val condition: WeatherCondition
)
