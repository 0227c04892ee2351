/*
 * Gates feed sections by age. A section is returned only when nowMs minus its reference time is
 * within that section's limit, and null otherwise. Weather measures age from its own update time,
 * while currency and news use the feed's generation time, falling back to fetch time.
 */
package com.evvirix.adnavplayer.playback

/** Свежесть разделов дата-фида: протухший раздел отдается как null. */
object FeedStaleness {
    /**
     * Limits are in milliseconds: 3, 48 and 24 hours.
     */
    const val WEATHER_MAX_AGE_MS = 3 * 3_600_000L
    const val CURRENCY_MAX_AGE_MS = 48 * 3_600_000L
    const val NEWS_MAX_AGE_MS = 24 * 3_600_000L

    /** Возраст погоды = updated_at, иначе generated_at, иначе fetched_at. */
    fun freshWeather(feed: FeedSnapshot?, nowMs: Long): WeatherData? {
        val weather = feed?.weather ?: return null
        val epoch = weather.updatedAtMs ?: feed.generatedAtMs ?: feed.fetchedAtMs
        // For example, weather updated 2 h ago has an age of 7_200_000, which is at most
        // 10_800_000, so it is returned. A future epoch gives a negative age and also passes.
        return if (nowMs - epoch <= WEATHER_MAX_AGE_MS) weather else null
    }

    fun freshCurrency(feed: FeedSnapshot?, nowMs: Long): CurrencyData? {
        val currency = feed?.currency ?: return null
        val epoch = feed.generatedAtMs ?: feed.fetchedAtMs
        return if (nowMs - epoch <= CURRENCY_MAX_AGE_MS) currency else null
    }

    fun freshNews(feed: FeedSnapshot?, sourceId: String, nowMs: Long): List<NewsItem>? {
        // An unknown source or an empty list returns null before any age check.
        val items = feed?.news?.get(sourceId)?.takeIf { it.isNotEmpty() } ?: return null
        val epoch = feed.generatedAtMs ?: feed.fetchedAtMs
        return if (nowMs - epoch <= NEWS_MAX_AGE_MS) items else null
    }

    /** Теги погоды: null при протухшем разделе. */
    fun weatherTags(feed: FeedSnapshot?, nowMs: Long): Set<String>? = freshWeather(feed, nowMs)?.tags
}
