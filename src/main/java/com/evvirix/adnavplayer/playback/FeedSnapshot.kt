package com.evvirix.adnavplayer.playback

/** Снимок дата-фида: погода, курсы и новости. */
data class FeedSnapshot(
    val generatedAtMs: Long?,
    /** Таймзона из фида. */
    val timezone: String?,
    val weather: WeatherData?,
    val currency: CurrencyData?,
    /** source id → статьи. */
    val news: Map<String, List<NewsItem>>,
    val fetchedAtMs: Long,
)
