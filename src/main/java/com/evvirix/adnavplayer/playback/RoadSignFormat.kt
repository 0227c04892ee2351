package com.evvirix.adnavplayer.playback

/**
 * Форматирование расстояния в читаемую подпись рядом со стрелкой.
 * Три зоны: метры (< 1 км), десятые километра (1–10 км), целые километры (≥ 10 км);
 * десятые с нулём прячем (1.0 → 1 км).
 */
object RoadSignFormat {
    /** @return строка вида "850 м" / "1,4 км" / "12 км", либо `null`, если расстояние не задано/невалидно. */
    fun distance(meters: Int?): String? {
        val m = meters ?: return null
        if (m < 0) return null
        if (m < 1_000) return "$m м"
        // From 10 km up, whole kilometres: 12 499 m gives "12 km".
        if (m >= 10_000) return "${Math.round(m / 1000.0)} км"
        // Round to tenths before splitting, so 9 960 m gives 100 tenths and "10 km", and 1 049 m
        // gives "1 km", not "1,0 km".
        val tenths = Math.round(m / 100.0)
        val whole = tenths / 10
        val frac = tenths % 10
        return if (frac == 0L) "$whole км" else "$whole,$frac км"
    }
}
