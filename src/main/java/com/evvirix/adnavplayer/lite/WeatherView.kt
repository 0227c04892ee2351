package com.evvirix.adnavplayer.lite

import android.content.Context
import android.graphics.Canvas

import com.evvirix.adnavplayer.playback.LayoutWidget
import com.evvirix.adnavplayer.playback.WeatherCondition
import com.evvirix.adnavplayer.playback.WeatherData
import com.evvirix.adnavplayer.playback.WeatherMode

import java.util.Calendar

/**
 * Weather widget drawn with [WeatherIcons] pictograms. Three modes: a hero "now" reading,
 * hourly columns, daily columns. Palette comes from the widget config.
 */
internal class WeatherView(
    context: Context,
    private val w: LayoutWidget.Weather,
    private val data: () -> WeatherData?,
) : WidgetView(context) {

    private val bold = textPaint(true)
    private val normal = textPaint(false)
    private val icons = WeatherIcons()

    override fun render(canvas: Canvas) {
        val d = data() ?: return
        canvas.drawColor(w.bgArgb)
        val pad = minOf(width, height) * 0.07f
        val x = pad
        val y = pad
        val cw = width - 2 * pad
        val ch = height - 2 * pad
        val city = if (w.showCity) d.city else null
        val drawn = when (w.mode) {
            WeatherMode.NOW -> false
            WeatherMode.HOURS -> columns(canvas, d.hours.map { Triple(it.label, it.condition, Fmt.temperature(it.tempC)) }, city, x, y, cw, ch, 8)
            WeatherMode.DAYS -> columns(canvas, d.days.mapIndexed { i, it -> Triple(dayLabel(it.date, i), it.condition, "${Fmt.temperature(it.maxC)}|${Fmt.temperature(it.minC)}") }, city, x, y, cw, ch, 5)
        }
        if (!drawn) now(canvas, d, city, x, y, cw, ch)
    }

    private fun now(c: Canvas, d: WeatherData, city: String?, x: Float, y: Float, cw: Float, ch: Float) {
        val n = d.now
        if (n == null) {
            // No current observation — fall back to the first forecast hour as the "now" reading.
            val h = d.hours.firstOrNull() ?: return
            row(c, h.condition, Fmt.temperature(h.tempC), h.condition.ru, null, null, x, y, cw, ch)
            return
        }
        val feels = n.feelsC?.let { "ощущается ${Fmt.temperature(it)}" }
        val wind = n.windMs?.let { "ветер ${Math.round(it)} м/с" }
        val details = listOfNotNull(feels, wind).joinToString(" · ").ifEmpty { null }
        row(c, n.condition, Fmt.temperature(n.tempC), n.condition.ru, city, details, x, y, cw, ch)
    }

    /** "Now" layout: icon beside or above the stacked text, depending on the panel shape. */
    private fun row(
        c: Canvas, cond: WeatherCondition, temp: String, label: String,
        city: String?, details: String?, x: Float, y: Float, cw: Float, ch: Float,
    ) {
        val fg = w.textArgb
        val aspect = cw / ch
        if (aspect >= 1.35f) {
            // Wide ad → icon left, stacked text right.
            val iconSize = minOf(ch, cw * 0.40f)
            val gap = iconSize * 0.12f
            val textX = x + iconSize + gap
            val textW = cw - iconSize - gap
            icons.draw(c, cond, x, y + (ch - iconSize) / 2f, iconSize)
            val parts = listOfNotNull(
                city?.let { Triple(it, ch * 0.15f, 0) },
                Triple(temp, ch * (if (city != null && details != null) 0.42f else if (city != null || details != null) 0.50f else 0.62f), 1),
                Triple(label, ch * 0.17f, 2),
                details?.let { Triple(it, ch * 0.14f, 3) },
            )
            val total = parts.sumOf { it.second.toDouble() }.toFloat()
            var ty = y + (ch - total) / 2f
            for ((text, h, kind) in parts) {
                when (kind) {
                    0 -> c.fitText(normal, text, alpha(fg, 0.80f), textX, ty, textW, h)
                    1 -> c.fitText(bold, text, fg, textX, ty, textW, h)
                    2 -> c.fitText(normal, text, alpha(fg, 0.90f), textX, ty, textW, h)
                    else -> c.fitText(normal, text, alpha(fg, 0.70f), textX, ty, textW, h)
                }
                ty += h
            }
        } else {
            // Tall/square ad → icon on top, text stacked below. Sizes are fractions of the
            // column height.
            val iconSize = minOf(cw, ch * 0.46f)
            // Only the leading part of the details is shown under the icon.
            val line = details?.substringBefore(" · ")
            val tempSize = ch * 0.24f
            val condSize = ch * 0.09f
            val cityH = if (city != null) ch * 0.08f else 0f
            val detailsH = if (line != null) ch * 0.075f else 0f
            val block = iconSize + tempSize + condSize + cityH + detailsH
            var by = y + (ch - block) / 2f
            if (city != null) {
                c.fitText(normal, city, alpha(fg, 0.80f), x, by, cw, ch * 0.08f, Align.CENTER)
                by += ch * 0.08f
            }
            icons.draw(c, cond, x + (cw - iconSize) / 2f, by, iconSize)
            by += iconSize
            c.fitText(bold, temp, fg, x, by, cw, tempSize, Align.CENTER); by += tempSize
            c.fitText(normal, label, alpha(fg, 0.90f), x, by, cw, condSize, Align.CENTER); by += condSize
            if (line != null) c.fitText(normal, line, alpha(fg, 0.70f), x, by, cw, ch * 0.075f, Align.CENTER)
        }
    }

    /**
     * Per-column forecast (hours or days). The column count and icon size adapt to the panel
     * shape, and every line is fitted into its band. Returns false only if there's nothing to
     * draw, so the caller can fall back to the hero layout.
     */
    private fun columns(
        c: Canvas,
        cells: List<Triple<String, WeatherCondition, String>>,
        city: String?, x: Float, y: Float, cw: Float, ch: Float,
        maxCols: Int,
    ): Boolean {
        if (cells.isEmpty()) return false
        val fg = w.textArgb
        val headerH = if (city != null) ch * 0.16f else 0f
        val bodyH = ch - headerH
        // How many columns fit across: limited by width (each ~0.55·bodyH) and this mode's max.
        val capacity = (cw / (bodyH * 0.55f)).toInt().coerceIn(1, maxCols)
        val shown = cells.take(capacity)
        val colW = cw / shown.size
        if (city != null) c.fitText(normal, city, alpha(fg, 0.85f), x, y, cw, headerH * 0.8f)
        val by = y + headerH
        for ((i, cell) in shown.withIndex()) {
            val (label, cond, temp) = cell
            val cx = x + i * colW
            // sizes proportional to the body band so lines always fit
            val iconSize = minOf(colW * 0.70f, bodyH * 0.42f)
            val labelH = bodyH * 0.18f
            val tempH = bodyH * 0.22f
            val gapRest = (bodyH - labelH - iconSize - tempH) / 4f
            var ty = by + gapRest
            c.fitText(normal, label, alpha(fg, 0.80f), cx + colW * 0.05f, ty, colW * 0.9f, labelH, Align.CENTER); ty += labelH + gapRest
            icons.draw(c, cond, cx + (colW - iconSize) / 2f, ty, iconSize); ty += iconSize + gapRest
            if (temp.contains('|')) {
                val parts = temp.split('|'); val hi = parts[0]; val lo = parts[1]
                // Fit the hi then lo temperatures side by side within the column width.
                val hiSize = fitPx(bold, hi, colW * 0.5f, tempH)
                val loSize = fitPx(normal, lo, colW * 0.4f, bodyH * 0.17f)
                bold.textSize = hiSize; normal.textSize = loSize
                val gap = colW * 0.04f
                val total = bold.measureText(hi) + gap + normal.measureText(lo)
                val sx = cx + (colW - total) / 2f
                c.fitText(bold, hi, fg, sx, ty, colW, tempH, textSize = hiSize)
                c.fitText(normal, lo, alpha(fg, 0.55f), sx + bold.measureText(hi) + gap, ty + bodyH * 0.03f, colW, tempH, textSize = loSize)
            } else {
                c.fitText(bold, temp, fg, cx + colW * 0.04f, ty, colW * 0.92f, tempH, Align.CENTER)
            }
        }
        return true
    }

    /** Column label for a forecast day: weekday and day of month; the first column gets a fixed label. */
    private fun dayLabel(date: String, index: Int): String {
        if (index == 0) return "Сегодня"
        val p = date.split('-')
        if (p.size != 3) return date
        val cal = Calendar.getInstance(RU).apply { clear(); set(p[0].toIntOrNull() ?: return date, (p[1].toIntOrNull() ?: return date) - 1, p[2].toIntOrNull() ?: return date) }
        val dow = arrayOf("Вс", "Пн", "Вт", "Ср", "Чт", "Пт", "Сб")[cal.get(Calendar.DAY_OF_WEEK) - 1]
        return "$dow ${cal.get(Calendar.DAY_OF_MONTH)}"
    }
}
