package com.evvirix.adnavplayer.playback

/**
 * Playback entry; sizeBytes and localPath describe the base file until resolveVariant swaps in a
 * variant.
 */
data class PlaybackItem(
    val contentVersionId: String,
    val localPath: String,
    val sizeBytes: Long,
    val playlistItemId: String?,
    val bookingId: String?,
    val playlistIndex: Int,
    val durationMs: Int? = null,
    // Widget overlay shown with this item. None = plain fullscreen playback.
    val widget: WidgetOverlayState = WidgetOverlayState.None,
    // AD or FILLER row, see PlaybackItemKind.fromItemType.
    val kind: PlaybackItemKind = PlaybackItemKind.AD,
    // Anchor-relative media offset.
    val startOffsetMs: Long? = null,
    val mustPlay: Boolean = false,
    val fallbackEligible: Boolean = true,
    // Non-null: render into this layout instead of full-bleed fullscreen.
    val layout: ContentLayout? = null,
    // Conditional creative variants. Empty = the base content always renders.
    // Resolved to a concrete file via PlaybackItem.resolveVariant.
    val variants: List<CreativeVariant> = emptyList(),
)

// Returns the item with the variant chosen for the given screen context, or
// the item itself when no variant is chosen.
fun PlaybackItem.resolveVariant(
    weatherTags: Set<String>?,
    nowMs: Long,
    timezone: String?,
): PlaybackItem {
    /**
     * A null from choose means no variant applies, so the same instance is returned and the base
     * content plays unchanged.
     */
    val variant = CreativeVariants.choose(variants, weatherTags, nowMs, timezone) ?: return this
    /**
     * Only the content id and path change; booking, index, duration, layout and widget stay those
     * of the base item. A variant without its own path keeps the base file.
     */
    return copy(
        contentVersionId = variant.contentVersionId,
        localPath = variant.localPath ?: localPath,
    )
}

// An item with a layout does not show the strip widget.
fun PlaybackItem.effectiveStripWidget(): WidgetOverlayState =
    if (layout != null) WidgetOverlayState.None else widget
