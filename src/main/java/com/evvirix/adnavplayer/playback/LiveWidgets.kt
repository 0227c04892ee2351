package com.evvirix.adnavplayer.playback

/** Коды валют, поддерживаемые виджетом курсов. */
val SUPPORTED_CURRENCY_CODES = listOf("USD", "EUR", "RUB", "CNY", "KZT", "UZS")
