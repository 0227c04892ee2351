package com.evvirix.adnavplayer.lite

import com.evvirix.adnavplayer.data.HeartbeatRequest
import com.evvirix.adnavplayer.data.HeartbeatResponse
import retrofit2.Response

/** Sends a heartbeat and returns the raw response. */
internal suspend fun sendHeartbeatResponse(
    request: HeartbeatRequest,
    bearer: String,
): Response<HeartbeatResponse> = Net.api.sendHeartbeat(bearer, request)
