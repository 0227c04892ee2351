package com.evvirix.adnavplayer.playback

/** Режим вывода погоды. */
enum class WeatherMode {
    /** Текущая погода. */
    NOW,

    /** Прогноз по часам. */
    HOURS,

    /** Прогноз по дням. */
    DAYS;

    companion object {
        /**
         * Null, blank or unrecognised modes fall back to NOW, the current-weather display.
         */
        fun parse(raw: String?): WeatherMode = when (raw?.trim()?.lowercase()) {
            "hours" -> HOURS
            "days" -> DAYS
            else -> NOW
        }
    }
}
