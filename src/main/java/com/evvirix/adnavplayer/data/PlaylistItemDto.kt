/*
 * Gson maps one playlist item from JSON using the snake_case keys in its annotations, with only
 * the ids and position typed as non-null.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * Layout and variants stay raw JsonElement trees, so their shape is not checked here and is left
 * for whoever reads them.
 */
data class PlaylistItemDto(
    @SerializedName("playlist_item_id") val playlistItemId: String,
    @SerializedName("content_version_id") val contentVersionId: String,
    /**
     * Null for non-booking items.
     */
    @SerializedName("booking_id") val bookingId: String?,
    @SerializedName("duration_ms") val durationMs: Int?,
    @SerializedName("start_offset_ms") val startOffsetMs: Int?,
    @SerializedName("position") val position: Int,
    @SerializedName("item_type") val itemType: String? = null,
    @SerializedName("must_play") val mustPlay: Boolean? = null,
    @SerializedName("fallback_eligible") val fallbackEligible: Boolean? = null,
    @SerializedName("widget") val widget: WidgetDto? = null,
    @SerializedName("layout") val layout: JsonElement? = null,
    @SerializedName("variants") val variants: JsonElement? = null,
)
