/*
 * Gson-mapped JSON record of one playback event, tied to a publication, playlist item, screen and
 * content version, and carrying an idempotency key.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/**
 * Only booking, end time and actual duration are nullable; both timestamps stay plain strings, so
 * Gson does no date parsing on them.
 */
data class PlaybackEventDto(
    @SerializedName("publication_id")
    val publicationId: String,
    @SerializedName("playlist_item_id")
    val playlistItemId: String,
    @SerializedName("screen_id")
    val screenId: String,
    @SerializedName("content_version_id")
    val contentVersionId: String,
    @SerializedName("booking_id")
    val bookingId: String?,
    @SerializedName("started_at")
    val startedAt: String,
    @SerializedName("ended_at")
    val endedAt: String?,
    @SerializedName("actual_duration_ms")
    val actualDurationMs: Long?,
    @SerializedName("outcome")
    val outcome: String,
    @SerializedName("idempotency_key")
    val idempotencyKey: String
)
