package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/**
 * Snapshot of device telemetry sent to the backend with a heartbeat.
 * All fields except [connectivityStatus], [playbackStatus] and [eventAt] are nullable —
 * send null when the value is unavailable.
 */
data class HeartbeatRequest(
    @SerializedName("connectivity_status") val connectivityStatus: String,
    @SerializedName("playback_status") val playbackStatus: String,
    @SerializedName("event_at") val eventAt: String,
    @SerializedName("current_publication_id") val currentPublicationId: String?,
    @SerializedName("cpu_pct") val cpuPct: Double?,
    @SerializedName("mem_pct") val memPct: Double?,
    @SerializedName("disk_pct") val diskPct: Double?,
    @SerializedName("player_version") val playerVersion: String? = null,
    @SerializedName("player_version_code") val playerVersionCode: Int? = null
)
