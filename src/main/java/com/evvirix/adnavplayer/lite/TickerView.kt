package com.evvirix.adnavplayer.lite

import android.content.Context
import android.graphics.Canvas

/**
 * Бегущая строка: текст берётся из [text] на каждом кадре, сдвиг считается от момента создания вью.
 */
internal class TickerView(
    context: Context,
    private val bg: Int,
    private val fg: Int,
    dpPerSec: Float,
    private val text: () -> String,
) : WidgetView(context) {

    private val paint = textPaint(true)
    /**
     * Converts dp/s to px/ms: 60 dp/s at density 2 gives 0.12 px/ms.
     */
    private val pxPerMs = dpPerSec * context.resources.displayMetrics.density / 1000f
    private val start = System.currentTimeMillis()

    override fun render(canvas: Canvas) {
        canvas.drawColor(bg)
        val line = text()
        if (line.isEmpty()) return
        if (height == 0) return
        // The text size follows the view height, so it is recomputed on every frame in case of a
        // resize.
        paint.textSize = height * 0.5f
        paint.color = fg
        val gap = paint.textSize * 2f
        val w = gap + paint.measureText(line)
        // The offset is wrapped to one period of text plus gap, so it stays bounded however long
        // the view has been running.
        val offset = ((System.currentTimeMillis() - start) * pxPerMs.toDouble() % w).toFloat()
        val y = height / 2f - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f
        var x = width - offset
        // Moves x back to the first copy left of the visible area; the loop below then tiles
        // copies until the right edge is covered.
        while (x > -w) x -= w   // довести до левого края видимой области
        while (x < width) {
            canvas.drawText(line, x, y, paint)
            x += w
        }
        // Следующий кадр анимации примерно через 33 мс.
        postInvalidateDelayed(33)
    }
}
