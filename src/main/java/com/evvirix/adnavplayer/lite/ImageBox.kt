/*
 * Decodes the image file once, when the widget is built, at a power-of-two reduction. It then
 * draws it centred in the box, scaled to cover or fit and clipped to the box.
 */
package com.evvirix.adnavplayer.lite

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF

import com.evvirix.adnavplayer.playback.ImageFit

/** Image widget — decodes a subsampled bitmap and blits it with a chosen fit. Decoded once. */
internal class ImageBox(context: Context, path: String, private val fit: ImageFit) : WidgetView(context) {
    private val bitmap: Bitmap? = decode(path)
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    /**
     * A failed decode gives null, and render then draws nothing.
     */
    private fun decode(path: String): Bitmap? = runCatching {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, opts)
        var sample = 1
        // Doubles the sample until one more halving would bring both sides below 1024. For
        // example, 4000×3000 stops at 2 and decodes to about 2000×1500.
        while (opts.outWidth / (sample * 2) >= 1024 || opts.outHeight / (sample * 2) >= 1024) sample *= 2
        BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }.getOrNull()

    override fun render(canvas: Canvas) {
        val bmp = bitmap ?: return
        val sx = width.toFloat() / bmp.width
        val sy = height.toFloat() / bmp.height
        // COVER takes the larger scale, so the box is filled and the overflow is cropped.
        // Otherwise the smaller scale makes the whole image fit.
        val s = if (fit == ImageFit.COVER) maxOf(sx, sy) else minOf(sx, sy)
        val dw = bmp.width * s; val dh = bmp.height * s
        val save = canvas.save()
        canvas.clipRect(0, 0, width, height)   // cover may overflow the box — clip to it
        canvas.drawBitmap(bmp, Rect(0, 0, bmp.width, bmp.height),
            RectF((width - dw) / 2f, (height - dh) / 2f, (width + dw) / 2f, (height + dh) / 2f), paint)
        canvas.restoreToCount(save)
    }
}
