/*
 * Draws a table widget: an optional shaded title band, an upper-cased column header row, then
 * zebra-striped data rows. Rows are split into pages that fit the height at a minimum row height,
 * and the visible page rotates with time elapsed since the view was created. Each column's width
 * is its longest text (header or any row, across all pages) plus four, scaled so all widths sum to
 * the inner width.
 */
package com.evvirix.adnavplayer.lite

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.evvirix.adnavplayer.playback.LayoutWidget

internal class BoardView(context: Context, private val w: LayoutWidget.Board) : WidgetView(context) {
    private val bold = textPaint(true)
    private val normal = textPaint(false)
    private val fill = Paint()
    private val start = System.currentTimeMillis() // локальное: только для ротации страниц

    override fun render(canvas: Canvas) {
        canvas.drawColor(w.bgArgb)
        if (w.columns.isEmpty()) return
        val width = width.toFloat(); val height = height.toFloat()
        val pad = minOf(width, height) * 0.04f
        val x0 = pad; val y0 = pad
        val bw = width - 2 * pad; val bh = height - 2 * pad
        val text = w.textArgb

        val titleH = if (w.title != null) bh * 0.16f else 0f
        val headH = bh * 0.11f
        val rowsAreaH = bh - titleH - headH
        // постранично: чтобы строки не сжимались — сколько влезает по высоте
        val minRowH = resources.displayMetrics.density * 22f
        // At least one row per page and never more than the row count; e.g. 300px of row area at
        // density 2 (44px minimum) gives 6, capped to 4 if only 4 rows exist.
        val pageRows = (rowsAreaH / minRowH).toInt().coerceIn(1, w.rows.size.coerceAtLeast(1))
        // An empty row list still yields one empty page, so the modulo below never divides by
        // zero.
        val pages = w.rows.chunked(pageRows).ifEmpty { listOf(emptyList()) }
        val pageIdx = ((System.currentTimeMillis() - start) / BOARD_PAGE_MS % pages.size).toInt()
        val page = pages[pageIdx]
        // Row height comes from pageRows, not page.size, so a shorter last page keeps the same row
        // spacing.
        val rowH = rowsAreaH / pageRows

        // ширины колонок по содержимому (заголовок+строки), пропорционально
        val widths = w.columns.indices.map { c ->
            val len = (listOf(w.columns[c]) + w.rows.map { it.getOrElse(c) { "" } }).maxOf { it.length }
            (len + 4).toFloat()
        }.let { ls -> ls.map { it * bw / ls.sum() } }

        var y = y0
        val title = w.title
        if (title != null) {
            fill.color = alpha(Color.BLACK, 0.22f)
            canvas.drawRect(x0, y0, x0 + bw, y0 + titleH, fill)
            canvas.fitText(bold, title, text, x0 + bw * 0.02f, y0 + titleH * 0.2f, bw * 0.94f, titleH * 0.6f)
            y += titleH
        }
        // заголовок колонок
        var hx = x0
        w.columns.forEachIndexed { i, c ->
            canvas.fitText(bold, c.uppercase(RU), alpha(text, 0.7f), hx + bw * 0.01f, y + headH * 0.25f, widths[i] * 0.9f, headH * 0.5f)
            hx += widths[i]
        }
        y += headH
        // строки текущей страницы
        page.forEachIndexed { ri, row ->
            if (ri % 2 == 0) { fill.color = alpha(text, 0.07f); canvas.drawRect(x0, y, x0 + bw, y + rowH, fill) }
            var cx = x0
            w.columns.indices.forEach { i ->
                canvas.fitText(normal, row.getOrElse(i) { "" }, text, cx + bw * 0.01f, y + rowH * 0.22f, widths[i] * 0.9f, rowH * 0.56f)
                cx += widths[i]
            }
            y += rowH
        }
    }
}
