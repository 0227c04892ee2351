package com.evvirix.adnavplayer.playback

/**
 * Пер-экранные настройки плеера: яркость, громкость и правила яркости по времени.
 *
 * [brightnessPct]/[volumePct] — проценты; null = значение не задано.
 * [rules] — набор правил яркости. [timezone] — часовой пояс экрана, если задан.
 */
data class ScreenSettings(
    val brightnessPct: Int?,
    val volumePct: Int?,
    val rules: List<BrightnessRule>,
    val timezone: String?,
) {
    companion object {
        /**
         * Default with nothing set and no rules, used when a screen has no settings of its own.
         */
        val NONE = ScreenSettings(brightnessPct = null, volumePct = null, rules = emptyList(), timezone = null)
    }
}
