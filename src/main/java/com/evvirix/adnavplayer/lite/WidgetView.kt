package com.evvirix.adnavplayer.lite

import android.content.Context
import android.graphics.Canvas
import android.util.Log
import android.view.View

/** The Canvas+Paint render root every overlay widget extends.
 *
 * All drawing goes through the final [onDraw] override, which guards against any failure in
 * [render]: after the first failure the view stays silent and a warning is logged, so one faulty
 * widget never takes down the rest of the screen. */
abstract class WidgetView(context: Context) : View(context) {
    /**
     * Latched on the first throw and never reset, so a widget that failed once draws nothing for
     * the rest of this view's life.
     */
    private var failed = false

    final override fun onDraw(canvas: Canvas) {
        if (failed) return
        try {
            render(canvas)
        } catch (t: Throwable) {
            // Set before logging, so the warning is written once rather than on every frame.
            failed = true
            Log.w("LiteWidget", "${javaClass.simpleName} disabled: $t")
        }
    }

    abstract fun render(canvas: Canvas)
}
