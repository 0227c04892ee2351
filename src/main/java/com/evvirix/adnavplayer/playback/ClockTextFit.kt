package com.evvirix.adnavplayer.playback

import kotlin.math.min

/**
 * Per-line font sizes for the clock, chosen so every shown part fits the box. Each size is capped by
 * a fraction of the box height, then bounded by the inner box's width and height against the line
 * metrics measured at unit font size ([refPx]). The date switches to its short form when the full
 * one would end up smaller than the minimum size.
 */
internal object ClockTextFit {
    /** Time and date sit in a row when the slot is at least this many times wider than tall;
     * otherwise they stack. */
    const val ROW_ASPECT = 3.5f

    /** Space between the time and the date in the row, as a fraction of the time's size. */
    const val ROW_GAP_EM = 0.6f

    // Size caps per arrangement, as fractions of the slot height.
    const val SINGLE_TIME_MAX = 0.60f
    const val SINGLE_DATE_MAX = 0.40f
    const val STACK_TIME_MAX = 0.60f
    const val STACK_DATE_MAX = 0.25f
    /** Row size caps as a fraction of the slot height; the date stays smaller than the time. */
    const val ROW_TIME_MAX = 0.50f
    const val ROW_DATE_MAX = 0.28f

    /** Inset the slot by this fraction each side, then leave a small safety margin inside it. */
    const val PAD_FRACTION = 0.06f
    const val SAFETY = 0.98f

    /**
     * Only TIME and DATE formats pick their own arrangement; any other format is chosen by the
     * slot's aspect. A zero or negative height never gives ROW, so it falls to STACKED instead of
     * dividing by zero.
     */
    fun arrangement(format: ClockFormat, boxW: Float, boxH: Float): ClockArrangement = when {
        format == ClockFormat.TIME   -> ClockArrangement.TIME
        format == ClockFormat.DATE   -> ClockArrangement.DATE
        boxH > 0f && boxW / boxH >= ROW_ASPECT -> ClockArrangement.ROW
        else -> ClockArrangement.STACKED
    }

    /**
     * Sizes for [arrangement] filling a [boxW]x[boxH] slot. [time]/[date]/[shortDate] are
     * the metrics of those texts measured at unit font size ([refPx]); [minPx] is the full
     * date's floor — below it, the short form is used.
     */
    fun fit(
        arrangement: ClockArrangement, boxW: Float, boxH: Float, refPx: Float,
        time: LineMetrics, date: LineMetrics, shortDate: LineMetrics, minPx: Float,
    ): ClockFit {
        // A 100 px wide slot leaves 100 * 0.88 * 0.98 = 86.24 px. Clamping at zero keeps a
        // negative slot size from giving a negative font size.
        val availW = (boxW * (1f - 2f * PAD_FRACTION) * SAFETY).coerceAtLeast(0f)
        val availH = (boxH * (1f - 2f * PAD_FRACTION) * SAFETY).coerceAtLeast(0f)
        return when (arrangement) {
            ClockArrangement.TIME -> ClockFit(
                timePx = fitSingle(boxH, availW, availH, refPx, SINGLE_TIME_MAX, time),
                datePx = 0f, shortDate = false,
            )
            ClockArrangement.DATE -> {
                val full = fitSingle(boxH, availW, availH, refPx, SINGLE_DATE_MAX, date)
                // Only the full date is tested against the floor. The short form is used even when
                // it too lands below minPx.
                if (full >= minPx) {
                    ClockFit(timePx = 0f, datePx = full, shortDate = false)
                } else {
                    ClockFit(
                        timePx = 0f,
                        datePx = fitSingle(boxH, availW, availH, refPx, SINGLE_DATE_MAX, shortDate),
                        shortDate = true,
                    )
                }
            }
            ClockArrangement.STACKED -> {
                val full = stacked(boxH, availW, availH, refPx, time, date)
                if (full.datePx >= minPx) {
                    full
                } else {
                    // The full date would be too small: use the short form.
                    stacked(boxH, availW, availH, refPx, time, shortDate).copy(shortDate = true)
                }
            }
            ClockArrangement.ROW -> {
                val full = row(boxH, availW, availH, refPx, time, date)
                if (full.datePx >= minPx) {
                    full
                } else {
                    // The full date would be too small: use the short form.
                    row(boxH, availW, availH, refPx, time, shortDate).copy(shortDate = true)
                }
            }
        }
    }

    /** A single part: bounded by its fraction of the slot height, then shrunk to fit width and height. */
    private fun fitSingle(boxHeight: Float, availW: Float, availH: Float, refPx: Float, maxFraction: Float, line: LineMetrics): Float =
        limit(maxFraction * boxHeight, availW, availH, line, refPx)

    /** Time + date stacked: each capped, then CO-SCALED if the combined height still overflows. */
    private fun stacked(
        boxHeight: Float, availW: Float, availH: Float, refPx: Float,
        time: LineMetrics, date: LineMetrics,
    ): ClockFit {
        var timePx = limit(STACK_TIME_MAX * boxHeight, availW, availH, time, refPx)
        var datePx = limit(STACK_DATE_MAX * boxHeight, availW, availH, date, refPx)
        // Line heights are measured at refPx, so height times size over refPx is the drawn height.
        // Both lines are shrunk by one factor so their ratio survives the co-scaling.
        val totalPx = time.height * timePx + date.height * datePx
        val total = totalPx / refPx
        // The total > 0 test keeps the scale from dividing by zero when both lines measure zero
        // height.
        if (total > availH && total > 0f) {
            val scale = availH / total
            timePx *= scale
            datePx *= scale
        }
        return ClockFit(timePx = timePx, datePx = datePx, shortDate = false)
    }

    /** Time and date on ONE line, side by side: each capped by its fraction of the slot height and
     * spaced [ROW_GAP_EM] of the time size apart; everything scaled by the tightest bound so the
     * whole row fits. */
    private fun row(
        boxHeight: Float, availW: Float, availH: Float, refPx: Float, time: LineMetrics, date: LineMetrics,
    ): ClockFit {
        // With a 40 px slot the targets are 20 px for the time and 11.2 px for the date, and the
        // gap is 12 px.
        val timeEm = ROW_TIME_MAX * boxHeight          // time size target
        val dateEm = ROW_DATE_MAX * boxHeight          // date size target (ROW_DATE_MAX < ROW_TIME_MAX)
        val gap = ROW_GAP_EM * timeEm
        // Scale the row width allows (1.0 if it already fits).
        val rowUnit = (time.width * timeEm + date.width * dateEm) / refPx + gap
        // The factor is capped at 1, so the row only shrinks and never grows past its height caps.
        var s = if (rowUnit > 0f) min(1f, availW / rowUnit) else 1f
        // Height bounds: each line's height must fit the inner height.
        if (time.height > 0f) s = min(s, (availH * refPx) / (time.height * timeEm))
        if (date.height > 0f) s = min(s, (availH * refPx) / (date.height * dateEm))
        // A negative inner size could drive the factor below zero; the clamp keeps the sizes
        // non-negative.
        s = s.coerceAtLeast(0f)
        val timePx = timeEm * s
        // The gap is taken from the scaled time size, so it stays 0.6 of the size actually drawn.
        return ClockFit(timePx = timePx, datePx = dateEm * s, shortDate = false, gapPx = ROW_GAP_EM * timePx)
    }

    /** [upper] clamped by what [line] can fit in the inner box, width- and height-bound. */
    private fun limit(upper: Float, availW: Float, availH: Float, line: LineMetrics, refPx: Float): Float {
        // Width and height bounds are skipped for zero-size metrics; an empty line then gets only
        // the height cap.
        var px = maxOf(0f, upper)
        if (line.width > 0f) px = min(px, (availW * refPx) / line.width)
        if (line.height > 0f) px = min(px, (availH * refPx) / line.height)
        return px
    }
}
