package com.evvirix.adnavplayer.playback

/** Вписывание изображения в кадр — «вписать целиком» либо «обрезать». */
enum class ImageFit {
    CONTAIN,
    COVER,
    ;

    companion object {
        /**
         * Anything other than "cover", including null or an unknown value, falls back to CONTAIN.
         */
        fun parse(raw: String?): ImageFit =
            if (raw?.trim()?.lowercase() == "cover") COVER else CONTAIN
    }
}
