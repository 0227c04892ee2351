package com.evvirix.adnavplayer.lite

/** Цвета вывода: фон и контрастный текст. */
private data class SignColors(val bg: Int, val fg: Int)
