package com.evvirix.adnavplayer.playback

/**
 * The output layout resolved into per-screen placements on a single surface.
 */
data class OutputPlan(
    /** Output frame size in pixels. */
    val outputW: Int,
    val outputH: Int,
    /** Index 0 is always the primary. Never empty. */
    val placements: List<ScreenPlacement>,
    /** Screens that are not drawn. */
    val droppedScreenIds: List<String>,
    val notes: List<String>,
) {
    /**
     * Safe to call first() because the planner never builds a plan with empty placements.
     */
    val primary: ScreenPlacement get() = placements.first()
    val extras: List<ScreenPlacement> get() = placements.drop(1)
    /**
     * Built anew on each access; callers checking many ids may want to cache it.
     */
    val activeScreenIds: Set<String> get() = placements.mapTo(mutableSetOf()) { it.screenId }
    /**
     * A null id is never active.
     */
    fun isActive(screenId: String?) = screenId != null && screenId in activeScreenIds
}
