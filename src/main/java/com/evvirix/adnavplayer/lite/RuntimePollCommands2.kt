package com.evvirix.adnavplayer.lite

import com.evvirix.adnavplayer.data.CommandAckRequest
import com.evvirix.adnavplayer.data.CommandAckResponse
import com.evvirix.adnavplayer.data.DeviceCommandDto
import retrofit2.Response

/** Acknowledges one polled command, passing the failure text along. */
internal suspend fun ackPolledCommand(
    dto: DeviceCommandDto,
    failure: String?,
    bearer: String,
): Response<CommandAckResponse> = Net.api.ackCommand(
    dto.id,
    bearer,
    CommandAckRequest(failure),
)
