/*
 * Renders a clock widget showing time and date for ServerClock.now() in the zone supplied by the
 * lambda. ClockTextFit first picks an arrangement from the widget format and view size, then
 * computes pixel sizes and whether the short date must replace the long one. The chosen
 * arrangement decides whether the time alone, the date alone, a single row or a stacked pair is
 * drawn.
 */
package com.evvirix.adnavplayer.lite

import android.content.Context
import android.graphics.Canvas
import com.evvirix.adnavplayer.playback.ClockArrangement
import com.evvirix.adnavplayer.playback.ClockTextFit
import com.evvirix.adnavplayer.playback.LayoutWidget

internal class ClockView(context: Context, private val w: LayoutWidget.Clock, private val zone: () -> String?) : WidgetView(context) {
    private val bold = textPaint(true)
    private val normal = textPaint(false)
    /**
     * Ten scaled pixels, passed to the fit as the smallest allowed text size.
     */
    private val minPx = context.resources.displayMetrics.scaledDensity * 10f

    override fun render(canvas: Canvas) {
        canvas.drawColor(w.bgArgb)
        val width = width.toFloat(); val height = height.toFloat()
        // Skips drawing before the view has been laid out with a non-zero size.
        if (width <= 0 || height <= 0) return

        val now = ServerClock.now()
        val timeStr = fmt("HH:mm", now, zone())
        val longDate = fmt("EEEE, d MMMM", now, zone())
        val shortDate = fmt("EE, d MMM", now, zone())

        val arrangement = ClockTextFit.arrangement(w.format, width, height)
        val fit = ClockTextFit.fit(
            arrangement, width, height, 100f,
            metrics(bold, timeStr),
            metrics(normal, longDate),
            metrics(normal, shortDate),
            minPx,
        )
        // fit решает, нужна ли короткая дата вместо длинной
        val chosenDate = if (fit.shortDate) shortDate else longDate

        val pad = width * 0.06f
        val padY = height * 0.06f
        val cw = width - 2 * pad
        val ch = height - 2 * padY

        when (arrangement) {
            ClockArrangement.TIME -> {
                canvas.fitText(bold, timeStr, w.textArgb, pad, padY, cw, ch, Align.CENTER, textSize = fit.timePx)
            }
            ClockArrangement.DATE -> {
                canvas.fitText(normal, chosenDate, w.textArgb, pad, padY, cw, ch, Align.CENTER, textSize = fit.datePx)
            }
            ClockArrangement.ROW -> {
                // время и дата в одну строку, по центру
                bold.textSize = fit.timePx
                normal.textSize = fit.datePx
                // Paint sizes are set first so these measurements match what is drawn; total is
                // the row width at the fitted sizes.
                val total = bold.measureText(timeStr) + fit.gapPx + normal.measureText(chosenDate)
                // Left edge that centers the row, e.g. cw 500 and total 300 start it at pad + 100.
                val cx = pad + (cw - total) / 2f
                canvas.fitText(bold, timeStr, w.textArgb, cx, padY, total, ch, textSize = fit.timePx)
                canvas.fitText(normal, chosenDate, w.textArgb, cx + bold.measureText(timeStr) + fit.gapPx, padY, total, ch, textSize = fit.datePx)
            }
            ClockArrangement.STACKED -> {
                // дата под временем, обе по центру
                bold.textSize = fit.timePx
                normal.textSize = fit.datePx
                val th = bold.fontMetrics.let { it.descent - it.ascent }
                val dh = normal.fontMetrics.let { it.descent - it.ascent }
                // Centers the two lines as one block: ch 100, th 40 and dh 20 put the time top at
                // padY + 20 and the date directly beneath it.
                val top = padY + (ch - th - dh) / 2f
                canvas.fitText(bold, timeStr, w.textArgb, pad, top, cw, th, Align.CENTER, textSize = fit.timePx)
                canvas.fitText(normal, chosenDate, w.textArgb, pad, top + th, cw, dh, Align.CENTER, textSize = fit.datePx)
            }
        }
    }
}
