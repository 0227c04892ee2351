/*
 * Checks the slot scheduler, which decides for one instant whether to play an ad, a filler or a
 * looped item, or to wait or idle. Schedules are built from unsorted items. Every decision is
 * taken at `start` plus an elapsed time, with the window starting at `start`. The played set and
 * the cursor are passed in by the caller, so each test controls which slots count as done and how
 * fillers rotate.
 */
package com.evvirix.adnavplayer.playback

import com.evvirix.adnavplayer.playback.SlotScheduler.Decision
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SlotSchedulerTest {
    private val hour = 3_600_000L
    /**
     * `start` falls on a whole hour, so it is also a window start.
     */
    private val start = 10 * hour

    /**
     * Items default to 20 s. An offset makes an item a timed ad, and no offset with kind AD makes
     * it a loop ad.
     */
    private fun item(id: String, kind: PlaybackItemKind = PlaybackItemKind.AD, offset: Long? = null, durationMs: Int? = 20_000, index: Int = 0) =
        PlaybackItem(id, "/m/$id.mp4", 1, "pi-$id", null, index, durationMs, kind = kind, startOffsetMs = offset)

    private val ad = item("ad", offset = 600_000)
    private val late = item("late", offset = 1_200_000, durationMs = null)
    private val f1 = item("f1", PlaybackItemKind.FILLER, index = 1)
    private val f2 = item("f2", PlaybackItemKind.FILLER, index = 2)
    /**
     * Items are given out of order so that build has to sort them.
     */
    private val timed = SlotScheduler.Schedule.build(listOf(late, f2, ad, f1))

    private fun decide(s: SlotScheduler.Schedule, elapsed: Long, played: Set<String> = emptySet(), cursor: Int = 0, adsAllowed: Boolean = true) =
        SlotScheduler.decide(s, start + elapsed, start, played, cursor, adsAllowed = adsAllowed)

    @Test
    fun `a live slot plays its ad late into itself until the slot ends plus grace, once per window`() {
        assertEquals(listOf("ad", "late"), timed.ads.map { it.item.contentVersionId })
        // Ads are ordered by offset. The ad without a duration is given NOMINAL_DURATION_MS.
        assertEquals(SlotScheduler.NOMINAL_DURATION_MS, timed.ads[1].durationMs)
        val d = decide(timed, 605_000) as Decision.PlayAd
        assertEquals(5_000, d.lateMs)
        // The ad is entered 5 s late. It may run until its slot end at 600 s + 20 s = 620 s, plus
        // the overrun grace.
        assertEquals(start + 620_000 + SlotScheduler.AD_OVERRUN_GRACE_MS, d.untilMs)
        // The slot key joins the offset and the version id, so a slot plays once per window.
        assertEquals("600000:ad", d.ad.slotKey)

        val after = decide(timed, 605_000, played = setOf(d.ad.slotKey), cursor = 3)
        // Once the slot is marked played, cursor 3 over two fillers selects index 1 (f2). It runs
        // until the next ad at 1,200,000 ms.
        assertEquals(Decision.PlayFiller(1, f2, start + 1_200_000), after)
    }

    @Test
    fun `gaps are filled up to the next ad, a tiny gap waits, no fillers means idle, disallowed ads only hold the decoy`() {
        assertEquals(Decision.PlayFiller(0, f1, start + 600_000), decide(timed, 0))
        // A gap just under MIN_FILLER_MS is too short for a filler, so the scheduler waits for the
        // ad. A gap of exactly that length still gets one.
        assertEquals(Decision.Wait(start + 600_000), decide(timed, 600_000 - SlotScheduler.MIN_FILLER_MS + 1))
        assertEquals(Decision.PlayFiller(0, f1, start + 600_000), decide(timed, 600_000 - SlotScheduler.MIN_FILLER_MS))
        // With ads disallowed, the ad slot is ignored and the filler runs until the window ends.
        assertEquals(Decision.PlayFiller(0, f1, start + hour), decide(timed, 605_000, adsAllowed = false))

        val adsOnly = SlotScheduler.Schedule.build(listOf(ad))
        assertEquals(Decision.Idle(start + 600_000), decide(adsOnly, 0))
        // With no fillers the screen idles until the next ad. Past the last ad it idles until the
        // window ends.
        assertEquals(Decision.Idle(start + hour), decide(adsOnly, 700_000))
        assertTrue(SlotScheduler.Schedule.build(emptyList()).isEmpty())
    }

    @Test
    fun `a legacy package rotates its ads by cursor, negative too, and falls back to fillers when ads are off`() {
        val a = item("a", index = 0); val b = item("b", index = 1); val c = item("c", index = 2)
        // No item has an offset, so the package is treated as a loop with no schedule.
        val legacy = SlotScheduler.Schedule.build(listOf(c, a, f1, b))
        assertFalse(legacy.hasSchedule)
        assertEquals(hour, legacy.windowMs)
        // The loop ads are sorted by index as a, b, c. Cursor 4 mod 3 selects b. It may run for
        // MAX_LOOP_ITEM_MS from now.
        assertEquals(Decision.PlayLoop(1, b, start + 5 + SlotScheduler.MAX_LOOP_ITEM_MS), decide(legacy, 5, cursor = 4))
        // The cursor wraps by floor modulo, so -1 selects the last ad, c.
        assertEquals(c, (decide(legacy, 5, cursor = -1) as Decision.PlayLoop).item)
        // With ads off, the single filler plays whatever the cursor is, until the window ends.
        assertEquals(Decision.PlayFiller(0, f1, start + hour), decide(legacy, 5, cursor = 2, adsAllowed = false))
    }

    @Test
    fun `the window grows to whole hours around the last slot, and ads stop after their expiry grace`() {
        val longRun = SlotScheduler.Schedule.build(listOf(item("x", offset = 5_400_000)))
        // An ad at 1.5 h stretches the window to 2 h.
        assertEquals(2 * hour, longRun.windowMs)
        assertEquals(hour, PackageWindow.windowLengthFor(hour))
        // Window length is the slot end rounded up to whole hours. Exactly one hour stays one
        // hour.
        assertEquals(2 * hour, PackageWindow.windowLengthFor(hour + 1))
        assertEquals(start, PackageWindow.windowStartMs(start + 59 * 60_000))
        // Window starts are floored to the hour, so -1 ms belongs to the window that starts at -1
        // h.
        assertEquals(-hour, PackageWindow.windowStartMs(-1))

        assertTrue(AdExpiry.adsAllowed(null, Long.MAX_VALUE))
        // No expiry always allows ads. Otherwise ads are allowed up to and including expiry plus
        // GRACE_MS.
        assertTrue(AdExpiry.adsAllowed(start, start + AdExpiry.GRACE_MS))
        assertFalse(AdExpiry.adsAllowed(start, start + AdExpiry.GRACE_MS + 1))
    }
}
