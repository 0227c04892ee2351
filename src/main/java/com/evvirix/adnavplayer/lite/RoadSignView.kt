/*
 * Draws the road sign widget onto a canvas. render fills a rounded background, strokes an inset
 * border, then splits the inner area into equal-height rows, one for each entry of w.rows. Each
 * row is handed to drawRow, which lays out an optional arrow, an icon tile and the text from left
 * to right, with the distance right-aligned. All sizes scale with the view's smaller side or the
 * row size.
 */
package com.evvirix.adnavplayer.lite

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.evvirix.adnavplayer.playback.LayoutWidget
import com.evvirix.adnavplayer.playback.RoadDirection
import com.evvirix.adnavplayer.playback.RoadIcon
import com.evvirix.adnavplayer.playback.RoadSignFormat
import kotlin.math.max
import kotlin.math.min

/**
 * Road sign renderer: a rounded panel with an inset border and one row per
 * upcoming maneuver — direction arrow + rounded icon tile + text + optional
 * distance.
 */
internal class RoadSignView(context: Context, private val w: LayoutWidget.RoadSign) :
    WidgetView(context) {

    private val colors = signColors(w.theme)
    private val bold = textPaint(bold = true)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }

    override fun render(canvas: Canvas) {
        val sw = width.toFloat(); val sh = height.toFloat()
        // An empty row list would make rowH divide by zero, and a view with zero width has nothing
        // to draw.
        if (w.rows.isEmpty() || sw <= 0) return
        val min = minOf(sw, sh)
        val radius = 0.07f * min
        val inset = 0.03f * min
        val borderW = max(2f, 0.022f * min)

        fill.color = colors.bg
        canvas.drawRoundRect(RectF(0f, 0f, sw, sh), radius, radius, fill)
        stroke.color = colors.fg; stroke.strokeWidth = borderW
        // The border's corner radius shrinks by the inset so it follows the outer curve. It is
        // clamped at zero when the inset is larger than the radius.
        val inR = (radius - inset).coerceAtLeast(0f)
        canvas.drawRoundRect(
            RectF(inset + borderW / 2, inset + borderW / 2,
                sw - inset - borderW / 2, sh - inset - borderW / 2),
            inR, inR, stroke
        )

        val innerW = sw - 2 * inset
        val innerH = sh - 2 * inset
        // The padding includes borderW so that row content stays clear of the stroked border.
        val padX = 0.04f * innerW + borderW
        val padY = 0.06f * innerH + borderW
        val rowH = (innerH - 2 * padY) / w.rows.size
        val rw = innerW - 2 * padX

        w.rows.forEachIndexed { i, row ->
            val ry = inset + padY + i * rowH
            // A separator line runs along the top edge of every row except the first, and it is at
            // least 1px thick.
            if (i > 0) {
                fill.color = alpha(colors.fg, 0.55f)
                canvas.drawRect(
                    inset + padX, ry, inset + padX + rw,
                    ry + max(1f, 0.5f * borderW), fill
                )
            }
            drawRow(canvas, row.direction, row.icon, row.text, RoadSignFormat.distance(row.distanceM),
                inset + padX, ry, rw, rowH)
        }
    }

    private fun drawRow(
        canvas: Canvas, dir: RoadDirection, icon: RoadIcon, text: String,
        distance: String?, x0: Float, y: Float, w: Float, h: Float,
    ) {
        val iconSize = min(0.74f * h, 0.22f * w)
        val gap = 0.22f * iconSize
        val cy = y + (h - iconSize) / 2f
        var tx = x0
        // With NONE, no arrow slot is reserved, so the tile starts at x0.
        if (dir != RoadDirection.NONE) {
            RoadGlyphs.arrow(canvas, dir, colors.fg, tx, cy, iconSize)
            tx += iconSize + gap
        }
        fill.color = colors.fg
        val tile = RectF(tx, cy, tx + iconSize, cy + iconSize)
        canvas.drawRoundRect(tile, 0.14f * iconSize, 0.14f * iconSize, fill)
        RoadGlyphs.icon(canvas, icon, colors.bg, colors.fg, tx + 0.12f * iconSize, cy + 0.12f * iconSize, 0.76f * iconSize)
        val textX = tx + iconSize + gap
        val textW = x0 + w - textX
        val ts0 = min(0.42f * h, 0.62f * iconSize)
        bold.textSize = ts0
        val tw = bold.measureText(text)
        val dw = if (distance != null) bold.measureText(distance) else 0f
        val wanted = tw + dw + if (distance != null) 0.6f * ts0 else 0f
        // k shrinks the text so that text, distance and a gap of 0.6*ts0 fit in 98% of textW. For
        // example, wanted=200 and textW=100 give k=0.49. Because k is capped at 1, text never
        // grows. The coerceAtLeast guards against dividing by zero when both strings are empty.
        val k = minOf(1f, 0.98f * textW / wanted.coerceAtLeast(1f))
        val ts = ts0 * k
        // The distance box is its scaled measured width plus 3% slack, anchored to the right edge
        // of the row.
        val distW = dw * k * 1.03f
        canvas.fitText(bold, text, colors.fg, textX, cy,
            (textW - distW - (if (distance != null) 0.6f * ts0 else 0f) * k).coerceAtLeast(1f), iconSize,
            textSize = ts)
        if (distance != null) {
            canvas.fitText(bold, distance, colors.fg, x0 + w - distW, cy, distW, iconSize,
                align = Align.END, textSize = ts)
        }
    }
}
