package com.evvirix.adnavplayer.playback

/**
 * Дедуп-ключ proof-of-play строки.
 *
 *  • есть slotStartMs → `id:slot:<slotStartMs>`: один слот = одна строка.
 *  • иначе → `id:<startedMs>`: каждое воспроизведение = отдельная строка.
 *
 * С непустым [extraScreenId] ключ префиксуется `extraScreenId:`, чтобы
 * строки разных экранов не совпадали.
 */
object ProofKey {
    /**
     * A slot key ignores startedMs, so restarting the same slot gives the same key. For example,
     * item "a" with slotStartMs 5000 gives "a:slot:5000".
     */
    fun of(
        playlistItemId: String,
        slotStartMs: Long?,
        startedMs: Long,
        extraScreenId: String? = null,
    ): String {
        // Without a slot, startedMs makes each run unique, so "a" started at 1234 gives "a:1234".
        val base = if (slotStartMs != null) {
            "$playlistItemId:slot:$slotStartMs"
        } else {
            "$playlistItemId:$startedMs"
        }
        // Null and empty extraScreenId are treated alike, and both leave the key unprefixed.
        return if (extraScreenId.isNullOrEmpty()) base else "$extraScreenId:$base"
    }
}
