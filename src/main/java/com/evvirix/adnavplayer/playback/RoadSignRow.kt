package com.evvirix.adnavplayer.playback

/**
 * Одна строка дорожного указателя: направление, иконка и подпись.
 * [distanceM] — дистанция в метрах (форматируется через [RoadSignFormat.distance]); null, если не задана.
 */
data class RoadSignRow(val direction: RoadDirection, val icon: RoadIcon, val text: String, val distanceM: Int?)
