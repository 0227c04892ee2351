/*
 * Gson maps a JSON reply with a batch id and two counts onto these fields.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

data class PlaybackEventsUploadResponse(
    @SerializedName("batch_id") val batchId: String,
    @SerializedName("received_count") val receivedCount: Int,
    @SerializedName("deduplicated_count") val deduplicatedCount: Int,
)
