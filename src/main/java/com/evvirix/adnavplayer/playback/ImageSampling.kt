package com.evvirix.adnavplayer.playback

/** Выбор inSampleSize (степень двойки) для декодирования изображения. */
object ImageSampling {
    /**
     * Наибольшая степень двойки, при которой декодированный кадр (исходное / inSampleSize)
     * по обеим сторонам не меньше цели. При неположительных размерах — 1.
     */
    fun inSampleSize(srcWidth: Int, srcHeight: Int, reqWidth: Int, reqHeight: Int): Int {
        if (srcWidth <= 0 || srcHeight <= 0 || reqWidth <= 0 || reqHeight <= 0) return 1
        var s = 1
        // Keeps doubling while the halved frame still covers the target on both axes. Example:
        // 4000x3000 to 1000x700 gives 4.
        while (srcWidth / (s * 2) >= reqWidth && srcHeight / (s * 2) >= reqHeight) s *= 2
        return s
    }
}
