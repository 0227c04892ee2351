package com.evvirix.adnavplayer.playback

/**
 * The exact-time ad scheduler. Pure, deterministic, Android-free — the single
 * source of truth for "what plays right now".
 *
 * Model: a package spans a WINDOW of [Schedule.windowMs]. Each ad holds an exact
 * offset inside the window; the decoy (FILLER) fills the gaps between ads.
 *
 * It is a pure function of wall-clock time + the already-played slot set.
 */
object SlotScheduler {

    /** Assumed length of an ad item whose duration is unknown or not positive. */
    const val NOMINAL_DURATION_MS = 20_000L

    /** Below this, don't tear the decoy down just to fill a tiny gap — hold it. */
    const val MIN_FILLER_MS = 500L

    /**
     * How long an ad may overrun its slot before it stops counting as live and
     * the next decision is due. This is only a safety net; it is deliberately small.
     */
    const val AD_OVERRUN_GRACE_MS = 2_000L

    /** Safety bound: the longest a single loop item runs before the next decision. */
    const val MAX_LOOP_ITEM_MS = 600_000L

    /** One ad at a fixed offset inside the window. */
    data class ScheduledAd(
        val index: Int,
        val item: PlaybackItem,
        val offsetMs: Long,
        val durationMs: Long,
    ) {
        val endOffsetMs: Long get() = offsetMs + durationMs
        /** Same offset + same ad = same slot. */
        val slotKey: String get() = "$offsetMs:${item.bookingId ?: item.contentVersionId}"
    }

    class Schedule(
        val ads: List<ScheduledAd>,
        val fillers: List<PlaybackItem>,
        /** Legacy `playOrder` rotation, used only when there are no slots. */
        val loop: List<PlaybackItem>,
        val windowMs: Long,
    ) {
        val hasSchedule: Boolean get() = ads.isNotEmpty()

        val adsPerWindow: Int get() = ads.size

        /**
         * A legacy package with only untimed ads is not empty even though hasSchedule is false.
         */
        fun isEmpty(): Boolean = ads.isEmpty() && fillers.isEmpty() && loop.isEmpty()

        companion object {
            fun build(items: List<PlaybackItem>): Schedule {
                val fillers = items
                    .filter { it.kind == PlaybackItemKind.FILLER }
                    .sortedBy { it.playlistIndex }
                val ads = items.filter { it.kind == PlaybackItemKind.AD }
                val timed = ads.filter { it.startOffsetMs != null }
                if (timed.isEmpty()) {
                    // Legacy package: no slots; keep the seamless merged rotation.
                    return Schedule(
                        ads = emptyList(),
                        fillers = fillers,
                        loop = ads.sortedBy { it.playlistIndex },
                        windowMs = PackageWindow.WINDOW_MS,
                    )
                }
                // Equal offsets are ordered by playlistIndex, so ScheduledAd.index stays stable
                // across builds of the same items.
                val sorted = timed.sortedWith(compareBy({ it.startOffsetMs }, { it.playlistIndex }))
                val scheduled = sorted.mapIndexed { i, item ->
                    ScheduledAd(
                        index = i,
                        item = item,
                        offsetMs = item.startOffsetMs!!.coerceAtLeast(0L),
                        durationMs = (item.durationMs?.toLong() ?: NOMINAL_DURATION_MS)
                            .takeIf { it > 0 } ?: NOMINAL_DURATION_MS,
                    )
                }
                // Not empty here: timed is non-empty so scheduled has at least one entry.
                val lastEnd = scheduled.maxOf { it.endOffsetMs }
                return Schedule(scheduled, fillers, emptyList(), PackageWindow.windowLengthFor(lastEnd))
            }
        }
    }

    /** What the scheduler wants to put on screen "now". */
    sealed interface Decision {
        val untilMs: Long

        /** Play an ad because its slot is active (`lateMs` = how far past the slot start). */
        data class PlayAd(val ad: ScheduledAd, val lateMs: Long, override val untilMs: Long) : Decision

        /** Fill the gap before the next ad with decoy item [item]. */
        data class PlayFiller(val fillerIndex: Int, val item: PlaybackItem, override val untilMs: Long) : Decision

        /** Legacy path: rotate loop item [item]. */
        data class PlayLoop(val index: Int, val item: PlaybackItem, override val untilMs: Long) : Decision

        /** A gap too small to be worth a new decoy — keep the current one playing. */
        data class Wait(override val untilMs: Long) : Decision

        /** Nothing to play at all. */
        data class Idle(override val untilMs: Long) : Decision
    }

    /**
     * Decide what should be on screen at [nowMs].
     *
     * @param windowStartMs wall-clock start of the package's window.
     * @param playedSlotKeys slots already played in this window (by [ScheduledAd.slotKey]).
     * @param rotationCursor cursor used to walk the filler/loop list in order
     *   (taken modulo the list size).
     * @param fillersUsable false when fillers must not be played.
     * @param adsAllowed false when no ads should fire — the decoy then holds instead.
     */
    fun decide(
        schedule: Schedule,
        nowMs: Long,
        windowStartMs: Long,
        playedSlotKeys: Set<String>,
        rotationCursor: Int,
        fillersUsable: Boolean = true,
        adsAllowed: Boolean = true,
    ): Decision {
        val windowEnd = windowStartMs + schedule.windowMs

        // Legacy path: ads take priority over fillers whenever ads are allowed.
        if (!schedule.hasSchedule) {
            // Legacy no-slot path: rotate the merged list.
            if (schedule.loop.isNotEmpty() && adsAllowed) {
                // floorMod keeps the index in range for a negative cursor, e.g. cursor -1 with 3
                // items gives 2.
                val idx = Math.floorMod(rotationCursor, schedule.loop.size)
                // Loop items carry no slot end, so the deadline is only the safety bound from now.
                return Decision.PlayLoop(idx, schedule.loop[idx], nowMs + MAX_LOOP_ITEM_MS)
            }
            if (schedule.fillers.isNotEmpty() && fillersUsable) {
                val idx = Math.floorMod(rotationCursor, schedule.fillers.size)
                return Decision.PlayFiller(idx, schedule.fillers[idx], windowEnd)
            }
            return Decision.Idle(windowEnd)
        }

        // Negative when nowMs is before the window start; then no slot is live and the first
        // un-played ad is the next one.
        val elapsed = nowMs - windowStartMs

        // 1) An un-played ad whose slot is live -> play it now (even if we're past
        //    its start because the decoy was holding a gap).
        val active = if (adsAllowed) schedule.ads.firstOrNull { a ->
            a.slotKey !in playedSlotKeys && elapsed >= a.offsetMs && elapsed < a.endOffsetMs
        } else null
        if (active != null) {
            return Decision.PlayAd(
                ad = active,
                lateMs = elapsed - active.offsetMs,
                untilMs = windowStartMs + active.endOffsetMs + AD_OVERRUN_GRACE_MS,
            )
        }

        // 2) Otherwise fill the gap with the decoy until the next un-played ad.
        val next = if (adsAllowed) schedule.ads.firstOrNull { a ->
            a.slotKey !in playedSlotKeys && a.offsetMs > elapsed
        } else null
        // With no further ad, or ads disallowed, the gap stretches to the window end.
        val nextAdWall = if (next != null) windowStartMs + next.offsetMs else windowEnd
        val gap = nextAdWall - nowMs
        if (schedule.fillers.isNotEmpty() && fillersUsable) {
            // A gap of 0 or less (now at or past nextAdWall) also lands here, so Wait is returned
            // with a deadline already due.
            if (gap < MIN_FILLER_MS) {
                // Too small to be worth a new decoy: keep the current one playing.
                return Decision.Wait(nextAdWall)
            }
            val idx = Math.floorMod(rotationCursor, schedule.fillers.size)
            return Decision.PlayFiller(idx, schedule.fillers[idx], nextAdWall)
        }
        // Reached when fillers are absent or unusable; the deadline still tracks the next ad so
        // the decision is retaken in time.
        return Decision.Idle(nextAdWall)
    }

    fun itemOf(decision: Decision): PlaybackItem? = when (decision) {
        is Decision.PlayAd -> decision.ad.item
        is Decision.PlayFiller -> decision.item
        is Decision.PlayLoop -> decision.item
        is Decision.Wait -> null
        is Decision.Idle -> null
    }

    fun kindLabel(decision: Decision?): String = when (decision) {
        null -> "—"
        is Decision.PlayAd -> "ad"
        is Decision.PlayFiller -> "filler"
        is Decision.PlayLoop -> "loop"
        is Decision.Wait -> "wait"
        is Decision.Idle -> "idle"
    }
}
