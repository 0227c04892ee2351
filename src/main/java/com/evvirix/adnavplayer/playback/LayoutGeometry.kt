package com.evvirix.adnavplayer.playback

/**
 * Перевод дольных координат макета в целые пиксели экрана.
 * Ключевое: размеры считаются как РАЗНОСТЬ округлённых краёв, а не `round(w * fw)`.
 * Тогда стыковые зоны в сумме ровно покрывают экран, разрывов нет ни на каком
 * разрешении, а зоны одного разложения не перекрываются.
 * Чистое ядро без Android-зависимостей.
 */
object LayoutGeometry {
    /** Дольный прямоугольник на экране размера [screenWidth] x [screenHeight] в пикселях. */
    fun toPixels(
        rect: FractionRect,
        screenWidth: Int,
        screenHeight: Int,
    ): PixelRect {
        val w = screenWidth.coerceAtLeast(0)
        val h = screenHeight.coerceAtLeast(0)
        val (x0, width) = axis(rect.x, rect.w, w)
        val (y0, height) = axis(rect.y, rect.h, h)
        return PixelRect(left = x0, top = y0, width = width, height = height)
    }

    /** Полноэкранная зона. */
    fun fullScreen(
        screenWidth: Int,
        screenHeight: Int,
    ): PixelRect =
        PixelRect(
            left = 0,
            top = 0,
            width = screenWidth.coerceAtLeast(0),
            height = screenHeight.coerceAtLeast(0),
        )

    /**
     * Одна ось: начало доли и её длина как разность округлённых краёв.
     * Края зажаты в [0, 1], длина не меньше 1 пикселя.
     * При нулевом размере экрана ось вырождается в (0, 0).
     */
    private fun axis(
        start: Float,
        size: Float,
        total: Int,
    ): Pair<Int, Int> {
        // With a zero screen no pixel can satisfy the 1 px minimum, so the axis collapses to (0,
        // 0).
        if (total == 0) return 0 to 0
        val begin = start.coerceIn(0f, 1f)
        val end = (start + size).coerceIn(0f, 1f)
        // x0 is at most total-1, so at least one pixel is left for the zone.
        val x0 = Math.round(begin * total).coerceIn(0, total - 1)
        // The end is rounded on its own, so adjacent zones share an edge exactly; the minimum
        // length is 1 px, even for zero or negative size.
        val x1 = Math.round(end * total).coerceIn(x0 + 1, total)
        return x0 to (x1 - x0)
    }
}
