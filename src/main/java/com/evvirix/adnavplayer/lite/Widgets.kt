/*
 * Shared drawing helpers for the overlay widgets. Text is measured once at a fixed reference size
 * and scaled linearly, which gives the largest size that fits a box; fitText then draws the text
 * at that size, centred vertically, with start, centre or end alignment. fmt formats timestamps
 * with the Russian locale. WeatherIcons draws each condition from circles, rectangles and one path
 * inside a square box, reusing one Paint. The file also holds sign colour pairs, currency badge
 * colours and names, and an alpha-scaling helper.
 */
package com.evvirix.adnavplayer.lite

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import com.evvirix.adnavplayer.playback.LineMetrics
import com.evvirix.adnavplayer.playback.RoadSignTheme
import com.evvirix.adnavplayer.playback.WeatherCondition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// --- shared canvas helpers -----------------------------------------------------------------

internal val RU: Locale = Locale("ru", "RU")

/** Draw sizing uses this reference text size: widgets measure a string at REF_PX and then scale
 * the answer linearly. */
private const val REF_PX = 100f

/**
 * Anti-aliased and subpixel-positioned; only the typeface differs between the bold and regular
 * variants.
 */
internal fun textPaint(bold: Boolean): Paint =
    Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

/**
 * Overwrites the paint's textSize with REF_PX as a side effect, so any caller must set its own
 * size after measuring; height is descent minus ascent, the full line block.
 */
internal fun metrics(p: Paint, text: String): LineMetrics {
    p.textSize = REF_PX
    val fm = p.fontMetrics
    return LineMetrics(p.measureText(text), fm.descent - fm.ascent)
}

/** The largest px ≤ maxPx whose full block fits in maxW×maxH. */
internal fun fitPx(p: Paint, text: String, maxW: Float, maxH: Float, maxPx: Float = Float.MAX_VALUE): Float {
    // An empty string or a box with no area yields 0, and fitText then draws nothing.
    if (text.isEmpty() || maxW <= 0f || maxH <= 0f) return 0f
    val m = metrics(p, text)
    // Guards the divisions below against a zero-width or zero-height measurement.
    if (m.width <= 0f || m.height <= 0f) return 0f
    // Scales the reference measurement to each box limit and keeps the smallest. Example: text
    // 250×117 at 100px in a 500×60 box gives 200 by width and about 51.3 by height, so 51.3.
    return minOf(REF_PX * maxW / m.width, REF_PX * maxH / m.height, maxPx)
}

internal fun Canvas.fitText(p: Paint, text: String, color: Int, x: Float, top: Float, w: Float, h: Float,
                           align: Align = Align.START, maxPx: Float = Float.MAX_VALUE, textSize: Float? = null): Float {
    // An explicit `textSize` skips the fitting; the size used is returned so the
    // caller can reuse it.
    val size = textSize ?: fitPx(p, text, w, h, maxPx)
    // Covers the zero that fitPx returns for empty text or an empty box.
    if (size <= 0f) return 0f
    p.textSize = size
    p.color = color
    val m = p.measureText(text)
    val fm = p.fontMetrics
    // Ascent is negative and descent positive, so half their sum is the offset of the glyph
    // block's centre from the baseline. Subtracting it puts that centre at the box's mid-height.
    val baseline = top + h / 2f - (fm.ascent + fm.descent) / 2f
    val x0 = when (align) {
        // With an explicit textSize wider than the box, w - m goes negative and the text overhangs
        // both edges equally.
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
internal const val BOARD_PAGE_MS = 8_000L

// --- weather -------------------------------------------------------------------------------

private const val SUN = 0xFFFFC83D.toInt()
private const val CLOUD_LIGHT = 0xFFF2F5F9.toInt()
private const val CLOUD_DARK = 0xFFB9C4D0.toInt()
private const val RAIN = 0xFF5AB4FF.toInt()
private const val SNOW = 0xFFFFFFFF.toInt()
private const val BOLT = 0xFFFFD400.toInt()

/** Weather pictograms: one simple drawing per [WeatherCondition] in the palette above. */
internal class WeatherIcons {
    // Shared by every shape, and each helper sets the colour before it draws, so a colour never
    // carries over from the previous shape.
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    fun draw(canvas: Canvas, condition: WeatherCondition, x: Float, y: Float, size: Float) {
        val s = size
        when (condition) {
            WeatherCondition.CLEAR -> sun(canvas, x + s * 0.5f, y + s * 0.5f, s * 0.3f)
            WeatherCondition.PARTLY_CLOUDY -> {
                sun(canvas, x + s * 0.62f, y + s * 0.36f, s * 0.22f)
                cloud(canvas, CLOUD_LIGHT, x, y + s * 0.2f, s)
            }
            WeatherCondition.CLOUDY -> {
                cloud(canvas, CLOUD_DARK, x + s * 0.12f, y, s * 0.85f)
                cloud(canvas, CLOUD_LIGHT, x, y + s * 0.2f, s)
            }
            WeatherCondition.FOG -> {
                p.color = CLOUD_DARK
                // Four bars, each 0.07 of the size tall and 0.15 apart, spanning from 0.25 to 0.77
                // of the box height.
                for (i in 0..3) canvas.drawRect(x + s * 0.1f, y + s * (0.25f + i * 0.15f), x + s * 0.9f, y + s * (0.32f + i * 0.15f), p)
            }
            WeatherCondition.DRIZZLE -> { cloud(canvas, CLOUD_LIGHT, x, y, s); drops(canvas, RAIN, x, y, s, 0.04f) }
            WeatherCondition.RAIN -> { cloud(canvas, CLOUD_DARK, x, y, s); drops(canvas, RAIN, x, y, s, 0.07f) }
            WeatherCondition.SNOW -> { cloud(canvas, CLOUD_LIGHT, x, y, s); drops(canvas, SNOW, x, y, s, 0.06f) }
            WeatherCondition.THUNDER -> {
                cloud(canvas, CLOUD_DARK, x, y, s)
                p.color = BOLT
                // A six-point zigzag below the cloud, from 0.55 of the size down to the box's
                // bottom edge.
                val bolt = Path().apply {
                    moveTo(x + s * 0.55f, y + s * 0.55f); lineTo(x + s * 0.38f, y + s * 0.8f); lineTo(x + s * 0.5f, y + s * 0.8f)
                    lineTo(x + s * 0.42f, y + s); lineTo(x + s * 0.65f, y + s * 0.72f); lineTo(x + s * 0.53f, y + s * 0.72f); close()
                }
                canvas.drawPath(bolt, p)
            }
        }
    }

    private fun sun(c: Canvas, cx: Float, cy: Float, r: Float) {
        p.color = SUN
        c.drawCircle(cx, cy, r, p)
    }

    /** A cloud in the top part of the size×size box: three circles on a flat base. */
    private fun cloud(c: Canvas, color: Int, x: Float, y: Float, s: Float) {
        p.color = color
        c.drawCircle(x + s * 0.32f, y + s * 0.42f, s * 0.16f, p)
        c.drawCircle(x + s * 0.52f, y + s * 0.34f, s * 0.2f, p)
        c.drawCircle(x + s * 0.7f, y + s * 0.44f, s * 0.14f, p)
        c.drawRect(x + s * 0.32f, y + s * 0.42f, x + s * 0.7f, y + s * 0.58f, p)
    }

    /** Rain drops or snow flakes under the cloud. */
    private fun drops(c: Canvas, color: Int, x: Float, y: Float, s: Float, r: Float) {
        p.color = color
        // Three dots at 0.35, 0.5 and 0.65 of the width; i % 2 drops the middle one by a further
        // 0.1. The radius is r times the size.
        for (i in 0..2) c.drawCircle(x + s * (0.35f + i * 0.15f), y + s * (0.72f + (i % 2) * 0.1f), s * r, p)
    }
}

// --- banner -------------------------------------------------------------------------------

internal fun signColors(theme: RoadSignTheme): SignColors = when (theme) {
    // Background and foreground colours; the light yellow and white backgrounds take near-black
    // text.
    RoadSignTheme.BLUE -> SignColors(0xFF1C5BAA.toInt(), Color.WHITE)
    RoadSignTheme.GREEN -> SignColors(0xFF0F7A3D.toInt(), Color.WHITE)
    RoadSignTheme.BROWN -> SignColors(0xFF7A4825.toInt(), Color.WHITE)
    RoadSignTheme.YELLOW -> SignColors(0xFFF6C400.toInt(), 0xFF111111.toInt())
    RoadSignTheme.WHITE -> SignColors(Color.WHITE, 0xFF111111.toInt())
}

// --- currency: quiet grid ------------------------------------------------------------------

internal const val UP = 0xFF34C759.toInt()
internal const val DOWN = 0xFFFF453A.toInt()

/**
 * Keyed by currency code; any other code looks up as null.
 */
internal val CURRENCY_BADGE: Map<String, Int> = mapOf(
    "USD" to 0xFF2E7D32.toInt(),
    "EUR" to 0xFF1565C0.toInt(),
    "RUB" to 0xFFC62828.toInt(),
    "CNY" to 0xFFD84315.toInt(),
    "KZT" to 0xFF00838F.toInt(),
    "UZS" to 0xFF6A1B9A.toInt(),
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
 * ushr keeps the alpha byte unsigned before it is scaled, and the result is clamped to 0..255 with
 * the RGB bits kept. Example: alpha 0xFF with a = 0.5 gives 127.
 */
internal fun alpha(color: Int, a: Float): Int =
    (((color ushr 24) * a).toInt().coerceIn(0, 255) shl 24) or (color and 0xFFFFFF)
