package com.evvirix.adnavplayer.lite

/** Цвета вывода: фон и контрастный текст. */
internal data class SignColors(val bg: Int, val fg: Int)
