package com.evvirix.adnavplayer.playback

/** Одна новость ленты. publishedAtMs = null — у элемента нет метки времени. */
data class NewsItem(val title: String, val publishedAtMs: Long?)
