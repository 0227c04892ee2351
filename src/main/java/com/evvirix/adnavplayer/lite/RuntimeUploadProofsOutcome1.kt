package com.evvirix.adnavplayer.lite

import com.evvirix.adnavplayer.data.PlaybackEventDto
import com.evvirix.adnavplayer.data.PlaybackEventsUploadRequest

/** Uploads one batch of proof rows and returns the HTTP status code. */
internal suspend fun uploadProofsOutcome(bearer: String, list: List<PlaybackEventDto>): Int {
    val res = Net.api.uploadPlaybackEvents(
        bearer,
        PlaybackEventsUploadRequest(list),
    )
    // Only the status code is returned; the response body is discarded, so callers branch on the
    // code alone.
    return res.code()
}
