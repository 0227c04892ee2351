package com.evvirix.adnavplayer.playback

import java.util.Locale
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Раскладка рекламного idle-экрана. Оперирует шириной буквы в единицах em и переносит строки
 * по получившейся ширине.
 */
object IdlePromoLayout {
    const val LINE_HEIGHT = 1.18f
    const val MAX_WIDTH = 0.86f   // доля ширины, которую занимает текст
    private const val MAX_HEIGHT = 0.88f  // весь контент не выше этой доли

    /** эмпирическая ширина глифа в em с учётом шрифта, жирности и регистра (для переноса и перехода на 2 строки). */
    fun charEm(font: IdlePromo.Font, bold: Boolean, uppercase: Boolean): Float {
        var e = when (font) {
            IdlePromo.Font.CONDENSED -> 0.47f
            IdlePromo.Font.MONO -> 0.62f
            else -> 0.56f
        }
        if (bold) e += 0.04f
        if (uppercase) e += 0.1f
        return e
    }

    /** делит строку на 2, разрывая по пробелу, ближайшему к середине. */
    fun splitBalanced(text: String): List<String> {
        val mid = text.length / 2.0
        var best = -1
        for (i in text.indices) {
            if (text[i] != ' ') continue
            // Strict less-than keeps the first of two equally central spaces; text without spaces
            // stays whole.
            if (best < 0 || kotlin.math.abs(i - mid) < kotlin.math.abs(best - mid)) best = i
        }
        if (best < 0) return listOf(text)
        return listOf(text.substring(0, best), text.substring(best + 1))
    }

    /** Подбор кегля блока с не более чем одним переносом:
     *  - 1 строка, если её кегль не меньше 92% от [maxSize];
     *  - иначе деление по пробелу у середины — только если кегль по БОЛЬШЕЙ половине
     *    больше более чем на 15% (иначе 1 строка).
     *  Никаких третьих строк и переносов внутри слова. */
    fun fitBlock(text: String, maxWidth: Float, maxSize: Float, em: Float): PromoBlock {
        // Single-line size is capped by maxSize; the divisor is floored at 1 so empty text cannot
        // divide by zero. Example: 20 chars at em 0.56 and maxWidth 860 give 860/11.2 ≈ 76.8.
        val one = minOf(maxSize, maxWidth / (text.length * em).coerceAtLeast(1f))
        if (one >= 0.92f * maxSize) return PromoBlock(listOf(text), one) // 1 строка почти в полный кегль
        val two = splitBalanced(text)
        if (two.size < 2) return PromoBlock(listOf(text), one)
        val halfSize = minOf(maxSize, maxWidth / (two.maxOf { it.length } * em).coerceAtLeast(1f))
        // Splitting must gain more than 15% over one line, otherwise the single line is kept even
        // when smaller than 92% of maxSize.
        return if (halfSize > one * 1.15f) PromoBlock(two, halfSize) else PromoBlock(listOf(text), one)
    }

    fun blockHeight(b: PromoBlock): Float = b.lines.size * b.sizePx * LINE_HEIGHT

    /** Текст с учётом uppercase: заглавные в локали ru-RU. */
    fun displayText(promo: IdlePromo, s: String): String =
        if (promo.uppercase) s.uppercase(Locale.forLanguageTag("ru-RU")) else s

    /**
     * Считает раскладку под экран размера (width×height) в пикселях.
     * [logoAspect] — соотношение ширина/высота логотипа или null, если картинки нет.
     * Если всё не влезает по высоте, пропорционально уменьшает все элементы и отступ.
     */
    fun compute(width: Float, height: Float, promo: IdlePromo, logoAspect: Float?): IdlePromoGeometry {
        val s = minOf(width, height)
        val maxWidth = width * MAX_WIDTH
        val charEm = charEm(promo.font, promo.bold, promo.uppercase)
        // The phone is always measured as bold and never uppercased, with a little extra width for
        // digits.
        val phoneCharEm = charEm(promo.font, true, false) + 0.02f
        var headline = fitBlock(displayText(promo, promo.headline), maxWidth, s * 0.075f, charEm)
        var phone = PromoBlock(
            listOf(promo.phone),
            minOf(s * 0.15f, maxWidth / (promo.phone.length * phoneCharEm).coerceAtLeast(1f)),
        )
        var note = promo.note?.let { fitBlock(displayText(promo, it), maxWidth, s * 0.04f, charEm) }
        var logo = if (logoAspect != null && logoAspect > 0f) {
            var lh = s * 0.14f
            var lw = lh * logoAspect
            val maxLogoW = width * 0.42f
            // Logo width is capped at 42% of screen width, and height is recomputed to keep the
            // aspect ratio.
            if (lw > maxLogoW) { lw = maxLogoW; lh = lw / logoAspect }
            PromoBox(lw, lh)
        } else null
        var accent = PromoBox(minOf(width * 0.14f, s * 0.22f), maxOf(1f, s * 0.006f))
        var gap = s * 0.04f
        // Total height sums logo (plus 1.4 gaps), headline, accent between two gaps, phone, and
        // note with its gap; this must match the order of elements in the drawn stack.
        val total = (logo?.let { it.heightPx + 1.4f * gap } ?: 0f) +
            blockHeight(headline) + gap + accent.heightPx + gap +
            blockHeight(phone) + (note?.let { blockHeight(it) + gap } ?: 0f)
        val limit = height * MAX_HEIGHT
        // One factor k scales every element and gap, so proportions hold. Example: total 1000 and
        // limit 880 give k = 0.88.
        if (total > limit) {
            val k = limit / total
            headline = headline.copy(sizePx = headline.sizePx * k)
            phone = phone.copy(sizePx = phone.sizePx * k)
            note = note?.copy(sizePx = note.sizePx * k)
            logo = logo?.let { PromoBox(it.widthPx * k, it.heightPx * k) }
            // The accent line never drops below 1 px, even after scaling.
            accent = PromoBox(accent.widthPx * k, maxOf(1f, accent.heightPx * k))
            gap *= k
        }
        return IdlePromoGeometry(logo, headline, accent, phone, note, gap, LINE_HEIGHT)
    }

    /** Ужимает заголовок, телефон и подпись по реально измеренной ширине строк,
     *  если самая широкая строка не влезает в доступную ширину. */
    fun fitToMeasure(g: IdlePromoGeometry, width: Float, measure: (String, Float, Boolean) -> Float): IdlePromoGeometry {
        val avail = width * MAX_WIDTH
        fun shrink(block: PromoBlock, mono: Boolean): PromoBlock {
            val widest = block.lines.maxOfOrNull { measure(it, block.sizePx, mono) } ?: 0f
            // Blocks that already fit, or measure to zero width, are returned unchanged; this only
            // ever shrinks.
            if (!(widest > avail && widest > 0f)) return block
            return block.copy(sizePx = block.sizePx * avail / widest)
        }
        return g.copy(
            headline = shrink(g.headline, false),
            phone = shrink(g.phone, true),
            note = g.note?.let { shrink(it, false) },
        )
    }

    /**
     * Смещение против выгорания: радиус 1.2% меньшей стороны, 8 положений по кругу, фаза меняется по минутам.
     * Возвращает смещение в пикселях.
     */
    fun burnInOffset(width: Float, height: Float, minute: Long): Pair<Int, Int> {
        val s = minOf(width, height).toDouble() * 0.012
        // mod keeps the phase non-negative for negative minutes; each minute turns the offset 45°
        // around the circle.
        val phase = minute.mod(8L) * Math.PI / 4.0
        return (cos(phase) * s).roundToInt() to (sin(phase) * s).roundToInt()
    }
}
