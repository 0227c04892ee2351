/*
 * Turns a device config's output layout into an OutputPlan of per-screen placements on one output
 * frame, or returns null when the config, frame size or primary screen cannot be used. plan checks
 * the frame size, puts the primary screen first and gives each screen a source canvas. Each raw
 * segment goes through parseSegment and then bounds checks against its screen's canvas and the
 * output frame, and every rejected segment is recorded as a note. Kept segments are grouped by
 * screen, then cut down to the OutputLimits caps screen by screen, so earlier screens win. whole()
 * turns every numeric field into an exact Int.
 */
package com.evvirix.adnavplayer.playback

import com.evvirix.adnavplayer.data.DeviceConfigResponse
import com.evvirix.adnavplayer.data.OutputSegmentDto
import kotlin.math.floor

/**
 * Builds an [OutputPlan] from the device config's output layout. Returns null when the
 * layout is unusable or the primary screen cannot be drawn.
 */
object OutputLayoutPlanner {
    fun plan(
        config: DeviceConfigResponse?,
        limits: OutputLimits,
        sessionScreenId: String? = null,
    ): OutputPlan? {
        if (config == null) return null
        val layout = config.outputLayout ?: return null
        // A blank or missing screenId is treated like no config, since there would be no primary
        // screen to draw.
        val primaryId = config.screenId?.takeIf { it.isNotBlank() } ?: return null
        // A config for a different screen than the session's is rejected.
        if (sessionScreenId != null && sessionScreenId != primaryId) return null

        val outputW = layout.outputWidth.whole()?.takeIf { it in 1..MAX_FRAME_PX } ?: return null
        val outputH = layout.outputHeight.whole()?.takeIf { it in 1..MAX_FRAME_PX } ?: return null

        // Blank ids are removed, and for duplicate ids only the first entry is kept, so a later
        // duplicate's timezone and location are ignored.
        val screens = (config.screens ?: emptyList())
            .filter { !it.screenId.isNullOrBlank() }
            .distinctBy { it.screenId }
        if (screens.none { it.screenId == primaryId }) return null
        // The primary goes first so it claims the segment budget before any other screen; the
        // other screens keep their config order.
        val ordered = listOf(screens.first { it.screenId == primaryId }) + screens.filter { it.screenId != primaryId }
        // Per-screen canvas; fall back to the output frame when the source size is absent or out of range.
        val canvas = ordered.associate { dto ->
            dto.screenId!! to (
                (dto.screen?.widthPx?.takeIf { it in 1..MAX_FRAME_PX } ?: outputW) to
                    (dto.screen?.heightPx?.takeIf { it in 1..MAX_FRAME_PX } ?: outputH)
                )
        }

        val notes = mutableListOf<String>()
        val bySource = linkedMapOf<String, MutableList<OutputSegment>>()
        for ((i, raw) in (layout.segments ?: emptyList()).withIndex()) {
            val segment = parseSegment(raw)
            if (segment == null) { notes += "segment #$i: invalid"; continue }
            val source = canvas[segment.screenId]
            if (source == null) { notes += "segment #$i: unknown screen"; continue }
            // Only the far edges are checked here because parseSegment already requires srcX and
            // srcY to be non-negative. For example, on a canvas 1920 wide, srcX 1000 with srcW
            // 1000 reaches 2000, so the segment is rejected.
            if (segment.srcX + segment.srcW > source.first || segment.srcY + segment.srcH > source.second) {
                notes += "segment #$i: src outside canvas"; continue
            }
            // A segment is kept if its destination overlaps the frame at all, so it may hang
            // partly off an edge. For example, dstX -100 with dstW 200 ends at 100, which is
            // greater than 0, so it is kept.
            if (
                segment.dstX >= outputW || segment.dstY >= outputH ||
                segment.dstX + segment.dstW <= 0 || segment.dstY + segment.dstH <= 0
            ) {
                notes += "segment #$i: outside output frame"; continue
            }
            bySource.getOrPut(segment.screenId) { mutableListOf() } += segment
        }

        val placements = mutableListOf<ScreenPlacement>()
        val dropped = mutableListOf<String>()
        var total = 0
        for (dto in ordered) {
            val id = dto.screenId!!
            val all = bySource[id] ?: emptyList()
            // The excess is only noted; the first maxSegmentsPerScreen segments, in layout order,
            // are still drawn.
            if (all.size > limits.maxSegmentsPerScreen) {
                notes += "screen ${id.takeLast(8)}: ${all.size} segments, drawing ${limits.maxSegmentsPerScreen}"
            }
            val segments = all.take(limits.maxSegmentsPerScreen)
            // A screen is dropped when it has no valid segments, when the screen cap is reached,
            // or when its segments would push the total past maxSegments. With ANDROID limits, a
            // fifth screen is dropped once four are placed.
            if (
                segments.isEmpty() ||
                placements.size >= limits.maxScreens ||
                total + segments.size > limits.maxSegments
            ) {
                dropped += id
                continue
            }
            total += segments.size
            val (w, h) = canvas.getValue(id)
            placements += ScreenPlacement(
                id,
                id == primaryId,
                w,
                h,
                segments,
                dto.timezone ?: config.timezone,
                dto.locationName,
            )
        }

        // The primary must always be drawn. If it is not in `placements`, refuse to play
        // rather than show empty segments.
        if (placements.isEmpty() || placements.first().screenId != primaryId) return null
        // In notes, ids are shortened to their last 8 characters.
        if (dropped.isNotEmpty()) notes += "not drawn: ${dropped.joinToString { it.takeLast(8) }}"
        return OutputPlan(
            outputW = outputW,
            outputH = outputH,
            placements = placements,
            droppedScreenIds = dropped,
            notes = notes,
        )
    }

    /** Parses one segment; returns null if any field is missing or out of range. */
    fun parseSegment(dto: OutputSegmentDto?): OutputSegment? {
        if (dto == null) return null
        val screenId = dto.screenId?.takeIf { it.isNotBlank() } ?: return null
        // Origins only need to be non-negative here; plan checks them against the screen's canvas.
        val srcX = dto.srcX.whole()?.takeIf { it >= 0 } ?: return null
        val srcY = dto.srcY.whole()?.takeIf { it >= 0 } ?: return null
        val srcW = dto.srcW.whole()?.takeIf { it in 1..MAX_FRAME_PX } ?: return null
        val srcH = dto.srcH.whole()?.takeIf { it in 1..MAX_FRAME_PX } ?: return null
        val dstX = dto.dstX.whole()?.takeIf { it in -MAX_FRAME_PX..MAX_FRAME_PX } ?: return null
        val dstY = dto.dstY.whole()?.takeIf { it in -MAX_FRAME_PX..MAX_FRAME_PX } ?: return null
        // Rotation defaults to 0 and must be a right angle.
        val rotation = (dto.rotation ?: 0.0).whole()
            ?.takeIf { it == 0 || it == 90 || it == 180 || it == 270 } ?: return null
        // Matching ignores case and surrounding whitespace. A missing or empty value, or "none",
        // means no flip, and any other value rejects the segment.
        val flip = when (dto.flip?.trim()?.lowercase()) {
            null, "", "none" -> OutputFlip.NONE
            "h" -> OutputFlip.H
            "v" -> OutputFlip.V
            else -> return null
        }
        return OutputSegment(screenId, srcX, srcY, srcW, srcH, dstX, dstY, rotation, flip)
    }

    /**
     * Accepts only finite doubles with no fractional part that fit in an Int. For example, 3.0
     * gives 3, while 3.5 or NaN give null.
     */
    private fun Double?.whole(): Int? {
        val v = this ?: return null
        if (v.isNaN() || v.isInfinite() || v != floor(v)) return null
        if (v > Int.MAX_VALUE || v < Int.MIN_VALUE) return null
        return v.toInt()
    }

    /** Upper bound for any frame or segment dimension, in pixels. */
    const val MAX_FRAME_PX = 16_384
}
