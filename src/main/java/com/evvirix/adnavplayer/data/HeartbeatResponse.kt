/*
 * Heartbeat reply holding an ok flag and the next poll delay in seconds.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

data class HeartbeatResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("next_poll_interval_seconds") val nextPollIntervalSeconds: Int
)
