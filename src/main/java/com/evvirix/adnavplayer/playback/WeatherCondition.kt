package com.evvirix.adnavplayer.playback

/**
 * Обобщённая погодная категория — то, чем оперирует плеер и его условия.
 */
enum class WeatherCondition(val ru: String) {
    /**
     * The ru label is the display text for each category; parse never returns a value based on it.
     */
    CLEAR("Ясно"),
    PARTLY_CLOUDY("Переменная облачность"),
    CLOUDY("Облачно"),
    FOG("Туман"),
    DRIZZLE("Морось"),
    RAIN("Дождь"),
    SNOW("Снег"),
    THUNDER("Гроза");

    /**
     * Backend keys are lowercase enum names; matching ignores case and surrounding whitespace.
     */
    companion object {
        /** Парсинг из строки бэкенда; неизвестное → CLOUDY. */
        fun parse(raw: String?): WeatherCondition = when (raw?.trim()?.lowercase()) {
            "clear" -> CLEAR
            "partly_cloudy" -> PARTLY_CLOUDY
            "cloudy" -> CLOUDY
            "fog" -> FOG
            "drizzle" -> DRIZZLE
            "rain" -> RAIN
            "snow" -> SNOW
            "thunder" -> THUNDER
            else -> CLOUDY
        }
    }
}
