/*
 * Draws an exchange-rate table from whatever the data lambda returns at draw time, keeping only
 * the widget's configured codes in the widget's order. render lays out a header band with source,
 * date and currency, then equal-height rows below it. Each row has a coloured code badge, an
 * optional name column, the rate and an optional change column. All sizes come from the view's
 * current width and height, so nothing is kept between frames.
 */
package com.evvirix.adnavplayer.lite

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.evvirix.adnavplayer.playback.CurrencyData
import com.evvirix.adnavplayer.playback.LayoutWidget

/** Курсы: заголовок дата→TJS, строки бейдж-валюта | номинал+RU-название | курс | Δ. */
internal class CurrencyView(
    context: Context,
    private val w: LayoutWidget.Currency,
    private val data: () -> CurrencyData?,
) : WidgetView(context) {
    private val bold = textPaint(true)
    private val normal = textPaint(false)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun render(canvas: Canvas) {
        val d = data() ?: return
        // Rows follow w.codes; a code with no rate is dropped, a repeated code gives a repeated
        // row, and if rates repeat a code the first one wins.
        val list = w.codes.mapNotNull { code -> d.rates.firstOrNull { it.code == code } }
        // With no data or no matching rate, nothing is drawn, not even the background.
        if (list.isEmpty()) return
        canvas.drawColor(w.bgArgb)
        // Padding is 6% of the shorter side: a 400×100 view gets pad 6 and an inner box of 388×88.
        val pad = minOf(width.toFloat(), height.toFloat()) * 0.06f
        val inner = RectF(pad, pad, width - pad, height - pad)
        // A single row gets a taller header band, 24% of the inner height instead of 16%.
        val header = inner.height() * if (list.size == 1) 0.24f else 0.16f
        val rowH = (inner.height() - header) / list.size

        // Example: inner box 388×88 with 2 rows gives header 14.08 and rowH 36.96; the ratio
        // 388/36.96 ≈ 10.5 is above 5.2, so the name column is shown.
        val wide = inner.width() / rowH > 5.2f
        val tc = w.textArgb
        // A null date is left out; a null source falls back to the default label.
        val headerText = listOfNotNull(
            "Курс " + (d.source ?: "НБТ"),
            d.date?.let { ddmm(it) },
            "TJS",
        ).joinToString(" · ")
        canvas.fitText(normal, headerText, alpha(tc, 0.75f), inner.left, inner.top + header * 0.15f, inner.width(), header * 0.7f)

        list.forEachIndexed { i, r ->
            val top = inner.top + header + rowH * i
            // The badge is 62% of the row height with a 1.75 width-to-height ratio, centred
            // vertically in the row.
            val bh = rowH * 0.62f
            val bw = bh * 1.75f
            val by = top + (rowH - bh) / 2f
            // Codes missing from the colour table get a fixed grey-blue badge.
            fill.color = CURRENCY_BADGE[r.code] ?: 0xFF455A64.toInt()
            val badge = RectF(inner.left, by, inner.left + bw, by + bh)
            canvas.drawRoundRect(badge, bh * 0.22f, bh * 0.22f, fill)
            canvas.fitText(bold, r.code, Color.WHITE, inner.left + bw * 0.1f, by + bh * 0.19f, bw * 0.8f, bh * 0.62f, Align.CENTER)

            val x2 = inner.left + bw + rowH * 0.22f
            val remain = inner.width() - bw - rowH * 0.22f
            // The change column exists only if the widget enables it and this rate carries a
            // change value.
            val changeV = if (w.showChange) r.change else null
            // The space after the badge is split into change 30%, name 38% and the rest for the
            // rate; for remain 300 that is 90, 114 and 96.
            val wChange = if (changeV != null) remain * 0.30f else 0f
            val wName = if (wide) remain * 0.38f else 0f
            val wRate = remain - wChange - wName

            if (wide) {
                // The nominal is shown only when it is above 1, for example "100 " before the
                // name.
                val prefix = if (r.nominal > 1) "${r.nominal} " else ""
                val label = prefix + (CURRENCY_NAME[r.code] ?: r.code)
                canvas.fitText(normal, label, alpha(tc, 0.8f), x2, top + rowH * 0.34f, wName * 0.95f, rowH * 0.32f)
            }
            // When not wide, wName is 0, so the rate starts right after the badge gap.
            canvas.fitText(bold, Fmt.rate(r.rate), tc, x2 + wName, top + rowH * 0.25f, wRate * 0.95f, rowH * 0.5f, Align.END)
            if (changeV != null) {
                // Zero change gets no arrow and a dimmed text colour instead of the up or down
                // colour.
                val color = when {
                    changeV > 0 -> UP
                    changeV < 0 -> DOWN
                    else -> alpha(tc, 0.6f)
                }
                val arrow = when {
                    changeV > 0 -> "▲ "
                    changeV < 0 -> "▼ "
                    else -> ""
                }
                canvas.fitText(normal, arrow + Fmt.change(changeV), color, x2 + wName + wRate, top + rowH * 0.35f, wChange * 0.92f, rowH * 0.3f, Align.END)
            }
        }
    }

    /**
     * Any string with exactly three dash-separated parts "a-b-c" becomes "c.b"; anything else is
     * returned unchanged.
     */
    private fun ddmm(date: String): String {
        val p = date.split('-')
        return if (p.size == 3) "${p[2]}.${p[1]}" else date
    }
}
