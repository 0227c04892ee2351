/*
 * Gson-mapped wrapper that puts a list of playback events under one events key.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

data class PlaybackEventsUploadRequest(
    @SerializedName("events")
    val events: List<PlaybackEventDto>
)
