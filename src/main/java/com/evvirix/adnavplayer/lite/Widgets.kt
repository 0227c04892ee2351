package com.evvirix.adnavplayer.lite

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import com.evvirix.adnavplayer.playback.LineMetrics
import com.evvirix.adnavplayer.playback.RoadSignTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// --- shared canvas helpers -----------------------------------------------------------------

internal val RU: Locale = Locale("ru", "RU")

/** Draw sizing uses this reference text size: widgets measure a string at REF_PX and then scale
 * the answer linearly. */
private const val REF_PX = 100f

internal fun textPaint(bold: Boolean): Paint =
    Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

internal fun metrics(p: Paint, text: String): LineMetrics {
    // This overwrites the paint's textSize, so callers must set the real size again before
    // drawing.
    p.textSize = REF_PX
    val fm = p.fontMetrics
    return LineMetrics(p.measureText(text), fm.descent - fm.ascent)
}

/** The largest px ≤ maxPx whose full block fits in maxW×maxH. */
private fun fitPx(p: Paint, text: String, maxW: Float, maxH: Float, maxPx: Float = Float.MAX_VALUE): Float {
    if (text.isEmpty() || maxW <= 0f || maxH <= 0f) return 0f
    val m = metrics(p, text)
    if (m.width <= 0f || m.height <= 0f) return 0f
    // Text scales linearly with size. For example, 200 px wide and 120 px tall at 100 px, in a
    // 500×150 box, gives min(250, 125) = 125 px.
    return minOf(REF_PX * maxW / m.width, REF_PX * maxH / m.height, maxPx)
}

private fun Canvas.fitText(p: Paint, text: String, color: Int, x: Float, top: Float, w: Float, h: Float,
                           align: Align = Align.START, maxPx: Float = Float.MAX_VALUE, px: Float? = null): Float {
    // An explicit `px` skips the fitting; the size used is returned so the
    // caller can reuse it.
    val size = px ?: fitPx(p, text, w, h, maxPx)
    // Empty text, an empty box, or a zero-size measurement draws nothing and returns 0.
    if (size <= 0f) return 0f
    p.textSize = size
    p.color = color
    val m = p.measureText(text)
    val fm = p.fontMetrics
    // This centres the glyph box vertically in the h-tall slot. Ascent is negative, so (ascent +
    // descent) / 2 is the offset from the baseline to the text's middle.
    val baseline = top + h / 2f - (fm.ascent + fm.descent) / 2f
    val x0 = when (align) {
        Align.CENTER -> x + (w - m) / 2f
        Align.END -> x + w - m
        else -> x
    }
    drawText(text, x0, baseline, p)
    return size
}

/** A timestamp in a pinned zone, or in the device local time without one. */
internal fun fmt(pattern: String, ms: Long, zone: String?): String =
    SimpleDateFormat(pattern, RU).apply { zone?.let { timeZone = TimeZone.getTimeZone(it) } }.format(Date(ms))

// --- background: the rotating media board --------------------------------------------------

// How long the board shows one page.
private const val BOARD_PAGE_MS = 8_000L

// --- weather -------------------------------------------------------------------------------

private const val SUN = 0xFFFFC83D.toInt()
private const val CLOUD_LIGHT = 0xFFF2F5F9.toInt()
private const val CLOUD_DARK = 0xFFB9C4D0.toInt()
private const val RAIN = 0xFF5AB4FF.toInt()
private const val SNOW = 0xFFFFFFFF.toInt()
private const val BOLT = 0xFFFFD400.toInt()

// --- banner -------------------------------------------------------------------------------

internal fun signColors(theme: RoadSignTheme): SignColors = when (theme) {
    RoadSignTheme.BLUE -> SignColors(0xFF1C5BAA.toInt(), Color.WHITE)
    RoadSignTheme.GREEN -> SignColors(0xFF0F7A3D.toInt(), Color.WHITE)
    RoadSignTheme.BROWN -> SignColors(0xFF7A4825.toInt(), Color.WHITE)
    RoadSignTheme.YELLOW -> SignColors(0xFFF6C400.toInt(), 0xFF111111.toInt())
    RoadSignTheme.WHITE -> SignColors(Color.WHITE, 0xFF111111.toInt())
}

// --- currency: quiet grid ------------------------------------------------------------------

private const val UP = 0xFF34C759.toInt()
private const val DOWN = 0xFFFF453A.toInt()

internal val CURRENCY_BADGE: Map<String, Int> = mapOf(
    "USD" to -13730510,
    "EUR" to -15374912,
    "RUB" to -3790808,
    "CNY" to -2604267,
    "KZT" to -16743537,
    "UZS" to -9823334,
)

internal val CURRENCY_NAME: Map<String, String> = mapOf(
    "USD" to "Доллар США",
    "EUR" to "Евро",
    "RUB" to "Российский рубль",
    "CNY" to "Китайский юань",
    "KZT" to "Казахский тенге",
    "UZS" to "Узбекский сум",
)

/**
 * This scales only the alpha byte and keeps the RGB bits. For example, an alpha of 0xFF with a =
 * 0.5 gives 127. Values of a above 1 are clamped to 255.
 */
internal fun alpha(color: Int, a: Float): Int =
    (((color ushr 24) * a).toInt().coerceIn(0, 255) shl 24) or (color and 0xFFFFFF)
