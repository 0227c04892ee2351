package com.evvirix.adnavplayer.lite

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import com.evvirix.adnavplayer.playback.LayoutWidget
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * QR widget: [LayoutWidget.Qr.payload] encoded once (ZXing), drawn as square modules in fgArgb on a
 * qrBgArgb plate with a quiet zone; the optional caption sits under the code.
 */
internal class QrView(context: Context, private val w: LayoutWidget.Qr) : WidgetView(context) {
    /**
     * Margin 0 because the quiet zone is drawn by render(). Size 0×0 yields the minimal matrix,
     * one bit per module.
     */
    private val matrix = QRCodeWriter().encode(w.payload, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 0))
    private val fill = Paint()
    private val normal = textPaint(false)

    override fun render(canvas: Canvas) {
        canvas.drawColor(w.bgArgb)
        val pad = minOf(width, height) * 0.05f
        val captionH = if (w.caption != null) height * 0.15f else 0f
        // At 400×400 with a caption, pad is 20 and captionH is 60, so side = min(360, 300) = 300.
        val side = minOf(width - 2 * pad, height - 2 * pad - captionH)
        // When nothing fits, only the background is drawn.
        if (side <= 0f) return
        val x0 = (width - side) / 2f
        val y0 = pad
        fill.color = w.qrBgArgb
        canvas.drawRect(x0, y0, x0 + side, y0 + side, fill)
        // Тихая зона — два модуля с каждой стороны.
        val module = side / (matrix.width + 4)
        fill.color = w.fgArgb
        for (my in 0 until matrix.height) for (mx in 0 until matrix.width) {
            if (!matrix.get(mx, my)) continue
            val l = x0 + (mx + 2) * module; val t = y0 + (my + 2) * module
            canvas.drawRect(l, t, l + module, t + module, fill)
        }
        // The caption box starts right under the plate, inside the reserved captionH.
        w.caption?.let { canvas.fitText(normal, it, w.textArgb, pad, y0 + side, width - 2 * pad, captionH, Align.CENTER) }
    }
}
