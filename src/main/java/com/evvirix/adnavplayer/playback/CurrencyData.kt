package com.evvirix.adnavplayer.playback

/** One set of currency rates with optional source and date. */
data class CurrencyData(val source: String?, val date: String?, val rates: List<CurrencyRate>)
