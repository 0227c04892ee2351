package com.evvirix.adnavplayer.playback

/**
 * Цвет фона дорожного указателя.
 * [parse] не учитывает регистр и пробелы по краям; неизвестное/отсутствующее значение → [BLUE].
 */
enum class RoadSignTheme {
    BLUE, GREEN, BROWN, YELLOW, WHITE;

    companion object {
        /**
         * Input is trimmed and lowercased; "blue", null and unknown text all give BLUE.
         */
        fun parse(raw: String?): RoadSignTheme = when (raw?.trim()?.lowercase()) {
            "yellow" -> YELLOW
            "brown" -> BROWN
            "green" -> GREEN
            "white" -> WHITE
            else -> BLUE
        }
    }
}
