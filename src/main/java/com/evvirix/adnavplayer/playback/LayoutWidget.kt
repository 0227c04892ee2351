/*
 * Defines the layout widget kinds as a sealed interface of immutable data classes, each carrying
 * the shared placement and color fields plus its own settings. Because the interface is sealed, a
 * `when` over a LayoutWidget can cover every variant without an else branch. Each variant gets
 * generated equals, hashCode, copy and toString from its constructor fields.
 */
package com.evvirix.adnavplayer.playback

/**
 * Immutable layout widgets. Each widget has an id, an area given as a
 * [FractionRect], a z value and text/background colors as ARGB ints.
 */
sealed interface LayoutWidget {
    val id: String
    val rect: FractionRect
    val z: Int
    val textArgb: Int
    val bgArgb: Int

    data class RoadSign(
        override val id: String,
        override val rect: FractionRect,
        override val z: Int,
        override val textArgb: Int,
        override val bgArgb: Int,
        val theme: RoadSignTheme,
        val rows: List<RoadSignRow>
    ) : LayoutWidget

    data class Clock(
        override val id: String,
        override val rect: FractionRect,
        override val z: Int,
        override val textArgb: Int,
        override val bgArgb: Int,
        val format: ClockFormat
    ) : LayoutWidget

    data class Weather(
        override val id: String,
        override val rect: FractionRect,
        override val z: Int,
        override val textArgb: Int,
        override val bgArgb: Int,
        val mode: WeatherMode,
        val showCity: Boolean
    ) : LayoutWidget

    data class Countdown(
        override val id: String,
        override val rect: FractionRect,
        override val z: Int,
        override val textArgb: Int,
        override val bgArgb: Int,
        val targetEpochMs: Long,
        val title: String?,
        val doneText: String?
    ) : LayoutWidget

    data class Ticker(
        override val id: String,
        override val rect: FractionRect,
        override val z: Int,
        override val textArgb: Int,
        override val bgArgb: Int,
        val text: String,
        val speed: TickerSpeed
    ) : LayoutWidget

    data class News(
        override val id: String,
        override val rect: FractionRect,
        override val z: Int,
        override val textArgb: Int,
        override val bgArgb: Int,
        val sourceId: String,
        val speed: TickerSpeed
    ) : LayoutWidget

    data class Currency(
        override val id: String,
        override val rect: FractionRect,
        override val z: Int,
        override val textArgb: Int,
        override val bgArgb: Int,
        val codes: List<String>,
        val showChange: Boolean
    ) : LayoutWidget

    /**
     * The types do not require each entry of rows to have columns.size cells, so code reading a
     * Board cannot assume rows and columns line up.
     */
    data class Board(
        override val id: String,
        override val rect: FractionRect,
        override val z: Int,
        override val textArgb: Int,
        override val bgArgb: Int,
        val title: String?,
        val columns: List<String>,
        val rows: List<List<String>>
    ) : LayoutWidget

    data class Web(
        override val id: String,
        override val rect: FractionRect,
        override val z: Int,
        override val textArgb: Int,
        override val bgArgb: Int,
        val url: String,
        val host: String,
        val refreshMin: Int,
        val zoomPct: Int
    ) : LayoutWidget

    /** Image widget; its colors are fixed (white text, transparent background). */
    data class Image(
        override val id: String,
        override val rect: FractionRect,
        override val z: Int,
        val contentVersionId: String,
        val assetId: String?,
        val fit: ImageFit,
        val localPath: String? = null
    ) : LayoutWidget {
        /**
         * The literal 0xFFFFFFFF does not fit in Int, so Kotlin types it as Long; toInt() wraps it
         * to -1, whose bits are alpha 0xFF and full red, green and blue, that is, opaque white.
         * These two overrides are not constructor fields, so they are left out of equals, copy and
         * toString.
         */
        override val textArgb: Int get() = 0xFFFFFFFF.toInt()
        override val bgArgb: Int get() = 0
    }

    data class Stream(
        override val id: String,
        override val rect: FractionRect,
        override val z: Int,
        override val textArgb: Int,
        override val bgArgb: Int,
        val url: String,
        val muted: Boolean
    ) : LayoutWidget

    /**
     * fgArgb and qrBgArgb are separate fields from the shared textArgb and bgArgb, so changing one
     * pair through copy leaves the other unchanged.
     */
    data class Qr(
        override val id: String,
        override val rect: FractionRect,
        override val z: Int,
        override val textArgb: Int,
        override val bgArgb: Int,
        val payload: String,
        val caption: String?,
        val fgArgb: Int,
        val qrBgArgb: Int
    ) : LayoutWidget
}
