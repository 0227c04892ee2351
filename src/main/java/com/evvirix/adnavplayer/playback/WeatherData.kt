package com.evvirix.adnavplayer.playback

/**
 * Снимок погоды.
 */
data class WeatherData(
    val city: String?,
    val updatedAtMs: Long?,
    val now: WeatherNow?,
    /** Почасовые точки. */
    val hours: List<WeatherHour>,
    /** Дневные сводки. */
    val days: List<WeatherDay>,
    /** Погодные категории, присутствующие в данных. */
    val tags: Set<String>
)
