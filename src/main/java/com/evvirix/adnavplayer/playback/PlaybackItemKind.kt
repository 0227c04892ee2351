/*
 * Maps a raw item type string to a playback kind, ad or filler.
 */
package com.evvirix.adnavplayer.playback

enum class PlaybackItemKind {
    AD,
    FILLER;

    companion object {
        const val TYPE_FILLER = "filler"

        /**
         * Trims and ignores case, so " Filler " gives FILLER; null or any other text gives AD.
         */
        fun fromItemType(raw: String?): PlaybackItemKind =
            if (raw?.trim()?.lowercase() == TYPE_FILLER) FILLER else AD
    }
}
