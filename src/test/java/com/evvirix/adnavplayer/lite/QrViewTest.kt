package com.evvirix.adnavplayer.lite

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.evvirix.adnavplayer.playback.FractionRect
import com.evvirix.adnavplayer.playback.LayoutWidget
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrViewTest {
    @Test
    fun `the drawn code reads back as its payload`() {
        val payload = "https://example.com/menu?table=12"
        val w = LayoutWidget.Qr("qr", FractionRect(0f, 0f, 1f, 1f), 1, 0xFF000000.toInt(), 0xFFFFFFFF.toInt(),
            payload, "Меню", 0xFF102030.toInt(), 0xFFF0F0E0.toInt())
        val bitmap = draw(QrView(RuntimeEnvironment.getApplication(), w), 300, 360)
        val pixels = IntArray(300 * 360).also { bitmap.getPixels(it, 0, 300, 0, 0, 300, 360) }
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(300, 360, pixels))))
        assertEquals(payload, read.text)
    }
}

/** Lays [view] out at [w]×[h] and draws it into a new bitmap. */
fun draw(view: View, w: Int, h: Int): Bitmap {
    view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
    view.layout(0, 0, w, h)
    return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}
