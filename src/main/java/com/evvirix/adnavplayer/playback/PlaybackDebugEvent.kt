/*
 * Records one playback event for a playlist item; duration and error message stay null unless
 * supplied.
 */
package com.evvirix.adnavplayer.playback

data class PlaybackDebugEvent(
    val eventId: String,
    val contentVersionId: String,
    val localPath: String,
    val playlistIndex: Int,
    val totalItems: Int,
    val eventType: String,
    val timestampMs: Long,
    val durationMs: Long? = null,
    val errorMessage: String? = null,
)
