package com.evvirix.adnavplayer.playback

/** Отражение вывода: нет, по горизонтали, по вертикали. */
enum class OutputFlip { NONE, H, V }
