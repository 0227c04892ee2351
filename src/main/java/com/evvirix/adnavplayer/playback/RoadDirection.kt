/*
 * Maps a raw direction string to one of seven turn kinds, falling back to NONE for anything it
 * does not recognise.
 */
package com.evvirix.adnavplayer.playback

/**
 * Направление поворота для строки указателя. Неизвестное/отсутствующее значение → [NONE].
 */
enum class RoadDirection {
    LEFT,
    RIGHT,
    STRAIGHT,
    STRAIGHT_LEFT,
    STRAIGHT_RIGHT,
    U_TURN,
    NONE;

    companion object {
        /**
         * Trims and lowercases first, so " Straight_Left " gives STRAIGHT_LEFT; null, blank or
         * unknown text gives NONE.
         */
        fun parse(raw: String?): RoadDirection = when (raw?.trim()?.lowercase()) {
            "left" -> LEFT
            "right" -> RIGHT
            "straight" -> STRAIGHT
            "straight_left" -> STRAIGHT_LEFT
            "straight_right" -> STRAIGHT_RIGHT
            "u_turn" -> U_TURN
            else -> NONE
        }
    }
}
