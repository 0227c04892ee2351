package com.evvirix.adnavplayer.playback

/**
 * Политика громкости без зависимостей от android.*. volume=null → null
 * (громкость плеера не задаётся); иначе проценты 0..100 линейно в 0..1.
 */
object VolumePolicy {
    /**
     * Out-of-range input is clamped first, so 150 gives 1.0 and -5 gives 0.0; 50 gives 0.5.
     */
    fun playerVolume(pct: Int?): Float? = pct?.coerceIn(0, 100)?.div(100f)

    /** Громкость > 0 → выставить системный поток на максимум. */
    fun shouldMaximizeSystemStream(pct: Int?): Boolean = (pct ?: 0) > 0
}
