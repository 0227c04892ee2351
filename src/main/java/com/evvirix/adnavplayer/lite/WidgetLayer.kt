package com.evvirix.adnavplayer.lite

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import com.evvirix.adnavplayer.playback.ContentLayout
import com.evvirix.adnavplayer.playback.FeedSnapshot
import com.evvirix.adnavplayer.playback.FeedStaleness
import com.evvirix.adnavplayer.playback.LayoutWidget

/**
 * Widget overlay for the Lite player. Lays each [ContentLayout] widget out as a child view sized
 * and positioned by its fractional rect. A tick aligned to the wall-clock second redraws the
 * child views.
 */
class WidgetLayer(context: Context) : FrameLayout(context) {

    private val ticker = object : Runnable {
        override fun run() {
            for (i in 0 until childCount) getChildAt(i).invalidate()
            postDelayed(this, 1000L - System.currentTimeMillis() % 1000L)
        }
    }

    private var shown: ContentLayout? = null
    private var shownW = 0
    private var shownH = 0

    /** Timezone used by clock widgets. */
    var timezone: String? = null

    /** Latest feed snapshot read by the news, currency and weather widgets via [FeedStaleness]. */
    var feed: FeedSnapshot? = null

    /** Rebuild the widget views only when the layout or the shown surface size changes. */
    fun show(layout: ContentLayout?, canvasW: Int, canvasH: Int) {
        if (layout == shown && canvasW == shownW && canvasH == shownH) return
        shown = layout; shownW = canvasW; shownH = canvasH
        removeAllViews()
        if (layout == null) return
        for (w in layout.widgets.sortedBy { it.z }) {
            val v = try { viewFor(w) } catch (t: Throwable) { Log.w("LiteWidget", "${w.javaClass.simpleName} skipped: $t"); null } ?: continue
            // Size and margins are the widget rect's fractions of the canvas, in pixels.
            addView(v, LayoutParams((canvasW * w.rect.w).toInt(), (canvasH * w.rect.h).toInt()).apply {
                leftMargin = (canvasW * w.rect.x).toInt(); topMargin = (canvasH * w.rect.y).toInt()
            })
        }
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); post(ticker) }
    override fun onDetachedFromWindow() { removeCallbacks(ticker); super.onDetachedFromWindow() }

    private fun viewFor(w: LayoutWidget): View? = when (w) {
        is LayoutWidget.Clock -> ClockView(context, w) { timezone }
        is LayoutWidget.Ticker -> TickerView(context, w.bgArgb, w.textArgb, w.speed.dpPerSec) { w.text }
        is LayoutWidget.News -> TickerView(context, w.bgArgb, w.textArgb, w.speed.dpPerSec) { FeedStaleness.freshNews(feed, w.sourceId, System.currentTimeMillis())?.take(20)?.joinToString("  •  ") { it.title } ?: "" }
        is LayoutWidget.Currency -> CurrencyView(context, w) { FeedStaleness.freshCurrency(feed, System.currentTimeMillis()) }
        is LayoutWidget.Weather -> WeatherView(context, w) { FeedStaleness.freshWeather(feed, System.currentTimeMillis()) }
        is LayoutWidget.Countdown -> CountdownView(context, w)
        is LayoutWidget.RoadSign -> RoadSignView(context, w)
        is LayoutWidget.Board -> BoardView(context, w)
        is LayoutWidget.Image -> w.localPath?.let { ImageBox(context, it, w.fit) }
        is LayoutWidget.Qr -> QrView(context, w)
        is LayoutWidget.Web, is LayoutWidget.Stream -> null
    }
}
