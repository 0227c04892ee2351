package com.evvirix.adnavplayer.lite

import com.evvirix.adnavplayer.data.DeviceCommandsResponse
import retrofit2.Response

/** Fetches the pending commands list. */
internal suspend fun fetchPolledCommands(bearer: String): Response<DeviceCommandsResponse> =
    Net.api.getCommands(bearer)
