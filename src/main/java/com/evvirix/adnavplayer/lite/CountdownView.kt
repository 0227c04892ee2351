/*
 * Draws a countdown to the widget target time, measured against ServerClock.now(), as a row of
 * rounded boxes each holding a zero-padded number and a Russian unit word in the plural form
 * chosen for that number. Once the target passes it shows the done text instead, or draws nothing
 * when none is set. An optional title is centered together with the boxes as one block.
 */
package com.evvirix.adnavplayer.lite

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.evvirix.adnavplayer.playback.CountdownMath
import com.evvirix.adnavplayer.playback.LayoutWidget

internal class CountdownView(context: Context, private val w: LayoutWidget.Countdown) : WidgetView(context) {
    private val bold = textPaint(true)
    private val normal = textPaint(false)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun render(canvas: Canvas) {
        val parts = CountdownMath.parts(w.targetEpochMs, ServerClock.now())
        // This return comes before drawColor, so not even the background is painted.
        if (parts.done && w.doneText == null) return // отсчёт закончен и текста нет: ничего не рисуем
        canvas.drawColor(w.bgArgb)
        val width = width.toFloat(); val height = height.toFloat()
        val pad = minOf(width, height) * 0.06f
        val cx = pad; val cy = pad; val cw = width - 2 * pad; val ch = height - 2 * pad
        val text = w.textArgb

        if (parts.done) {
            // doneText cannot be null here, since the early return handles that case.
            canvas.fitText(bold, w.doneText!!, text, cx, cy + ch * 0.25f, cw, ch * 0.5f, Align.CENTER)
            return
        }
        // сколько единиц показать: без дней, если < 1 суток
        val units = buildList {
            // Days appear only when positive, so there are three or four boxes.
            if (parts.days > 0) add(parts.days.toString() to CountdownMath.plural(parts.days, "день", "дня", "дней"))
            add(parts.hours.toString().padStart(2, '0') to CountdownMath.plural(parts.hours.toLong(), "час", "часа", "часов"))
            add(parts.minutes.toString().padStart(2, '0') to CountdownMath.plural(parts.minutes.toLong(), "минута", "минуты", "минут"))
            add(parts.seconds.toString().padStart(2, '0') to CountdownMath.plural(parts.seconds.toLong(), "секунда", "секунды", "секунд"))
        }
        val titleH = if (w.title != null) ch * 0.24f else 0f
        val areaH = ch - titleH
        val gap = cw * 0.025f
        // Equal boxes share the width minus gaps: cw 400 with four units gives gap 10 and boxW
        // (400 - 30) / 4 = 92.5.
        val boxW = (cw - gap * (units.size - 1)) / units.size
        // Height is capped at 1.15 box widths, 106.4 in that example, unless the area is shorter.
        val boxH = minOf(areaH, boxW * 1.15f)
        // заголовок и плашки центрируются по высоте одним блоком
        var boxY = cy + (ch - (titleH + boxH)) / 2f
        val title = w.title
        if (title != null) {
            canvas.fitText(bold, title, text, cx, boxY + titleH * 0.12f, cw, titleH * 0.75f, Align.CENTER)
            boxY += titleH
        }

        fill.color = alpha(text, 0.12f)
        units.forEachIndexed { i, (num, unit) ->
            val bx = cx + i * (boxW + gap)
            canvas.drawRoundRect(RectF(bx, boxY, bx + boxW, boxY + boxH), boxW * 0.12f, boxW * 0.12f, fill)
            canvas.fitText(bold, num, text, bx + boxW * 0.09f, boxY + boxH * 0.12f, boxW * 0.82f, boxH * 0.52f, Align.CENTER)
            canvas.fitText(normal, unit, alpha(text, 0.75f), bx + boxW * 0.07f, boxY + boxH * 0.68f, boxW * 0.86f, boxH * 0.17f, Align.CENTER)
        }
    }
}
