/*
 * Checks the display rules: brightness scheduling, mapping layout fractions to pixels, clock text
 * fitting, the idle promo and its layout, countdown and distance formatting, and ISO instant
 * parsing. Each test drives the pure helper objects directly with fixed UTC instants, so results
 * depend only on their arguments.
 */
package com.evvirix.adnavplayer.playback

import com.evvirix.adnavplayer.data.BrightnessRuleDto
import com.evvirix.adnavplayer.data.IdlePromoDto
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DisplayRulesTest {
    /**
     * Clearing the calendar first sets seconds and milliseconds to zero, so each instant falls
     * exactly on the minute.
     */
    private fun utc(day: Int, hour: Int, minute: Int = 0) =
        Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { clear(); set(2026, Calendar.DECEMBER, day, hour, minute) }.timeInMillis

    /**
     * Positional wrapper around the DTO in the order: percentage, start, end, kind, date.
     */
    private fun rule(pct: Int?, from: String?, to: String?, kind: String? = "daily", date: String? = null) = BrightnessRuleDto(pct, from, to, kind, date)

    @Test
    fun `brightness rules parse strictly, run overnight, one-off rules win on their date, later starts win among equals`() {
        // Of these eight rules, four survive parsing. The rejected ones are 101 % (above 100), a
        // zero-length 10:00–10:00 rule, hour 25, and a one-off rule whose date is written with
        // dots. A start time with seconds, "08:00:00", is accepted.
        val rules = BrightnessSchedule.parseRules(listOf(
            rule(20, "22:00", "06:00"), rule(60, "08:00:00", "20:00"), rule(80, "12:00", "13:00"),
            rule(5, "23:00", "01:00", "once", "2026-12-10"),
            rule(101, "01:00", "02:00"), rule(50, "10:00", "10:00"), rule(50, "25:00", "02:00"), rule(50, "01:00", "02:00", "once", "10.12.2026")))
        assertEquals(4, rules.size)
        // 70 is the default percentage, used when no rule covers the instant.
        fun at(day: Int, hour: Int, minute: Int = 0) = BrightnessSchedule.effectivePct(70, rules, utc(day, hour, minute), "UTC")
        // The 22:00–06:00 rule runs overnight, and every rule's end is exclusive: 05:59 gives 20,
        // 06:00 falls back to 70, and 13:00 gives 60. At 12:30 both the 60 and 80 rules apply, and
        // 80 wins because it starts later.
        assertEquals(listOf(20, 20, 70, 60, 80, 60, 20), listOf(at(9, 23), at(10, 5, 59), at(10, 6), at(10, 8), at(10, 12, 30), at(10, 13), at(10, 22)))
        // On its own date the one-off rule beats the daily 20. It also holds until 01:00 the next
        // morning, because it started on its date. The following night the daily 20 applies again.
        assertEquals(listOf(5, 5, 20), listOf(at(10, 23, 30), at(11, 0, 30), at(11, 23, 30)))
        // At 03:00 UTC it is already morning in Almaty, inside the 08:00–20:00 rule.
        assertEquals(60, BrightnessSchedule.effectivePct(70, rules, utc(10, 3), "Asia/Almaty"))
        assertEquals(40, BrightnessSchedule.effectivePct(40, emptyList(), utc(10, 12), null))
        // safePct clamps 0 up to MIN_PCT and 150 down to 100. A null input stays null.
        assertEquals(listOf(BrightnessSchedule.MIN_PCT, 100, null), listOf(BrightnessSchedule.safePct(0), BrightnessSchedule.safePct(150), BrightnessSchedule.safePct(null)))
    }

    @Test
    fun `layout fractions become pixel zones that tile the screen without gaps`() {
        // One third of 1001 px is about 333.67, so rounding has to put the left zone's end and the
        // right zone's start on the same pixel.
        val left = LayoutGeometry.toPixels(FractionRect(0f, 0f, 1f / 3, 1f), 1001, 500)
        val right = LayoutGeometry.toPixels(FractionRect(1f / 3, 0f, 2f / 3, 1f), 1001, 500)
        assertEquals(left.left + left.width, right.left)
        assertEquals(1001, right.left + right.width)
        // A zero-width rect on the right edge still gets one pixel, placed inside the screen at x
        // 999.
        assertEquals(PixelRect(999, 0, 1, 500), LayoutGeometry.toPixels(FractionRect(1f, 0f, 0f, 1f), 1000, 500))
        assertEquals(PixelRect(0, 0, 0, 0), LayoutGeometry.toPixels(FractionRect(0f, 0f, 1f, 1f), 0, 0))
        assertEquals(PixelRect(0, 0, 1920, 1080), LayoutGeometry.fullScreen(1920, 1080))
    }

    @Test
    fun `clock text fits its box, the date turns short below the minimum size, wide boxes use one row`() {
        // Text metrics measured at a 100 px reference size. The fits below scale them by size/100,
        // and the last argument of `fit` is the minimum size.
        val time = LineMetrics(250f, 120f); val date = LineMetrics(900f, 120f); val short = LineMetrics(400f, 120f)
        assertEquals(ClockArrangement.ROW, ClockTextFit.arrangement(ClockFormat.TIME_DATE, 700f, 200f))
        assertEquals(ClockArrangement.STACKED, ClockTextFit.arrangement(ClockFormat.TIME_DATE, 300f, 200f))
        // A box with zero height falls back to the stacked arrangement instead of failing.
        assertEquals(ClockArrangement.STACKED, ClockTextFit.arrangement(ClockFormat.TIME_DATE, 300f, 0f))
        assertEquals(ClockArrangement.DATE, ClockTextFit.arrangement(ClockFormat.DATE, 700f, 200f))

        val stacked = ClockTextFit.fit(ClockArrangement.STACKED, 300f, 200f, 100f, time, date, short, 10f)
        // The scaled heights of both lines must fit 0.88 × 0.98 of the box height, and the full
        // date must still be in use.
        assertTrue(!stacked.shortDate && (time.height * stacked.timePx + date.height * stacked.datePx) / 100f <= 200f * 0.88f * 0.98f + 0.01f)
        assertTrue(date.width * stacked.datePx / 100f <= 300f * 0.88f * 0.98f + 0.01f)
        // In a 120 px box the full date, 900 wide at size 100, could only be drawn at about 11.5
        // px, below the minimum of 20, so the short date is chosen.
        val tight = ClockTextFit.fit(ClockArrangement.STACKED, 120f, 200f, 100f, time, date, short, 20f)
        assertTrue(tight.shortDate)
        val row = ClockTextFit.fit(ClockArrangement.ROW, 1000f, 100f, 100f, time, date, short, 10f)
        // In row form the gap between time and date is ROW_GAP_EM times the time size.
        assertEquals(ClockTextFit.ROW_GAP_EM * row.timePx, row.gapPx, 0.001f)
        assertTrue((time.width * row.timePx + date.width * row.datePx) / 100f + row.gapPx <= 1000f * 0.88f * 0.98f + 0.01f)
        // Time-only arrangements give the date a size of 0.
        assertEquals(0f, ClockTextFit.fit(ClockArrangement.TIME, 300f, 200f, 100f, time, date, short, 10f).datePx)
    }

    @Test
    fun `an idle promo needs a phone, keeps its colours, and its layout fits the screen`() {
        // A phone of only spaces makes the promo invalid, even with a headline present.
        assertNull(IdlePromo.from(IdlePromoDto(headline = "H", phone = "  ")))
        val promo = IdlePromo.from(IdlePromoDto(phone = " +7 700 ", backgroundColor = "#102030", textColor = "bad", font = "mono", weight = "regular", uppercase = true))!!
        // The missing headline takes the default and the phone is trimmed. "#102030" becomes
        // opaque 0xFF102030, "regular" weight means not bold, and the logo is shown by default.
        assertEquals(listOf(IdlePromo.DEFAULT_HEADLINE, "+7 700", 0xFF102030.toInt(), IdlePromo.Font.MONO, false, true),
            listOf(promo.headline, promo.phone, promo.backgroundArgb, promo.font, promo.bold, promo.showLogo))

        // Splits the phrase into two lines of similar length. A single word stays on one line.
        assertEquals(listOf("Место для", "вашей рекламы"), IdlePromoLayout.splitBalanced("Место для вашей рекламы"))
        assertEquals(listOf("Слово"), IdlePromoLayout.splitBalanced("Слово"))
        // A long note and a very wide logo (aspect 8) push the layout toward its height limit.
        val g = IdlePromoLayout.compute(1920f, 1080f, promo.copy(note = "Звоните с 9 до 18 каждый день кроме выходных и праздников"), logoAspect = 8f)
        // Logo width is 42 % of the screen width.
        assertEquals(1920f * 0.42f, g.logo!!.widthPx, 0.01f)
        // Adds up the stacked blocks with the gaps the layout leaves between them. The sum must
        // stay within 88 % of the screen height, with half a pixel of slack.
        val total = g.logo!!.heightPx + 1.4f * g.gapPx + IdlePromoLayout.blockHeight(g.headline) + 2 * g.gapPx + g.divider.heightPx +
            IdlePromoLayout.blockHeight(g.phone) + IdlePromoLayout.blockHeight(g.note!!) + g.gapPx
        assertTrue(total <= 1080f * 0.88f + 0.5f)
        // The fake measurer counts width as characters × size. With 1000 px available, the phone
        // line is shrunk to at most 860 px, which is 86 % of that width.
        val squeezed = IdlePromoLayout.fitToMeasure(g, 1000f) { text, size, _ -> text.length * size }
        assertTrue(squeezed.phone.lines.single().length * squeezed.phone.sizePx <= 860.01f)
        // With uppercase set, the text is upper-cased, including the letter with a diaeresis.
        assertEquals("ЁЛКА", IdlePromoLayout.displayText(promo, "ёлка"))
    }

    @Test
    fun `countdown rounds up to whole seconds with Russian plurals, distances and ISO times parse as shown`() {
        // 90,061,001 ms is 1 day, 1 h, 1 min, 1 s and 1 ms. The leftover millisecond rounds the
        // seconds up to 2. When target and now are equal, the result is all zeros and marked
        // finished.
        assertEquals(CountdownParts(1, 1, 1, 2, false), CountdownMath.parts(90_061_001, 0))
        assertEquals(CountdownParts(0, 0, 0, 0, true), CountdownMath.parts(5, 5))
        // Russian day forms: 1 and 21 take the singular, 3 takes the few form, and 5, 11 and 112
        // take the many form, since 11–14 always do.
        assertEquals(listOf("день", "дня", "дней", "дней", "день", "дней"), listOf(1L, 3L, 5L, 11L, 21L, 112L).map { CountdownMath.plural(it, "день", "дня", "дней") })
        // Below 1000 m metres are shown. Under 10 km one comma decimal is shown, and a trailing ,0
        // is dropped (1049 gives "1 км", 9960 rounds to "10 км"). From 10 km whole kilometres are
        // shown. A negative distance gives null.
        assertEquals(listOf("850 м", "1 км", "1,4 км", "10 км", "12 км", null), listOf(850, 1049, 1400, 9960, 12_499, -1).map { RoadSignFormat.distance(it) })

        // 12:00 at +03:00 is 09:00 UTC.
        assertEquals(utc(10, 9), IsoInstant.parseEpochMs("2026-12-10T12:00:00+03:00"))
        // A space is accepted instead of T, and the fraction .5 adds 500 ms.
        assertEquals(utc(10, 9) + 500, IsoInstant.parseEpochMs("2026-12-10 09:00:00.5Z"))
        // Surrounding spaces are trimmed and a colon-less offset is read, so 04:30 at -04:30 is
        // 09:00 UTC. Fraction digits past milliseconds are truncated to 123.
        assertEquals(utc(10, 9) + 123, IsoInstant.parseEpochMs(" 2026-12-10T04:30:00.123456-0430 "))
        // An impossible month, a missing zone and free text all give null.
        assertEquals(listOf(null, null, null), listOf("2026-13-10T09:00Z", "2026-12-10T09:00", "tomorrow").map { IsoInstant.parseEpochMs(it) })
    }
}
