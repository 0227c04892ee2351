package com.evvirix.adnavplayer.lite

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

import com.evvirix.adnavplayer.playback.IdlePromo
import com.evvirix.adnavplayer.playback.IdlePromoGeometry
import com.evvirix.adnavplayer.playback.IdlePromoLayout
import com.evvirix.adnavplayer.playback.PromoBlock

class IdlePromoView(context: Context) : View(context) {

    /** What to show. Setting a different value drops the cached layout and `invalidate()`s. */
    var promo: IdlePromo? = null
        set(value) {
            // Equality check, so an equal promo instance keeps the cached geometry and skips a
            // redraw.
            if (field == value) return
            field = value
            geometry = null
            invalidate()
        }

    /** The decoded logo bitmap (null = none). */
    var logo: Bitmap? = null
        set(value) {
            // Identity check: a different bitmap object always forces relayout, even if its pixels
            // match.
            if (field === value) return
            field = value
            geometry = null
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val shape = Paint(Paint.ANTI_ALIAS_FLAG)
    private val logoSrc = Rect()
    private val logoDst = RectF()
    private val bar = RectF()

    /** Cached layout; rebuilt when the view size changes or the promo / logo is replaced. */
    private var geometry: IdlePromoGeometry? = null
    private var geometryW = 0
    private var geometryH = 0

    /** Maps the promo font token onto a system `Typeface`, bold or normal. */
    private fun face(font: IdlePromo.Font, bold: Boolean): Typeface {
        val base = when (font) {
            IdlePromo.Font.SANS -> Typeface.SANS_SERIF
            IdlePromo.Font.SERIF -> Typeface.SERIF
            IdlePromo.Font.MONO -> Typeface.MONOSPACE
            IdlePromo.Font.CONDENSED -> Typeface.create("sans-serif-condensed", Typeface.NORMAL)
        }
        return Typeface.create(base, if (bold) Typeface.BOLD else Typeface.NORMAL)
    }

    override fun onDraw(canvas: Canvas) {
        val p = promo ?: return
        val w = width
        val h = height
        if (w <= 0 || h <= 0) return
        val fw = w.toFloat(); val fh = h.toFloat()
        canvas.drawColor(p.backgroundArgb)

        val headFont = face(p.font, p.bold)
        val metricFont = face(p.font, true)   // always-bold face, used for the phone line
        // Pick the logo bitmap only when the operator enabled it (else relayout with no logo block).
        val logoBmp = if (p.showLogo) logo else null

        val geo = geometry
        // Cache is keyed on width and height only; promo and logo setters clear it by nulling
        // geometry.
        val g = if (geo != null && geometryW == w && geometryH == h) geo else {
            // Aspect is null when the logo is hidden or absent, so the layout reserves no logo
            // block.
            val aspect = logoBmp?.let { it.width.toFloat() / it.height }
            // The measuring lambda reuses the shared paint; drawBlock sets typeface and size again
            // before drawing, so nothing leaks.
            IdlePromoLayout.fitToMeasure(IdlePromoLayout.compute(fw, fh, p, aspect), fw) { text, size, bold ->
                paint.typeface = if (bold) metricFont else headFont
                paint.textSize = size
                paint.measureText(text)
            }
                .also { geometry = it; geometryW = w; geometryH = h }
        }

        // The offset input changes once per minute, so content shifts at most once a minute.
        val (dx, dy) = IdlePromoLayout.burnInOffset(fw, fh, System.currentTimeMillis() / 60_000L)
        // Total stack height must add the same gaps the drawing steps below add, or the centring
        // drifts.
        val contentH = (g.logo?.let { it.heightPx + g.gapPx * 1.4f } ?: 0f) +
            IdlePromoLayout.blockHeight(g.headline) + g.gapPx * 2f +
            g.divider.heightPx + IdlePromoLayout.blockHeight(g.phone) +
            (g.note?.let { g.gapPx + IdlePromoLayout.blockHeight(it) } ?: 0f)
        val cx = fw / 2f + dx
        var y = (fh - contentH) / 2f + dy

        g.logo?.let { geoLogo ->
            val bmp = logoBmp
            // Geometry may hold a logo block while the bitmap is now null; then nothing is drawn
            // and y does not advance.
            if (bmp != null) {
                logoSrc.set(0, 0, bmp.width, bmp.height)
                logoDst.set(cx - geoLogo.widthPx / 2f, y, cx + geoLogo.widthPx / 2f, y + geoLogo.heightPx)
                paint.alpha = 0xFF // the text blocks leave their colour's alpha on the shared paint
                canvas.drawBitmap(bmp, logoSrc, logoDst, paint)
                y += geoLogo.heightPx + g.gapPx * 1.4f
            }
        }
        y = drawBlock(canvas, g.headline, cx, y, headFont, p.textArgb, g.lineHeight) + g.gapPx

        // Accent underbar — a thin pill in the accent colour.
        shape.color = p.phoneArgb
        bar.set(cx - g.divider.widthPx / 2f, y, cx + g.divider.widthPx / 2f, y + g.divider.heightPx)
        canvas.drawRoundRect(bar, g.divider.heightPx / 2f, g.divider.heightPx / 2f, shape)
        y += g.divider.heightPx + g.gapPx

        y = drawBlock(canvas, g.phone, cx, y, metricFont, p.phoneArgb, g.lineHeight)
        // Keeps the text RGB and forces alpha to 0xC7 (199 of 255, about 78% opaque).
        g.note?.let { drawBlock(canvas, it, cx, y + g.gapPx, headFont, (p.textArgb and 0x00FFFFFF) or 0xC7000000.toInt(), g.lineHeight) }

        // Redraw just after the next minute boundary so the burn-in offset is recomputed.
        postInvalidateDelayed(60_050L - System.currentTimeMillis() % 60_000L)
    }

    /** Draws a block centred on `cx` starting at `y`; returns the y just below it. Each line
     *  advances by `sizePx × lineHeight`. */
    private fun drawBlock(canvas: Canvas, b: PromoBlock, cx: Float, y: Float, tf: Typeface, color: Int, lineHeight: Float): Float {
        paint.typeface = tf
        paint.textSize = b.sizePx
        paint.color = color
        val fm = paint.fontMetrics
        val step = b.sizePx * lineHeight
        // Centres the glyph box inside each line step; with step 30 and glyph height 24 the lead
        // is 3.
        val lead = (step - (fm.descent - fm.ascent)) / 2f
        var yy = y
        for (line in b.lines) {
            // Baseline sits at line top plus lead plus |ascent|, since ascent is negative.
            canvas.drawText(line, cx, yy + lead - fm.ascent, paint)
            yy += step
        }
        return yy
    }
}
